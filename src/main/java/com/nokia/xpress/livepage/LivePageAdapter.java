/*
 * Feeds live page stories into a LivePageView list and binds each row's image, title, source and
 * description. An NxnConnector fetches stories and images away from the UI thread and reports back
 * through the listener callbacks. onStoryReceived moves each item onto the UI thread before adding
 * it. onStoriesReceived asks for images and deletes stale image files, and onImageReceived redraws
 * the row whose image arrived. The host drives the lifecycle: populateStoriesFromCache requests
 * once until reset, pause and destroy stop image requests, and resume asks for the current items'
 * images again.
 */
package com.nokia.xpress.livepage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nokia.xpress.R;
import com.nokia.xpress.net.HttpConnectionFactory;
import com.nokia.xpress.ui.components.LivePageView;
import com.nokia.xpress.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LivePageAdapter extends ArrayAdapter<LivePageItem> implements NxnConnector.NxnConnectorListener {
	protected LivePageView mLivePageView;
	/**
	 * Second copy of the items, filled and cleared alongside the ArrayAdapter's own list; resume
	 * passes it to the connector.
	 */
	protected ArrayList<LivePageItem> mLivePageItems;
	protected NxnConnector mNxnConnector;
	protected int mResource;
	protected int mImageResourceId;
	protected int mTitleLine1ResourceId;
	protected int mTitleLine2ResourceId;
	protected int mSourceResourceId;
	protected int mDescriptionResourceId;
	protected int mSummaryResourceId;
	protected int mTeaserResourceId;
	protected int mFullStoryResourceId;
	protected Drawable mLivepageDefaultEmptyState;
	
	// Whether the initial stories have already been requested
	private boolean mInitStoriesRequested = false;

	public LivePageAdapter(
			Context context, 
			LivePageView livePageView,
			int resource, 
			int imageResourceId, 
			int titleLine1ResourceId,
			int titleLine2ResourceId,
			int sourceResourceId, 
			int descriptionResourceId,
			int summaryResourceId, 
			int teaserResourceId, 
			int fullStoryResourceId) {
		
		// The base class receives titleLine1ResourceId as its text view id, but the overridden
		// getView below does all row binding itself.
		super(context, resource, titleLine1ResourceId);
		
		mLivePageView = livePageView;
		mLivePageItems = new ArrayList<LivePageItem>();
		mNxnConnector = new NxnConnector(this, new HttpConnectionFactory(), context);
		mResource = resource;
		mImageResourceId = imageResourceId;
		mTitleLine1ResourceId = titleLine1ResourceId;
		mTitleLine2ResourceId = titleLine2ResourceId;
		mSourceResourceId = sourceResourceId;
		mDescriptionResourceId = descriptionResourceId;
		mSummaryResourceId = summaryResourceId;
		mTeaserResourceId = teaserResourceId;
		mFullStoryResourceId = fullStoryResourceId;
		
		mLivepageDefaultEmptyState = context.getResources().getDrawable(R.drawable.livepage_default_empty_state);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		View view = convertView;
		final LivePageItem item = getItem(position);

		// Recycled rows keep their inflated layout; a fresh one is inflated without a parent, and
		// getView then rebinds every field.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(mResource, null);
		}

		if (item != null) {
			ImageView imageView = (ImageView) view.findViewById(mImageResourceId);
			final TextView titleLine1TextView = (TextView) view.findViewById(mTitleLine1ResourceId);
			final TextView titleLine2TextView = (TextView) view.findViewById(mTitleLine2ResourceId);
			TextView sourceTextView = (TextView) view.findViewById(mSourceResourceId);
			TextView descriptionTextView = (TextView) view.findViewById(mDescriptionResourceId);
			TextView fullStory = (TextView) view.findViewById(mFullStoryResourceId);
			
			// toUpperCase uses the default locale, which the DefaultLocale suppression above
			// accepts.
			sourceTextView.setText(item.domain.toUpperCase());
			descriptionTextView.setText(item.description);
			
			// Load bitmap and set in image view
			Bitmap image = null;
			InputStream inputStream = null;			
			// Images are read from the app's private files by name; a missing file or a stream
			// that BitmapFactory can't decode leaves image null, and the default drawable is shown
			// instead.
			if (item.imageFileName != null) {
				try {
					inputStream = context.openFileInput(item.imageFileName);
					image = BitmapFactory.decodeStream(inputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
			
			if (image == null) {
				imageView.setImageDrawable(mLivepageDefaultEmptyState);
			} else {
				imageView.setImageBitmap(image);
			}
			
			final String title = item.title;
			// Posting defers the split to a later pass of the view's message queue, so the width
			// it reads doesn't come from a view that hasn't been laid out yet.
			titleLine1TextView.post(new Runnable() {
				public void run() {
					splitTitle(title, titleLine1TextView, titleLine2TextView);
				}
			});
			
			View.OnClickListener onClickListener = null;
			// Each listener looks up the row position when it is clicked instead of capturing
			// position, so a recycled view reports the row it currently shows.
			onClickListener = new View.OnClickListener() {
				public void onClick(View view) {
					if (mLivePageView != null) {
						mLivePageView.onImageItemClick(
								mLivePageView.getPositionForView(view));
					}
				}
			};
			imageView.setOnClickListener(onClickListener);
			
			onClickListener = new View.OnClickListener() {
				public void onClick(View view) {
					if (mLivePageView != null) {
						mLivePageView.onDescriptionItemClick(
								mLivePageView.getPositionForView(view));
					}
				}
			};
			descriptionTextView.setOnClickListener(onClickListener);
			
			onClickListener = new View.OnClickListener() {
				public void onClick(View view) {
					if (mLivePageView != null) {
						mLivePageView.onFullStoryItemClick(
								mLivePageView.getPositionForView(view));
					}
				}
			};
			fullStory.setOnClickListener(onClickListener);
			
			onClickListener = new View.OnClickListener() {
				public void onClick(View view) {
					if (mLivePageView != null) {
						mLivePageView.onTeaserItemClick(mLivePageView.getPositionForView(view));
					}
				}
			};
			View teaserView = view.findViewById(mTeaserResourceId);
			teaserView.setOnClickListener(onClickListener);
		}
		
		
		// The view callbacks run for every row, including when getItem returned null.
		if (mLivePageView != null) {
			mLivePageView.updateViewPerState(position, view);
			mLivePageView.itemViewCreated(position, view);
		}
		return view;
	}
	
	/**
	 * breakText counts how many characters fit in line one's width, and StringUtils.getLineBreak
	 * gets the index of the last one; -1 puts the whole title on line one and clears line two, and
	 * any other index splits just after that index. For "Big news today", a return of 3 gives "Big
	 * " and "news today".
	 */
	private void splitTitle(String title, TextView titleLine1TextView, TextView titleLine2TextView) {
		Paint paint = titleLine1TextView.getPaint();
		int numberOfChars = paint.breakText(title, 0, title.length(), true, titleLine1TextView.getWidth(), null);
		int lineBreak = StringUtils.getLineBreak(title, numberOfChars - 1);
		if(lineBreak == -1) {
			titleLine1TextView.setText(title);
			titleLine2TextView.setText("");
		} else {
			String title1 = title.substring(0, lineBreak + 1);
			String title2 = title.substring(lineBreak+1, title.length());

			titleLine1TextView.setText(title1);
			titleLine2TextView.setText(title2);
		}
	}
	
	public void populateStoriesFromCache() {
		// The flag makes only the first call request stories; reset clears it so the next call
		// requests again.
		if (mInitStoriesRequested == false) {
			retrieveMoreStories();
			mInitStoriesRequested = true;
		}
	}

	public void showMoreStories() {
	}

	public void retrieveMoreStories() {
		mNxnConnector.requestStories();
	}

	public void dismissStory(int listViewPosition) {
	}
	
	/*
	 * Stops the image requests.
	 */
	public void pause() {
		mNxnConnector.stopRequestingImages();
	}
	
	/*
	 * Stops image requests, clears the list and allows the initial stories to be requested again.
	 */
	public void reset() {
		// Image requests stop before the lists are emptied, and clear() empties the base adapter
		// while the next line empties the second copy.
		pause();
		clear();
		mLivePageItems.clear();

		mInitStoriesRequested = false;
	}
	
	/*
	 * Requests the images of the current items again on a background thread.
	 */
	public void resume() {
		// Images are requested on a new thread so the UI thread isn't blocked; nothing happens
		// when there are no items.
		if (mLivePageItems != null && mLivePageItems.size() > 0) {
			new Thread() {
			  public void run() {
				  mNxnConnector.requestImages(mLivePageItems);
			  }
			}.start();
		}
	}
	
	public void destroy() {
		mNxnConnector.stopRequestingImages();
	}
	
	/**
	 * Adding on the UI thread keeps both lists and the adapter's change notice in step with the
	 * list view.
	 */
	private class ItemAddRunnable implements Runnable {
		private LivePageItem mItem;
		
		public ItemAddRunnable(LivePageItem item) {
			mItem = item;
		}

		public void run() {
			mLivePageItems.add(mItem);
			add(mItem);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps the image files named by the new results and deletes every other file ending in
	 * ".image". For example, with a.image, b.image and c.txt on disk and results naming a.image,
	 * only b.image is deleted.
	 */
	private void deleteOldImages(ArrayList<LivePageItem> results){
		Context context = getContext();
		String[] files = context.fileList();
		ArrayList<String> filesToKeep = new ArrayList<String>();
		for (LivePageItem item: results) {
			if (item.imageFileName != null) {
				filesToKeep.add(item.imageFileName);
			}
		}
		
		for (String file: files) {
			if (file.endsWith(".image")) {
				if (!filesToKeep.contains(file)) {
					context.deleteFile(file);
				}
			}
		}
	}

	@Override
	public void onStoriesReceived(ArrayList<LivePageItem> results) {
		// A null or empty result changes nothing, so the images already on disk stay.
		if (results != null && results.size() > 0) {
			mNxnConnector.requestImages(results);
			deleteOldImages(results);
		}
	}

	@Override
	public void onStoryReceived(LivePageItem item) {
		// The cast requires the adapter to have been built with an Activity context; otherwise it
		// throws ClassCastException.
		if (item != null) {
			ItemAddRunnable r = new ItemAddRunnable(item);
			((Activity) getContext()).runOnUiThread(r);
		}
	}
	
	@Override
	public void onImageReceived(final int itemPosition, LivePageItem item) {
		((Activity) getContext()).runOnUiThread(new Thread("Update NXN image") {
			@Override
			public void run() {
				int startPos = mLivePageView.getFirstVisiblePosition();
				int endPos = mLivePageView.getLastVisiblePosition();
				
				// Off-screen rows are skipped because getView loads their image from the file when
				// they scroll into view.
				if (itemPosition < startPos || itemPosition > endPos) {
					return;
				}
				
				// Redraw the visible LivePage items.
				mLivePageView.invalidateViews();
	
				// Find the visible livepage item that received an image and call postInvalidate for it since its <ImageView> has
				// now received its image.			
				for (int childIndex = 0; childIndex < mLivePageView.getChildCount(); ++childIndex) {
					View view = mLivePageView.getChildAt(childIndex);
					int position = mLivePageView.getPositionForView(view);

					// Only the child showing the updated position has its ImageView invalidated,
					// and the loop stops at the first match.
					if (position == itemPosition) {
						ImageView imageView = (ImageView) view.findViewById(mImageResourceId);
						imageView.postInvalidate();
						break;
					} 
				}
			}
		});
	}
	
	@Override
	public void onError() {
	}
	
	
}
