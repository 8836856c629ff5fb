/*
 * Callbacks a live page view uses for scrolling and full-story clicks.
 */
package com.nokia.xpress.livepage;

public interface LivePageViewListener {
	public void onLivePageScroll(int scrollDirection);
	public void onFullStoryClicked(String url);
}
