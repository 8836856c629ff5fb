/*
 * Shows the browser's open tabs as a list of thumbnail rows stacked from the bottom, and animates
 * between a full-screen page and that list. A touch on a row is tracked by onTouch: a long or fast
 * horizontal swipe, or a tap on the close button, slides the row out, and a tap on the image or
 * title grows it back to full screen. Every animation is started through startAnimation, which
 * sets mInTransition, and ends in onAnimationEnd, which chains phase 1 to phase 2 and clears the
 * flag after the last phase. While mInTransition is set, touches are dropped and layoutView sets
 * thumbnails at once instead of loading them in the background. The outcome of a select or close
 * reaches the owner through MultiTabViewListener.
 */
package com.nokia.xpress.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.nokia.xpress.Globals;
import com.nokia.xpress.R;
import com.nokia.xpress.multitab.MultiTabAdapter;
import com.nokia.xpress.multitab.TabManager;

/**
 * The view is its own touch, scroll and animation listener, so every phase animation reports back
 * to onAnimationEnd on this instance.
 */
public class MultiTabView extends ListView implements
		android.view.animation.Animation.AnimationListener,
		android.view.View.OnTouchListener, AbsListView.OnScrollListener {
	
	/**
	 * Length of one phase in milliseconds; select and open each run two phases back to back, so a
	 * full transition takes about 250 ms.
	 */
	private static final int ANIMATION_DURATION = 125;
	/**
	 * In raw pixels; it is both the smallest horizontal step that moves a row and the largest
	 * travel that still counts as a tap.
	 */
	public static final int SCROLL_THRESHOLD = 10;
	/**
	 * Least horizontal travel in pixels for a release with valid fling velocity to close a tab.
	 */
	public static final int FLING_THRESHOLD = 60;
	/**
	 * Half of this width is the swipe distance past which a release closes the tab whatever its
	 * speed.
	 */
	public static final int SCREEN_WIDTH = Globals.PORTRAIT_WIDTH;
	public static final int THUMBNAIL_HEIGHT = 180;
	/**
	 * Thumbnail image width is the portrait width minus twice this value; the same padding is
	 * added to the slide-out distance when deleting.
	 */
	public static final int THUMBNAIL_SIDE_PADDING = 45;

	public static interface MultiTabViewListener {
		public void onCloseTab(PageRenderView tabContent);

		public void onSelectTab(PageRenderView tabContent);

		public void onSelectTabAnimationDone();

		public void onCloseAll();
	}
	
	/**
	 * The adapter must be set before the listeners; stacking from the bottom keeps the last tab at
	 * the bottom edge, where the open and select animations expect it.
	 */
	public MultiTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeModelData();
		setStackFromBottom(true);
		setOnTouchListener(this);
		setOnScrollListener(this);
	}
	
	private MultiTabAdapter mAdapter;
	private MultiTabViewListener mListener;
	
	public void setMultiTabViewListener(MultiTabViewListener multiTabViewListener){
		mListener = multiTabViewListener;
	}
	
	/**
	 * The adapter serves as the data-set listener, so tab manager changes reach the list through
	 * it.
	 */
	public TabManager.TabManagerDSListener getTabManagerDSListener(){
		return mAdapter;
	}
	
	/**
	 * Applies a thumbnail only if the position still has a visible row, otherwise the bitmap is
	 * dropped; the matrix is set before the bitmap so the first frame is already scaled.
	 */
	public void setBitmap(int position, Bitmap bitmap) {
		View view = getViewForPosition(position);
		if (view != null) {
			ImageView img = (ImageView) view.findViewById(R.id.tab_image);
			img.setScaleType(ScaleType.MATRIX);
			setImageMatrix(img);
			img.setImageBitmap(bitmap);
		}
	}

	/**
	 * Maps a source rect that is the full portrait width wide, with the view's aspect ratio, onto
	 * the view, so the top of the page is scaled to fit the width and the rest is cropped. If the
	 * portrait width were 480 and the view 390x180, the source is 480x221 (86400/390 truncated)
	 * and the scale is 390/480. Layout params are read rather than measured sizes, so sizes just
	 * set by an animation take effect on the same frame.
	 */
	private void setImageMatrix(ImageView img) {
		final int currentImgWidth = img.getLayoutParams().width;
		final int currentImgHeight = img.getLayoutParams().height;

		Matrix displayMatrix = new Matrix();
		final int ydispl = (currentImgHeight * Globals.PORTRAIT_WIDTH)
				/ currentImgWidth;
		final int xdispl = Globals.PORTRAIT_WIDTH;

		RectF rect1 = new RectF(0, 0, xdispl, ydispl);
		RectF rect2 = new RectF(0, 0, currentImgWidth, currentImgHeight);
		displayMatrix.setRectToRect(rect1, rect2, ScaleToFit.CENTER);
		img.setImageMatrix(displayMatrix);
	}

	/**
	 * Binds a row to the tab at the position: the title, or the URL when the title is empty, a
	 * loading animation or a thumbnail, the bottom filler, and either full-screen or thumbnail
	 * sizing. The translation and matrix are reset at the end because the row's sizes may have
	 * just changed.
	 */
	public void layoutView(int position, View view) {
		PageRenderView tabContent = mAdapter.getItem(position);
		if (tabContent != null) {

			TextView tabTitleTextView = (TextView) view
					.findViewById(R.id.tab_title_text);
			View tabTitleBar = view.findViewById(R.id.tab_title_bar);
			ImageView tabImageView = (ImageView) view.findViewById(R.id.tab_image);
			View fillerView = view.findViewById(R.id.tab_bottom_filler);

			String title = tabContent.getTitle();
			if (title == null || title.length() == 0)
				title = tabContent.getUrl();

			tabTitleTextView.setText(title);

			if (tabContent.isLoading()) {
				tabImageView.setScaleType(ScaleType.CENTER_INSIDE);
				tabImageView.setImageResource(R.drawable.tab_loading);
				// The cast relies on tab_loading being a frame animation drawable; it must be
				// started by hand to play.
				AnimationDrawable frameAnimation = (AnimationDrawable) tabImageView
						.getDrawable();
				frameAnimation.start();

			} else {
				tabImageView.setScaleType(ScaleType.MATRIX);

				// During a transition the thumbnail is needed on the very frame being animated, so
				// it is read at once; otherwise GenerateThumbnailTask fetches it and setBitmap
				// applies it if the row is still shown.
				if (mInTransition) {
					tabImageView.setImageBitmap(tabContent.getThumbnail());
				} else {
					GenerateThumbnailTask task = new GenerateThumbnailTask();
					task.execute(position);
				}
			}

			// Only the bottom row gets the filler, which pads the end of the list below the last
			// thumbnail.
			if (position == mAdapter.getCount() - 1) {
				fillerView.setVisibility(View.VISIBLE);
			} else {
				fillerView.setVisibility(View.GONE);
			}

			// While opening, the last view is laid out full screen
			if (position == mAdapter.getCount() - 1 && mLastViewFullScreen) {
				// The title bar is made visible but transparent, so phase 2 of the open animation
				// can fade it in.
				tabTitleBar.setVisibility(View.VISIBLE);
				tabTitleBar.setAlpha(0);

				tabImageView.getLayoutParams().height = getMeasuredHeight();
				tabImageView.getLayoutParams().width = Globals.PORTRAIT_WIDTH;
			} else {
				tabTitleBar.setVisibility(View.VISIBLE);
				tabTitleBar.setAlpha(1);
				tabImageView.getLayoutParams().height = THUMBNAIL_HEIGHT;
				tabImageView.getLayoutParams().width = Globals.PORTRAIT_WIDTH - 2*THUMBNAIL_SIDE_PADDING;
			}

			// Rows are reused, so a translation left by an earlier swipe or slide-out must be
			// cleared.
			view.setTranslationX(0);
			view.setVisibility(View.VISIBLE);
			setImageMatrix(tabImageView);
		}
	}
	
	/**
	 * The adapter is given this view and also gets recycler callbacks, so it learns when rows
	 * leave the screen.
	 */
	private void initializeModelData() {		
		mAdapter = new MultiTabAdapter(getContext(), this);	
		setAdapter(mAdapter);
		setRecyclerListener(mAdapter);
	}
		
	/**
	 * The listener hears of the selection before the animation starts; the grow animation then
	 * runs on the row that was tapped.
	 */
	private void onThumbnailClick(View view) {
		int position = getPositionForView(view);
		if (position != -1) {
			mActiveView = getViewForPosition(position);
			if (mListener != null){
				mListener.onSelectTab(mAdapter.getItem(position));
			}
			startSelectTabAnimationsPhase1();
		}
	}

	private void onCloseClick(View view) {
		animateCloseTab(view, false);
	}
	
	/**
	 * The row is looked up again by position so that mActiveView is the current child; the
	 * listener is told of the close only when phase 2 ends.
	 */
	private void animateCloseTab(View view, boolean toRight) {
		int position = getPositionForView(view);
		if (position != -1) {
			mActiveView = getViewForPosition(position);
			startDeleteTabAnimationsPhase1(toRight);
		}
	}
	
	/*
	 * Animation from the full screen last view down to the thumbnail list.
	 */
	public void animateOpen() {
		this.clearFocus();
				
		// With no tabs nothing happens. Both flags are set before the re-layout so the last row
		// takes full-screen size and gets its thumbnail at once.
		if (this.getCount() > 0) {
			mLastViewFullScreen = true;
			mInTransition = true;
			// here the last view for the current page will be full screen
			View view = getChildAt(getChildCount() - 1);
			if (view != null) {
				int position = getPositionForView(view);
				// The bottom child is re-laid out only when it really holds the last tab.
				if (position == getCount() - 1) {
					layoutView(position, view);
				}
			}

			this.requestFocusFromTouch();
			// The top offset of -80 matches where the select animation leaves the row, so the list
			// starts from the same picture the browser was showing.
			setSelectionFromTop(getCount() - 1, -80);
			// Posted so that the layout pass from the selection has run and the bottom child is
			// the re-laid-out last row before phase 1 reads its sizes.
			this.post(new Runnable() {

				@Override
				public void run() {
					mActiveView = getChildAt(getChildCount() - 1);
					startOpenTabAnimationsPhase1();
				}
			});
		}
	}
	
	/*
	 * Animation for returning back to fullscreen view
	 */
	public void animateBackToBrowserView() {
		
		// Nothing happens without a listener. If the last tab's row is on screen it is grown
		// directly; otherwise the list jumps to it first, touches are blocked during the jump, and
		// the animation starts after the next layout.
		if (mListener != null){
			int position = getCount() - 1;
			int firstVisible = getFirstVisiblePosition();
			int lastVisible = getLastVisiblePosition();

			if (position >= firstVisible && position <= lastVisible) {
				mActiveView = getViewForPosition(position);
				startSelectTabAnimationsPhase1();
			} else {
				mInTransition = true;

				this.requestFocusFromTouch();
				setSelection(position);
				post(new Runnable() {
					@Override
					public void run() {
						int position = getCount() - 1;
						mActiveView = getViewForPosition(position);
						startSelectTabAnimationsPhase1();	
					}
				});
			}
		}
	}
	
	public void animateClose(){
	}
	
	/**
	 * Only forwards to the listener; no rows are animated here.
	 */
	public void deleteAllTabs() {
		if (mListener != null){
			mListener.onCloseAll();
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if (mSelectTabAnimationPhase1 == animation) {
			startSelectTabAnimationsPhase2();
			mSelectTabAnimationPhase1 = null;
		} else if (mSelectTabAnimationPhase2 == animation) {
			if (mListener != null) {
				mListener.onSelectTabAnimationDone();
			}
			
			mActiveView = null;
			mSelectTabAnimationPhase2 = null;
			mInTransition = false;
		} else if (mCancelTabFlickAnimation == animation){
			mCancelTabFlickAnimation = null;
			mInTransition = false;
		} else if (mDeleteTabAnimationPhase1 == animation) {
			startDeleteTabAnimationsPhase2();

			mDeleteTabAnimationPhase1 = null;
		} else if (mDeleteTabAnimationPhase2 == animation) {
			
			if (mListener != null){
				// If the row has left the list, the position is -1 and the listener is not told
				// about the close.
				int position = getPositionForView(mActiveView);
				if (position != -1) {
					mListener.onCloseTab(mAdapter.getItem(position));
				}
			}

			mActiveView = null;
			mDeleteTabAnimationPhase2 = null;

			mInTransition = false;
		} else if (mOpenTabAnimationPhase1 == animation) {
			// Cleared before phase 2 so that rows laid out from now on get thumbnail sizing.
			mLastViewFullScreen = false;
			startOpenTabAnimationsPhase2();
			mOpenTabAnimationPhase1 = null;
		} else if (mOpenTabAnimationPhase2 == animation) {
			// The alpha animation changes only the drawing, not the property, and layoutView left
			// the alpha at 0, so it is set to 1 here or the title would vanish when the fade ends.
			mActiveView.findViewById(R.id.tab_title_bar).setAlpha(1);
			mActiveView = null;
			mOpenTabAnimationPhase2 = null;
			
			mInTransition = false;
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
	
	/**
	 * Each is non-null only while its animation is pending, and onAnimationEnd matches the ended
	 * animation against them.
	 */
	private AnimationSet mDeleteTabAnimationPhase1;
	private AnimationSet mDeleteTabAnimationPhase2;
	private AnimationSet mSelectTabAnimationPhase1;
	private AnimationSet mSelectTabAnimationPhase2;
	private AnimationSet mOpenTabAnimationPhase1;
	private AnimationSet mOpenTabAnimationPhase2;
	private Animation mCancelTabFlickAnimation;
	
	/**
	 * True from any startAnimation until the final phase ends; it blocks touch handling and
	 * interception and makes layoutView set thumbnails at once.
	 */
	private boolean mInTransition = false;
	/**
	 * The row being animated; it is set before phase 1 and cleared when the last phase ends.
	 */
	private View mActiveView = null;
	private boolean mScrollingVertically = false;

	/**
	 * Moves the row's top to -35 while growing its image to the list height minus 170 (800 gives
	 * 630) and fading the title out. The set runs on the list; each part changes layout params or
	 * the selection, so all rows lay out again every frame.
	 */
	private void startSelectTabAnimationsPhase1() {
		if (getPositionForView(mActiveView) != -1) {
			View currentView = mActiveView;
			mSelectTabAnimationPhase1 = new AnimationSet(true);
			mSelectTabAnimationPhase1.setDuration(ANIMATION_DURATION);
			mSelectTabAnimationPhase1.setAnimationListener(this);

			Animation scrollAnimation = new ScrollPositionAnimation(
					mActiveView, -35);
			Animation heightAnimation = new HeightAnimation(
					currentView.findViewById(R.id.tab_image), getMeasuredHeight()
							- THUMBNAIL_HEIGHT + 10);

			mSelectTabAnimationPhase1.addAnimation(scrollAnimation);
			mSelectTabAnimationPhase1.addAnimation(heightAnimation);

			View titleBar = mActiveView.findViewById(R.id.tab_title_bar);
			AlphaAnimation anim = new AlphaAnimation(titleBar.getAlpha(), 0);
			anim.setDuration(ANIMATION_DURATION);
			titleBar.startAnimation(anim);
			
			startAnimation(mSelectTabAnimationPhase1);
		}
	}

	/**
	 * The title bar becomes INVISIBLE, keeping its space, while the image grows to the full list
	 * size and the row scrolls to -80. The accelerate interpolator speeds the end of the move, and
	 * the matrix animation rescales the image as its width changes.
	 */
	private void startSelectTabAnimationsPhase2() {
		if (getPositionForView(mActiveView) != -1) {
			mActiveView.findViewById(R.id.tab_title_bar).setVisibility(View.INVISIBLE);
			View currentView = mActiveView;
			mSelectTabAnimationPhase2 = new AnimationSet(true);
			mSelectTabAnimationPhase2.setDuration(ANIMATION_DURATION);
			mSelectTabAnimationPhase2.setInterpolator(
				    new AccelerateInterpolator());
			mSelectTabAnimationPhase2.setAnimationListener(this);
			ImageView imgView = (ImageView) currentView.findViewById(R.id.tab_image);
			
			Animation widthAnimation = new WidthAnimation(imgView, getMeasuredWidth());
			Animation heightAnimation = new HeightAnimation(imgView, getMeasuredHeight());
			Animation scrollAnimation = new ScrollPositionAnimation(mActiveView, -80);
			Animation imageMatrixAnimation = new ImageMatrixAnimation(imgView);
			
			mSelectTabAnimationPhase2.addAnimation(heightAnimation);
			mSelectTabAnimationPhase2.addAnimation(widthAnimation);
			mSelectTabAnimationPhase2.addAnimation(scrollAnimation);
			mSelectTabAnimationPhase2.addAnimation(imageMatrixAnimation);

			startAnimation(mSelectTabAnimationPhase2);
		}
	}

	/**
	 * Slides the row fully off screen, its width plus padding, to the side of the swipe; unlike
	 * the other phases it does not check the row's position.
	 */
	private void startDeleteTabAnimationsPhase1(boolean toRight) {
		mDeleteTabAnimationPhase1 = new AnimationSet(true);
		mDeleteTabAnimationPhase1.setDuration(ANIMATION_DURATION);
		mDeleteTabAnimationPhase1.setAnimationListener(this);

		Animation animation = null;
		if (toRight) {
			animation = new XPositionAnimation(mActiveView,
					mActiveView.getMeasuredWidth() + THUMBNAIL_SIDE_PADDING);
		} else {
			animation = new XPositionAnimation(mActiveView,
					-mActiveView.getMeasuredWidth() - THUMBNAIL_SIDE_PADDING);
		}
		mDeleteTabAnimationPhase1.addAnimation(animation);
		startAnimation(mDeleteTabAnimationPhase1);
	}

	/**
	 * The row is hidden and then its height collapses to 0, so the rows around it close the gap
	 * before the listener removes the tab.
	 */
	private void startDeleteTabAnimationsPhase2() {
		mActiveView.setVisibility(View.INVISIBLE);
		mDeleteTabAnimationPhase2 = new AnimationSet(true);
		mDeleteTabAnimationPhase2.setDuration(ANIMATION_DURATION);
		mDeleteTabAnimationPhase2.setAnimationListener(this);

		Animation animation = new HeightAnimation(mActiveView, 0);
		mDeleteTabAnimationPhase2.addAnimation(animation);
		startAnimation(mDeleteTabAnimationPhase2);
	}
	
	/**
	 * Reverse of select phase 2: from full screen the image shrinks to thumbnail width and a tall
	 * height while the row's top moves to 0. If the row is not in the list no animation starts, so
	 * the flag is cleared here or touches would stay blocked.
	 */
	private void startOpenTabAnimationsPhase1() {
		if (getPositionForView(mActiveView) != -1) {
			mOpenTabAnimationPhase1 = new AnimationSet(true);
			mOpenTabAnimationPhase1.setDuration(ANIMATION_DURATION);
			mOpenTabAnimationPhase1.setAnimationListener(this);

			ImageView imgView = (ImageView) mActiveView.findViewById(R.id.tab_image);

			Animation widthAnimation = new WidthAnimation(imgView,
					Globals.PORTRAIT_WIDTH - 2*THUMBNAIL_SIDE_PADDING);
			Animation heightAnimation = new HeightAnimation(imgView, getMeasuredHeight()
					- THUMBNAIL_HEIGHT + 10);
			Animation scrollAnimation = new ScrollPositionAnimation(mActiveView,
					0);
			Animation imageMatrixAnimation = new ImageMatrixAnimation(imgView);

			mOpenTabAnimationPhase1.addAnimation(widthAnimation);
			mOpenTabAnimationPhase1.addAnimation(heightAnimation);
			mOpenTabAnimationPhase1.addAnimation(scrollAnimation);
			mOpenTabAnimationPhase1.addAnimation(imageMatrixAnimation);

			startAnimation(mOpenTabAnimationPhase1);

		} else {
			mInTransition = false;
		}
	}

	/**
	 * The image shrinks to thumbnail height while the row's top moves to the list height minus 375
	 * (800 gives 425) and the title fades in.
	 */
	private void startOpenTabAnimationsPhase2() {		
		if (getPositionForView(mActiveView) != -1) {
			mActiveView.findViewById(R.id.tab_title_bar)
					.setVisibility(View.VISIBLE);
			mOpenTabAnimationPhase2 = new AnimationSet(true);
			mOpenTabAnimationPhase2.setDuration(ANIMATION_DURATION);
			mOpenTabAnimationPhase2.setAnimationListener(this);

			Animation scrollAnimation = new ScrollPositionAnimation(
					mActiveView, getMeasuredHeight() - 75 - 300);
			Animation heightAnimation = new HeightAnimation(mActiveView
					.findViewById(R.id.tab_image), THUMBNAIL_HEIGHT);

			mOpenTabAnimationPhase2.addAnimation(heightAnimation);
			mOpenTabAnimationPhase2.addAnimation(scrollAnimation);

			View titleBar = mActiveView.findViewById(R.id.tab_title_bar);
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(ANIMATION_DURATION);
			titleBar.startAnimation(anim);
			
			startAnimation(mOpenTabAnimationPhase2);
		} else {
			mInTransition = false;
		}
	}
	
	/**
	 * Children are indexed from the first visible position: with first visible 3, position 5 is
	 * child 2. Returns null when the position is off screen.
	 */
	private View getViewForPosition(int position) {
		final int firstPosition = getFirstVisiblePosition();
		final int lastPosition = getLastVisiblePosition();

		View view = null;
		if (position >= firstPosition && position <= lastPosition) {
			view = getChildAt(position - firstPosition);
		}
		return view;
	}
	
	private View mCurrentView = null;
	private boolean mLastViewFullScreen = false;

	/**
	 * Offsets are added to the current translation, so each call moves the row further.
	 */
	private void moveView(float xoffset) {
		// Horizontal movement is ignored while the list is scrolling vertically
		if (!mScrollingVertically){
			float currentXOffset = mCurrentView.getTranslationX();
			mCurrentView.setTranslationX(currentXOffset + xoffset);
		}
	}

	/**
	 * The close button is tested first, so a tap on it never counts as a select even if it
	 * overlaps the image. Taps on other parts of the row do nothing.
	 */
	private void onViewClick(float x, float y) {
		TextView titleText = (TextView) mCurrentView
				.findViewById(R.id.tab_title_text);
		ImageView image = (ImageView) mCurrentView.findViewById(R.id.tab_image);
		ImageView closeButton = (ImageView) mCurrentView
				.findViewById(R.id.tab_close_button);

		if (isPointInsideView(x, y, closeButton)) {
			onCloseClick(mCurrentView);
		} else if (isPointInsideView(x, y, image)
				|| isPointInsideView(x, y, titleText)) {
			onThumbnailClick(mCurrentView);
		}
		
	}

	/**
	 * The snap-back goes through startAnimation, so touches are blocked until it ends and clears
	 * the flag.
	 */
	private void moveViewBack() {
		mCancelTabFlickAnimation = new XPositionAnimation(mCurrentView, 0);
		mCancelTabFlickAnimation.setDuration(250);
		mCancelTabFlickAnimation.setAnimationListener(this);
		startAnimation(mCancelTabFlickAnimation);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){		
		if(!mInTransition && event.getAction() == MotionEvent.ACTION_DOWN && getReceivingView(event) != null){		
			return true;
		}
		
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public void startAnimation(Animation animation){
		mInTransition = true;
		super.startAnimation(animation);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
			mScrollingVertically = false;
		else
			mScrollingVertically = true;
	}
	
	/**
	 * Raw screen coordinates of the gesture; -1 means no gesture, and the min and max track how
	 * far the finger wandered.
	 */
	private float mInitX = -1;
	private float mPrevX = -1;
	private float mInitY = -1;
	private float mMinX = Float.MAX_VALUE;
	private float mMaxX = Float.MIN_VALUE;
	private float mMinY = Float.MAX_VALUE;
	private float mMaxY = Float.MIN_VALUE;
	/**
	 * Fling bounds in pixels per second, scaled for the display; they match the 1000 unit passed
	 * to computeCurrentVelocity.
	 */
	private final int mMinFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
	private final int mMaxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
	private VelocityTracker mVelocityTracker;
	/**
	 * True from a DOWN on a row until a reset; other events that come without it are ignored.
	 */
	private boolean mEventInitialized = false;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		boolean consumeEvent = false;

		// Touch events are not processed during a transition between 
		// full screen and the thumbnail view, or until a DOWN event is received
		if (mInTransition){
			// Make sure all touch states are reset
			resetTouchState();
			consumeEvent  = true;
		}else if(!mEventInitialized && action != MotionEvent.ACTION_DOWN){
			consumeEvent = true;
		}
				
		// Handle the event only when the view is visible
		if (!consumeEvent && getVisibility() == View.VISIBLE){
			float x = event.getRawX();
			float y = event.getRawY();
			
			// The extent is also updated on UP, so the tap test sees where the finger lifted.
			if (action != MotionEvent.ACTION_DOWN && mCurrentView != null){
				mMinX = Math.min(x, mMinX);
				mMaxX = Math.max(x, mMaxX);
				mMinY = Math.min(y, mMinY);
				mMaxY = Math.max(y, mMaxY);
				mVelocityTracker.addMovement(event);
			}
			
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				{
					mCurrentView = getReceivingView(event);
					if (mCurrentView != null) {
						initTouchState(event);
					}
					break;
				}
				
				case MotionEvent.ACTION_UP: 
				{
					if (mCurrentView != null) {
						mVelocityTracker.computeCurrentVelocity(1000);
						
						final float velocity = Math.abs(mVelocityTracker.getXVelocity());
						final boolean velocityIsValid = mMinFlingVelocity <= velocity && velocity <= mMaxFlingVelocity;
						// A release 70 px from the start with valid velocity closes the tab (70 >
						// 60), to the right if x grew; 8 px with too little velocity and no wander
						// over 10 px is a tap; a slow 30 px release snaps back.
						final float diff = Math.abs(x - mInitX);
						final float diffY = Math.abs(y - mInitY);
						
						// Swiped far or fast enough to close the tab?
						if (diff > SCREEN_WIDTH/2 || (velocityIsValid && diff > FLING_THRESHOLD)) {
							// Delete the item at position
							animateCloseTab(mCurrentView, x > mInitX);
						} else if (!velocityIsValid && 
								diff < SCROLL_THRESHOLD && (mMaxX - mMinX < SCROLL_THRESHOLD) &&
								diffY < SCROLL_THRESHOLD && (mMaxY - mMinY < SCROLL_THRESHOLD)) {
							// Treat as a tap
							onViewClick(x, y);
						} else {
							// not deleting. Move item back to place
							moveViewBack();
						}
					}
					// Every UP ends the gesture, including one that began off any row.
					resetTouchState();
					break;
				}
				
				case MotionEvent.ACTION_MOVE: 
				{
					if (mCurrentView != null) {
						
						// Prevent horizontal motions when scrolling vertically
						final float diff = Math.abs(y - mInitY);
						// Drifting over 50 px vertically from the start gives up the drag. The
						// snap-back runs only when the row was moved, since starting one would
						// block touch input for 250 ms.
						if (diff > 50){
							// Move the view back only if it has been translated
							if (mCurrentView.getTranslationX() != 0){
								moveViewBack();
							}
							resetTouchState();
							break;
						}
						
						// Measured from the last applied point, not the last event, so small steps
						// add up: from 100, events at 105 and 108 are skipped and one at 112 moves
						// the row by 12.
						final float diffX = Math.abs(x - mPrevX);
						
						if (diffX > SCROLL_THRESHOLD){
							moveView(x - mPrevX);
							mPrevX = x;
						}
					}
					break;
				}
				
				case MotionEvent.ACTION_CANCEL: {
					resetTouchState();
					break;
				}
				
				case MotionEvent.ACTION_OUTSIDE: {
					resetTouchState();
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * A new velocity tracker is taken for each gesture and recycled in resetTouchState.
	 */
	private void initTouchState(MotionEvent event){
		mInitX = event.getRawX();
		mInitY = event.getRawY();
		
		mMinX = mMaxX =  mInitX;
		mMinY = mMaxY =  mInitY;
		mPrevX = mInitX;
		mEventInitialized = true;
		mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
	}
	
	private void resetTouchState(){
		mCurrentView = null;			
		mInitX = -1;
		mInitY = -1;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = null;
		mPrevX = -1;
		mEventInitialized = false;
		mMinX = Float.MAX_VALUE;
		mMaxX = Float.MIN_VALUE;
		mMinY = Float.MAX_VALUE;
		mMaxY = Float.MIN_VALUE;
	}
	
	/**
	 * Returns the first child whose on-screen bounds strictly contain the raw point, or null over
	 * gaps and edges.
	 */
	private View getReceivingView(MotionEvent event) {
		View receivingView = null;
		float x = event.getRawX();
		float y = event.getRawY();
		for (int i = 0; i < this.getChildCount(); i++) {
			View tmpView = getChildAt(i);
			if (isPointInsideView(x, y, tmpView)) {
				receivingView = tmpView;
				break;
			}
		}
		return receivingView;
	}
	
	/**
	 * Raw event coordinates are compared with getLocationOnScreen, so both are screen based;
	 * strict comparisons leave out the edge pixels.
	 */
	private boolean isPointInsideView(float x, float y, View view) {
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();

		// point is inside view bounds
		boolean insideView = ((x > viewX && x < (viewX + viewWidth)) && (y > viewY && y < (viewY + viewHeight)));

		return insideView;
	}
	
	@Override
	public int getPositionForView(View view) {
		int position = -1;
		try{
			position = super.getPositionForView(view);
		}catch(NullPointerException e){
			// The view may no longer be part of the list; report no position
		}
		
		return position;
	}

	
	/**
	 * Reads the thumbnail off the UI thread. A position past the end of the adapter, after tabs
	 * were closed, cancels the task, so onPostExecute does not run and no bitmap is set.
	 */
	private class GenerateThumbnailTask extends
			AsyncTask<Integer, Void, Bitmap> {
		private int mPosition;

		@Override
		protected Bitmap doInBackground(Integer... params) {
			mPosition = params[0];
			Bitmap thumbnail;
			if (mPosition >= 0 && mPosition < mAdapter.getCount()) {
				PageRenderView content = mAdapter.getItem(mPosition);
				thumbnail = content.getThumbnail();
			} else {
				cancel(true);
				thumbnail = null;
			}
			return thumbnail;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				setBitmap(mPosition, bitmap);
			}
		}
	}

	/**
	 * Moves the view's layout width linearly from its measured width at construction to the
	 * target, using the exact target at time 1 to avoid truncation: 270 to 480 at 0.5 gives 375.
	 * Layout is requested on the view, its parent and the list so the row resizes on the same
	 * frame.
	 */
	class WidthAnimation extends Animation {
		private View mView;
		private int mTargetWidth;
		private int mInitWidth;
		
		WidthAnimation(View view, int targetWidth) {
			mView = view;
			mTargetWidth = targetWidth;
			mInitWidth = mView.getMeasuredWidth();
		}
		
		WidthAnimation(View view, int targetWidth, int initWidth) {
			mView = view;
			mTargetWidth = targetWidth;
			mInitWidth = initWidth;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newWidth =  interpolatedTime == 1 ? mTargetWidth :
				mInitWidth + (int) ((mTargetWidth - mInitWidth) * interpolatedTime);
			mView.getLayoutParams().width = newWidth;
			mView.requestLayout();
			mView.getParent().requestLayout();
			requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	/**
	 * Same interpolation for height; it is used both on thumbnail images and on whole rows, which
	 * collapse to 0 when deleted.
	 */
	class HeightAnimation extends Animation {
		private View mView;
		private int mTargetHeight;
		private int mInitHeight;
		
		HeightAnimation(View view, int targetHeight) {
			mView = view;
			mTargetHeight = targetHeight;
			mInitHeight = mView.getMeasuredHeight();
		}
		
		HeightAnimation(View view, int targetHeight, int initHeight) {
			mView = view;
			mTargetHeight = targetHeight;
			mInitHeight = initHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newHeight = interpolatedTime == 1 ? mTargetHeight :
				mInitHeight + (int) ((mTargetHeight - mInitHeight) * interpolatedTime);
			mView.getLayoutParams().height = newHeight;
			mView.requestLayout();
			requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	/**
	 * Animates translationX from its current value; it reports no bounds change because
	 * translation does not affect layout.
	 */
	class XPositionAnimation extends Animation {
		private View mView;
		private int mTargetX;
		private int mInitX;
		
		XPositionAnimation(View view, int targetX) {
			mView = view;
			mTargetX = targetX;
			mInitX = (int) mView.getTranslationX();
		}
		
		XPositionAnimation(View view, int targetX, int initX) {
			mView = view;
			mTargetX = targetX;
			mInitX = initX;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			int newX = interpolatedTime == 1 ? mTargetX : 
				mInitX + (int)((mTargetX - mInitX) * interpolatedTime);
			mView.setTranslationX(newX);
			mView.requestLayout();
			requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}

	/**
	 * Records the row's adapter position and starting top at construction, then each frame pins
	 * that position at the interpolated top with setSelectionFromTop: from 400 to -35 at 0.5 gives
	 * 400 + (int)(-217.5) = 183.
	 */
	class ScrollPositionAnimation extends Animation {
		private int mPosition;
		private int mTargetPosition;
		private int mInitPosition;
		
		ScrollPositionAnimation(View view, int targetPosition) {
			this(view, targetPosition, view.getTop());
		}
		
		ScrollPositionAnimation(View view, int targetPosition, int initPosition) {
			mPosition = getPositionForView(view);
			mTargetPosition = targetPosition;
			mInitPosition = initPosition;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			int newPosition = interpolatedTime == 1? mTargetPosition : 
				mInitPosition + (int)((mTargetPosition - mInitPosition) * interpolatedTime);
			MultiTabView.this.setSelectionFromTop(mPosition, newPosition);
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}

	/**
	 * Recomputes the matrix each frame from the current layout params, so the image keeps scaling
	 * while the width and height animations in the same set change its size.
	 */
	class ImageMatrixAnimation extends Animation {
		private ImageView mView;
		
		ImageMatrixAnimation(ImageView view) {
			mView = view;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			setImageMatrix(mView);
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}

}
