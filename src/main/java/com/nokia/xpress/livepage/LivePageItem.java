/*
 * Holds one live-page entry's link, image and text data plus a display state, with the constructor
 * filling every field except state, which starts at STATE_COLLAPSED.
 */
package com.nokia.xpress.livepage;

public class LivePageItem {
	/**
	 * The state field takes one of these four distinct values, 0 through 3.
	 */
	public static final int STATE_COLLAPSED = 0;
	public static final int STATE_COLLAPSED_TOP = 1;
	public static final int STATE_COLLAPSED_BOTTOM = 2;
	public static final int STATE_FULL_STORY = 3;
	
	public String urlId;
	public String type;
	public String tag;
	public String url;
	
	public String imageUrl;
	public String imageFileName; // Will be defined once the image from above URL has been retrieved.
	public int imageWidth;
	public int imageHeight;
	
	public String title;
	public String description;
	public String domain;
	
	public int state = STATE_COLLAPSED;
	
	/**
	 * Callers must pass imageHeight before imageWidth, which is the reverse of the field
	 * declaration order, so swapping them silently transposes the image size.
	 */
	public LivePageItem(String urlId, String type, String tag, String url, String imageUrl, 
			String title, String description, String domain, int imageHeight, int imageWidth) {

		this.urlId = urlId;
		this.type = type;
		this.tag = tag;
		this.url = url;
		this.imageUrl = imageUrl;
		this.title = title;
		this.description = description;
		this.domain = domain;
		this.imageHeight = imageHeight;	
		this.imageWidth = imageWidth;
		this.imageFileName = null;
	}
}
