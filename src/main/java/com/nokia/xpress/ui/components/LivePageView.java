/*
 * Shows a vertical list of stories in two modes: a teaser mode, where the list scrolls normally
 * and vertical drags only ask the listener to show or hide a toolbar, and a summary mode, where
 * one story is expanded and drags resize it and its neighbours by hand. In summary mode the touch
 * listener turns each gesture into a live resize, a jump to the next or previous story, a tap that
 * collapses back to teaser mode, or a snap back to the expanded layout. Each story's state is
 * stored on its adapter item and applied to on-screen views by updateViewPerState. Lists of
 * AnimatableObject, run by runAnimations, tween heights, colours and list offsets. mCurrentStoryId
 * and the three cached story views are set together by setCurrentStory before any resize, and
 * mInTransition makes summary gestures be swallowed until an animation's last frame.
 */
package com.nokia.xpress.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.nokia.xpress.R;
import com.nokia.xpress.livepage.LivePageAdapter;
import com.nokia.xpress.livepage.LivePageItem;
import com.nokia.xpress.livepage.LivePageViewListener;
import com.nokia.xpress.utils.Log;

import java.util.ArrayList;

/**
 * List view that drives all story expansion itself; sizes, colours and offsets below are raw pixel
 * and ARGB values that the resize and animation code compares against, so changing one shifts both
 * the drag and the animated paths.
 */
public class LivePageView extends ListView  {
	
	/**
	 * Adapter position of the expanded story, or -1 when none is expanded; set by setCurrentStory
	 * and cleared by resetCurrentStory.
	 */
	protected int mCurrentStoryId = -1;
	
    protected LivePageViewListener mListener;
    
    /**
     * True from the start of runAnimations until its final frame; while set, the summary-mode
     * touch listener consumes events instead of acting on them.
     */
    private boolean mInTransition = false;
    
    /**
     * On-screen row views of the current story and its neighbours. Each is null when its row is
     * off screen or absent, and itemViewCreated replaces them when rows are recreated.
     */
    private View mCurrentStoryView = null;
    private View mPrevStoryView = null;
    private View mNextStoryView = null;
    protected LivePageAdapter mAdapter; 
    /**
     * TEASER_VIEW or SUMMARY_VIEW; decides both how touches are intercepted and which branch of
     * the touch listener runs.
     */
    protected int mMode = TEASER_VIEW;

    private static final int ANIMATION_TIME = 350;
    
    /**
     * Raw screen Y of the last teaser-mode ACTION_DOWN, shared by onInterceptTouchEvent and the
     * touch listener so a drag's direction can be measured from it.
     */
    private float mInitialRawY;    
     
    public static final int TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR = Color.BLACK;
    public static final int TEXT_VIEW_EXPANDED_BACKGROUND_COLOR  = 0xff2D2D2D;
    
    /**
     * Top offsets passed to setSelectionFromTop: the story above an expanded one sits at -130 and
     * the expanded one at 72, so moving between them spans 202 pixels.
     */
    public static final int PREV_STORY_VIEW_EXPANDED_SCROLL_POSITION    = -130;
    public static final int CURRENT_STORY_VIEW_EXPANDED_SCROLL_POSITION = 72;

    /**
     * The 70-pixel gap between these two image heights is the imageDelta used by the drag-resize
     * methods.
     */
    public static final int IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT = 190;
    public static final int IMAGE_HOLDER_VIEW_EXPANDED_HEIGHT  = 260;
    public static final int TEXT_VIEW_EXPANDED_HEIGHT          = 333;
    
    public static final int TEXT_VIEW_COLLAPSED_HEIGHT = 102;
    
    /**
     * Divisor that turns a drag distance into a fraction of the full resize; a third of it (254
     * after integer division) is also the drag length that always changes story.
     */
    public static final int SCREEN_HEIGHT = 762;
    
    public static final int FLING_THRESHOLD = 30;
    public static final int SCROLL_THRESHOLD = 10;
    
    public static final int TEASER_VIEW = 0;
    public static final int SUMMARY_VIEW = 1;
    
    public LivePageView(Context context, AttributeSet attrs) {
        // A zero divider lets adjacent story rows meet with no gap, so the top offsets below line
        // up exactly.
        super(context, attrs);

        this.setDividerHeight(0);
        initializeModelData();
        setTouchListener();        
    }
    
    /**
     * In summary mode every ACTION_MOVE is intercepted (returns true without consulting super), so
     * drags that start on a child still reach this view's touch listener instead of scrolling the
     * list. In teaser mode the raw Y of ACTION_DOWN is recorded here as well, because a child may
     * consume the down before the listener sees it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean rval = true;
        
        if(mMode == TEASER_VIEW && ev.getAction() == MotionEvent.ACTION_DOWN) { 
            mInitialRawY = ev .getRawY();
        } else if (mMode == SUMMARY_VIEW && ev.getAction() == MotionEvent.ACTION_MOVE) {		
            return rval;
        }
        
        rval = super.onInterceptTouchEvent(ev);
    	
        return rval;    	
    }    
    
    /**
     * The listener carries its own gesture state; returning false in teaser mode leaves normal
     * list scrolling to the ListView, while summary mode consumes the events it handles.
     */
    @SuppressLint("Recycle")
	private void setTouchListener() {
        this.setOnTouchListener(new View.OnTouchListener() {
        	
        	// Y where the tracked gesture began and Y at the last applied resize step; -1 means no
        	// gesture is being tracked.
        	private float mInitY = -1;
        	private float mPrevY = -1;
        	
        	// Lowest and highest Y seen in the gesture, used to tell a tap from a small wobble;
        	// initState overwrites both before any comparison.
        	private float mMinY = Float.MAX_VALUE;
        	private float mMaxY = Float.MIN_VALUE;
        	
        	private VelocityTracker mVelocityTracker;
		    // Platform fling bounds in pixels per second; a release speed inside them counts as a
		    // fling.
		    private final int mMinFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
		    private final int mMaxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        	
		    // set for events arriving during a transition, cleared again on the next ACTION_UP
        	private boolean mEventIgnored = false;
        	// True only between initState and resetState, so an ACTION_UP without a tracked start
        	// is swallowed.
        	private boolean mEventInitialized = false;
        	          
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean rval = false;
                // Only read on ACTION_UP, where it is recomputed from the measured velocity.
                boolean isFling = true;
                
                if(mMode == TEASER_VIEW) {
                    switch(event.getAction()) { 
                        case MotionEvent.ACTION_DOWN:                 
                            mInitialRawY = event.getRawY();
                            break;
                            
                        case MotionEvent.ACTION_MOVE:
                            float y = event.getRawY();
                            // Positive when the finger is below the down point; each move event
                            // asks for the toolbar again, so the listener may be called many times
                            // per drag.
                            int yDiff = (int) (y - mInitialRawY);
                            
                            if(yDiff > 0) {
                                onScrollDown();
                            } else if(yDiff < 0) {
                                onScrollUp();
                            }                           
                            break;
                            
                        default:
                            break;                        
                    }                	
                } else { // SUMMARY_VIEW
                	
                	int action = event.getAction();
                	                	
                	// While an animation runs, the gesture in progress is marked ignored so its
                	// remaining events are swallowed even after the transition ends; the ACTION_UP
                	// clears the mark for the next gesture.
                	if(mInTransition == true) {
                		if(action == MotionEvent.ACTION_UP) {
                            mEventIgnored = false;                		            		                		
                		} else {
                            mEventIgnored = true;                			                			
                		}
                		
                        rval = true;
                	}

                	if(mEventIgnored == true) {
                		if(action == MotionEvent.ACTION_UP) {
                            mEventIgnored = false;                			
                		}
                		
                		rval = true;
                	}

                	if(action == MotionEvent.ACTION_UP && mEventInitialized == false) {
                		rval = true;
                	}
                	
                	// Only events not swallowed above reach the gesture logic.
                	if(rval == false) {
                        switch(action) {
                            case MotionEvent.ACTION_DOWN: 
                            	initState(event);
                                rval = true;
                                break;
                                
                            case MotionEvent.ACTION_MOVE:
                            	// A gesture whose DOWN was not seen here starts tracking on its
                            	// first MOVE instead, so that move does not resize anything.
                            	if(mInitY == -1f) {
                            	    initState(event);
                            	} else {
                                    float y = event.getY();
                                    
                                    // Resizing is applied in steps of more than 10 pixels from the
                                    // last applied Y, which damps jitter. The direction is chosen
                                    // by whether the finger is above or below where the gesture
                                    // started, not by the last step.
                                    if(Math.abs(y - mPrevY) > SCROLL_THRESHOLD) {
                                        if(y < mInitY) {
                                            scrollSummaryUp(mPrevY - y);
                                        } else {
                                            scrollSummaryDown(y - mPrevY);                                        
                                        }
                                        
                                        // Only advanced when a step was applied, so small moves
                                        // accumulate until they pass the threshold.
                                        mPrevY = y;
                                    }
                                    
                                    mMinY = Math.min(y, mMinY);
	                        	    mMaxY = Math.max(y, mMaxY);
	                        	    mVelocityTracker.addMovement(event);
                            	}

	                            rval = true;
                            	break;
                            	
                            case MotionEvent.ACTION_UP:
                       	    	mVelocityTracker.addMovement(event);
                       	    	// Units of 1000 give velocity in pixels per second, matching the
                       	    	// platform fling bounds.
                       	    	mVelocityTracker.computeCurrentVelocity(1000);
                                float y = event.getY();
                                mMinY = Math.min(y, mMinY);
                        	    mMaxY = Math.max(y, mMaxY);
                           	    
                        	    float velocityY = Math.abs(mVelocityTracker.getYVelocity());
        					    
                        	    isFling = (mMinFlingVelocity <= velocityY) &&
        				                      (velocityY <= mMaxFlingVelocity);
                        	    
                        	    float deltaY = Math.abs(y - mInitY);
                                // Example: a slow drag from Y 600 to 300 moves 300 > 254, so with
                                // y above the start it goes to the next story; a fast 50-pixel
                                // flick also changes story because 50 > 30; a slow 50-pixel drag
                                // falls through to expandStory, which animates the partly resized
                                // views back to the expanded layout.
                                if(deltaY > (SCREEN_HEIGHT / 3) || (isFling && deltaY > FLING_THRESHOLD)) {
                                    if(y < mInitY) {
                                        scrollToNextStory();
                                    } else {
                                        scrollToPreviousStory();
                                    }
                                } else if(!isFling && deltaY < SCROLL_THRESHOLD && mMaxY - mMinY < SCROLL_THRESHOLD) {
                                    onImageItemClick(mCurrentStoryId);
                                } else {
                                    expandStory(mCurrentStoryId);
                                }                                
                                
                                // Recycles the velocity tracker and clears all gesture fields, so
                                // each gesture must begin again with DOWN or a first MOVE.
                                resetState();
                            	rval = true;
                                break;
                                
                            case MotionEvent.ACTION_CANCEL:
                            	 resetState();
                            	 rval = true;
                            	 break;
                            	 
                            case MotionEvent.ACTION_OUTSIDE:
                            	 // Resets the gesture but returns false, leaving the event
                            	 // unconsumed.
                            	 resetState();
                            	 break;
                            	  
                           default:
                                break;
                        }
                	}
                	
                	Log.debug("Action event=" + event + " mEventIgnored=" + mEventIgnored + " status=" + rval);
                }
                
                return rval;
            }
            
            // Starts tracking at the event's Y; min, max and previous Y all begin there so the tap
            // test measures only later movement.
            private void initState(MotionEvent event) {
                mInitY = event.getY();
            	mMinY = mMaxY = mInitY;
                mPrevY = mInitY;
            	mEventIgnored = false;
            	mEventInitialized = true;
           	    mVelocityTracker = VelocityTracker.obtain();
           	    mVelocityTracker.addMovement(event);
            }
            
            @SuppressLint("Recycle")
			private void resetState() {
            	mInitY = -1;
            	if (mVelocityTracker != null) {
            	    mVelocityTracker.recycle();
            	}
            	mVelocityTracker = null;
            	mPrevY = -1;
            	mEventInitialized = false;
            	mEventIgnored = false;
                mMinY = Float.MAX_VALUE;
	            mMaxY = Float.MIN_VALUE;
            }        
        });
    }
    
    /**
     * Tells the listener 2 to show the toolbar and 1 to hide it.
     */
    private void showHideToolbar(boolean show) {
        if(show) {
            mListener.onLivePageScroll(2);
        } else {
            mListener.onLivePageScroll(1);
        }
    }
    
    private void onScrollDown() {
        showHideToolbar(true);
    }
    
    private void onScrollUp() {
        showHideToolbar(false);
    }    
    
    /**
     * Does nothing on the last story. Example with delta 76.2: segment is 0.1, the image shrinks
     * by 7 pixels (not below 190), the text by 33 (not below 0), the row moves up by 20 (not above
     * -130), and the text colour moves 10% from the expanded grey toward black.
     */
    private void scrollSummaryUp(float delta) { 
        if(mCurrentStoryId != getCount() - 1) {
            float scrollSegment = delta / SCREEN_HEIGHT;

            View currentStoryImageHolderView = getImageHolderView(mCurrentStoryView);
            View currentStoryTextView = getTextView(mCurrentStoryView);
            
            // Assumes the text view's background is a ColorDrawable, which setBackgroundColor in
            // this class provides.
            int bkgndColor = convertColor(((ColorDrawable) currentStoryTextView.getBackground()).getColor(),
                    TEXT_VIEW_EXPANDED_BACKGROUND_COLOR, TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR, scrollSegment);
            
            currentStoryTextView.setBackgroundColor(bkgndColor);
            
            int currentStoryImageHeight = currentStoryImageHolderView.getLayoutParams().height;
            int imageDelta = 70;
            currentStoryImageHeight = currentStoryImageHeight - (int) (imageDelta * scrollSegment);                    
            currentStoryImageHolderView.getLayoutParams().height = Math.max(IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT, currentStoryImageHeight);
            
            int h = currentStoryTextView.getLayoutParams().height;
            int textDelta = TEXT_VIEW_EXPANDED_HEIGHT;
            h = h - (int) (textDelta * scrollSegment);

            // Heights are written straight into the layout params; they only take effect after the
            // requestLayout calls below.
            currentStoryTextView.getLayoutParams().height = Math.max(0, h);

            int p = mCurrentStoryView.getTop();
            p = p - (int) ((CURRENT_STORY_VIEW_EXPANDED_SCROLL_POSITION - PREV_STORY_VIEW_EXPANDED_SCROLL_POSITION) * scrollSegment);
            // Re-anchors the list at the current story's new top so the row moves with the finger.
            setSelectionFromTop(mCurrentStoryId, Math.max(PREV_STORY_VIEW_EXPANDED_SCROLL_POSITION, p));
            
            if(mNextStoryView != null) {
                // The next story is given its full-story sizes at once, not gradually.
                updateViewPerState(mCurrentStoryId + 1, mNextStoryView, LivePageItem.STATE_FULL_STORY);                                   
                mNextStoryView.requestLayout();
            }
            
            currentStoryImageHolderView.requestLayout();
            currentStoryTextView.requestLayout();
            mCurrentStoryView.requestLayout();   
            requestLayout();             
        }
    }
    
    /**
     * Mirror of scrollSummaryUp for a downward drag, acting on the previous story: its image and
     * text grow toward 260 and 333, its colour moves toward the expanded grey, and its top moves
     * toward 72. Does nothing on the first story.
     */
    private void scrollSummaryDown(float delta) { 
        if(mCurrentStoryId != 0) {
            float scrollSegment = delta / SCREEN_HEIGHT;
            
            View prevStoryTextView = getTextView(mPrevStoryView);
            View prevStoryImageHolderView = getImageHolderView(mPrevStoryView);

            int bkgndColor = convertColor(((ColorDrawable) prevStoryTextView.getBackground()).getColor(),
                    TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR, TEXT_VIEW_EXPANDED_BACKGROUND_COLOR, scrollSegment);
            prevStoryTextView.setBackgroundColor(bkgndColor);
            
            int imageHeight = prevStoryImageHolderView.getLayoutParams().height;
            int imageDelta = 70;
                        
            imageHeight = imageHeight + (int) (imageDelta * scrollSegment);
            prevStoryImageHolderView.getLayoutParams().height = Math.min(imageHeight, IMAGE_HOLDER_VIEW_EXPANDED_HEIGHT);
            
            int h = prevStoryTextView.getLayoutParams().height;
            int textDelta = TEXT_VIEW_EXPANDED_HEIGHT;
            h = h + (int) (textDelta * scrollSegment);
                        
            prevStoryTextView.getLayoutParams().height = Math.min(h, TEXT_VIEW_EXPANDED_HEIGHT);
            
            int p = mPrevStoryView.getTop();
            p = p + (int) ((CURRENT_STORY_VIEW_EXPANDED_SCROLL_POSITION - PREV_STORY_VIEW_EXPANDED_SCROLL_POSITION) * scrollSegment);
            // The list is anchored on the previous story here, since that is the row being pulled
            // into view.
            setSelectionFromTop(mCurrentStoryId - 1, Math.min(p, CURRENT_STORY_VIEW_EXPANDED_SCROLL_POSITION));
            
            prevStoryImageHolderView.requestLayout();
            prevStoryTextView.requestLayout();
            mPrevStoryView.requestLayout();
            
            requestLayout();           
        }
    }
    
    // Moves each channel of currentColor by ratio of the way from fromColor to toColor;
    // a channel that leaves the range between the two snaps to toColor.
    private int convertColor(int currentColor, int fromColor, int toColor, float ratio) {
        // Only the RGB channels are used; the result is always opaque.
        int[] current = extractRGB(currentColor);
        int[] from = extractRGB(fromColor);
        int[] to = extractRGB(toColor);
        
        // The & 0xff wraps any overshoot into 0..255, which the range check then snaps. Example:
        // channel 2 stepping by -4 gives -2, masked to 254, which is above the range 0..45 and so
        // becomes 0.
        int colorR = (current[0] + Math.round((to[0] - from[0]) * ratio)) & 0xff;
        if(colorR < Math.min(from[0], to[0]) || colorR > Math.max(from[0], to[0])) {
            colorR = to[0];
        }
        
        int colorG = (current[1] + Math.round((to[1] - from[1]) * ratio)) & 0xff;
        if(colorG < Math.min(from[1], to[1]) || colorG > Math.max(from[1], to[1])) {
            colorG = to[1];
        }
        
        int colorB = (current[2] + Math.round((to[2] - from[2]) * ratio)) & 0xff;
        if(colorB < Math.min(from[2], to[2]) || colorB > Math.max(from[2], to[2])) {
            colorB = to[2];
        }
        
        return 0xff000000 | (colorR << 16) | (colorG << 8) | colorB;
    }
    
    private int[] extractRGB(int color) {
        int[] rgb = new int[3];
        
        // Masks each channel and shifts it down by division; alpha bits are dropped.
        rgb[0] = (0xff0000 & color) / 0x10000;
        rgb[1] = (0xff00   & color) / 0x100;
        rgb[2] = (0xff     & color);
        
        return rgb;
    }
    
    /**
     * Does nothing on the last story. Item states are updated first, so the next story's row can
     * be laid out from its new state right away.
     */
    private void scrollToNextStory() {
        if(mCurrentStoryId < mAdapter.getCount() - 1) {        
            updateStoryStateCollapsed(mCurrentStoryId - 1);            
            updateStoryStateCollapsedTop(mCurrentStoryId);            
            updateStoryStateExpanded(mCurrentStoryId + 1);
            updateStoryStateCollapsedBottom(mCurrentStoryId + 2);
            
            if(mNextStoryView != null) {
                updateViewPerState(mCurrentStoryId + 1, mNextStoryView);                
                mNextStoryView.requestLayout();                               
            }
            
            // The story two below becomes the new next story, whose source label is hidden as in
            // the collapsed-bottom state.
            if(mCurrentStoryId + 2 < getCount()) {
                View nextNextStoryView = getViewForPosition(mCurrentStoryId + 2);
                
                if(nextNextStoryView != null) {
                    View channelView = getDomainView(nextNextStoryView);
                    channelView.setVisibility(View.GONE);
                }                
            }
                                    
            ArrayList<AnimatableObject> aObjects = new ArrayList<AnimatableObject>();

            // Start values are captured now from the old current story's views, before
            // setCurrentStory moves the pointers; the old story is animated to the collapsed-top
            // layout: small image, black empty text, scrolled to -130.
            aObjects.add(new AnimatableObject(getImageHolderView(mCurrentStoryView), AnimatableObject.HEIGHT_PROPERTY, IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT));
            View view = getTextView(mCurrentStoryView);                                              
            aObjects.add(new AnimatableObject(view, AnimatableObject.BACKGROUND_COLOR_PROPERTY, TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR));            
            aObjects.add(new AnimatableObject(view, AnimatableObject.HEIGHT_PROPERTY, 0));            
            aObjects.add(new AnimatableObject(mCurrentStoryView, AnimatableObject.TOP_OFFSET_PROPERTY, PREV_STORY_VIEW_EXPANDED_SCROLL_POSITION));
            
            // Must follow building the list, since the objects already hold the old current views;
            // afterwards the cached views refer to the new position's rows, or null if they are
            // off screen.
            setCurrentStory(mCurrentStoryId + 1);            
            runAnimations(aObjects, ANIMATION_TIME);
        }        
    }
    
    /**
     * Does nothing on the first story. States shift down by one: two above becomes collapsed-top,
     * the previous story becomes the expanded one, the current one becomes collapsed-bottom and
     * the one below becomes collapsed.
     */
    private void scrollToPreviousStory() {
        if(mCurrentStoryId > 0) {
            updateStoryStateCollapsedTop(mCurrentStoryId - 2);
            updateStoryStateExpanded(mCurrentStoryId - 1);
            updateStoryStateCollapsedBottom(mCurrentStoryId);      
            updateStoryStateCollapsed(mCurrentStoryId + 1);

            ArrayList<AnimatableObject> aObjects = new ArrayList<AnimatableObject>();
            
            if(mCurrentStoryId - 2 < getCount()) {
                // getViewForPosition returns null for any position outside the visible rows, so
                // the guard is what skips an absent row here.
                View prevPrevStoryView = getViewForPosition(mCurrentStoryId - 2);
                
                if(prevPrevStoryView != null) {
                    View view = getTextView(prevPrevStoryView);                   
                    aObjects.add(new AnimatableObject(view, AnimatableObject.HEIGHT_PROPERTY, 0));
                }                
            }
            
            if(mPrevStoryView != null) {
                View view = getTextView(mPrevStoryView);                   
                // The background is set to the expanded grey at once instead of being animated.
                view.setBackgroundColor(TEXT_VIEW_EXPANDED_BACKGROUND_COLOR);
                
                aObjects.add(new AnimatableObject(getImageHolderView(mPrevStoryView), AnimatableObject.HEIGHT_PROPERTY, IMAGE_HOLDER_VIEW_EXPANDED_HEIGHT));                
                aObjects.add(new AnimatableObject(view, AnimatableObject.HEIGHT_PROPERTY, TEXT_VIEW_EXPANDED_HEIGHT));
                aObjects.add(new AnimatableObject(mPrevStoryView, AnimatableObject.TOP_OFFSET_PROPERTY, CURRENT_STORY_VIEW_EXPANDED_SCROLL_POSITION));
            }
            
            aObjects.add(new AnimatableObject(getImageHolderView(mCurrentStoryView),  AnimatableObject.HEIGHT_PROPERTY, IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT));                
            
            View view = getTextView(mCurrentStoryView);                   
            aObjects.add(new AnimatableObject(view, AnimatableObject.BACKGROUND_COLOR_PROPERTY, TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR));                
            // The old current story collapses to the 102-pixel text height, not 0, because it now
            // sits below the expanded story.
            aObjects.add(new AnimatableObject(view, AnimatableObject.HEIGHT_PROPERTY, TEXT_VIEW_COLLAPSED_HEIGHT));
            
            View channelView = getDomainView(mCurrentStoryView);
            channelView.setVisibility(View.GONE);
            
            setCurrentStory(mCurrentStoryId - 1);
            runAnimations(aObjects, ANIMATION_TIME);
        }        
    }
    
    private void initializeModelData() {        
        // The adapter is given this view and the item layout's view ids, and is installed as the
        // list's adapter.
        mAdapter = new LivePageAdapter(getContext(), this, R.layout.livepage_item,    
                                       R.id.livepage_image, R.id.livepage_title_line1, 
                                       R.id.livepage_title_line2, R.id.livepage_source, R.id.livepage_description, 
                                       R.id.livepage_summary, R.id.livepage_teaser, R.id.livepage_full_story);        
        setAdapter(mAdapter);        
    }    
    
    public int getMode() {
    	return mMode;
    }
    
    public void setListener(LivePageViewListener listener) {
        mListener = listener;
    }
    
    public void pause() {
       mAdapter.pause();
    }
    
    public void resume() {
        // Stories are reloaded from the adapter's cache before the adapter resumes.
        mAdapter.populateStoriesFromCache();
        mAdapter.resume(); 
    }
    
    public void destroy() {
        mAdapter.destroy();
    }
    
    /**
     * The neighbour views are null at the list's ends and whenever their rows are not on screen.
     */
    private void setCurrentStory(int position) {
        mCurrentStoryId = position;
        mCurrentStoryView = getViewForPosition(position);
        mPrevStoryView = (position - 1 >= 0) ? getViewForPosition(position - 1) : null;
        mNextStoryView = (position + 1 < mAdapter.getCount()) ? getViewForPosition(position + 1) : null; 
    }
    
    private void resetCurrentStory() {
        mCurrentStoryId = -1;
        mCurrentStoryView = null;
        mPrevStoryView = null;
        mNextStoryView = null;
    }
    
    /**
     * Returns to teaser mode with no expanded story, then resets the adapter.
     */
    public void resetView() {
        resetCurrentStory();
        mMode = TEASER_VIEW;
        mAdapter.reset();
    }
    
    /**
     * Maps an adapter position to a child index. Example: with rows 5 to 9 visible, position 7 is
     * child 2; positions outside 5..9 give null.
     */
    private View getViewForPosition(int position) {
        View viewForPosition = null;
        int firstVisiblePosition = getFirstVisiblePosition();
        int lastVisiblePosition = getLastVisiblePosition();
        
        if(position >= firstVisiblePosition && position <= lastVisiblePosition) {
            viewForPosition = getChildAt(position - firstVisiblePosition);
        }
        
        return viewForPosition;        
    }
    
    /**
     * These four state setters ignore out-of-range positions, so callers can pass positions one or
     * two past either end of the list.
     */
    private void updateStoryStateExpanded(int position) {
        if(position >= 0 && position < mAdapter.getCount()) {
            LivePageItem lpi = mAdapter.getItem(position);
            lpi.state = LivePageItem.STATE_FULL_STORY;
        }
    }
    
    private void updateStoryStateCollapsed(int position) {
        if(position >= 0 && position < mAdapter.getCount()) {
            LivePageItem lpi = mAdapter.getItem(position);
            lpi.state = LivePageItem.STATE_COLLAPSED;
        }
    }    
    
    private void updateStoryStateCollapsedTop(int position) {
        if(position >= 0 && position < mAdapter.getCount()) {
            LivePageItem lpi = mAdapter.getItem(position);
            lpi.state = LivePageItem.STATE_COLLAPSED_TOP;
        }
    }
    
    private void updateStoryStateCollapsedBottom(int position) {
        if(position >= 0 && position < mAdapter.getCount()) {
            LivePageItem lpi = mAdapter.getItem(position);
            lpi.state = LivePageItem.STATE_COLLAPSED_BOTTOM;
        }
    }
    
    private View getTextView(View parent) {
        return parent.findViewById(R.id.livepage_text);
    }

    private View getImageHolderView(View parent) {
        return parent.findViewById(R.id.livepage_image_holder);
    }    

    private View getDomainView(View parent) {
        return parent.findViewById(R.id.livepage_source);
    }
    
    /**
     * Lays out a row from the state stored on its item; positions outside the adapter are ignored.
     */
    public void updateViewPerState(int position, View newView) {
        if(position >= 0 && position < mAdapter.getCount()) {
            LivePageItem story = mAdapter.getItem(position);
            updateViewPerState(position, newView, story.state);
        }
    }
    
    /**
     * Sets the image height, text height, text colour and source visibility for one of the four
     * states; an unknown state leaves the view unchanged. No layout is requested here, so callers
     * request it.
     */
    private void updateViewPerState(int position, View newView, int state) {
        if(position >= 0 && position < mAdapter.getCount()) {
            View imageHolder = getImageHolderView(newView);
            View textHolder = getTextView(newView);
            View sourceView = getDomainView(newView);
    
            switch(state) {
                case LivePageItem.STATE_COLLAPSED_TOP:
                    imageHolder.getLayoutParams().height = IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT;
                    textHolder.getLayoutParams().height = 0;
                    textHolder.setBackgroundColor(TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR);
                    sourceView.setVisibility(View.VISIBLE);
                    break;
                    
                case LivePageItem.STATE_COLLAPSED:
                    imageHolder.getLayoutParams().height = IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT;
                    textHolder.getLayoutParams().height = TEXT_VIEW_COLLAPSED_HEIGHT;
                    textHolder.setBackgroundColor(TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR);
                    sourceView.setVisibility(View.VISIBLE);
                    break;
                    
                case LivePageItem.STATE_COLLAPSED_BOTTOM:
                    imageHolder.getLayoutParams().height = IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT;
                    textHolder.getLayoutParams().height = TEXT_VIEW_COLLAPSED_HEIGHT;
                    textHolder.setBackgroundColor(TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR);
                    sourceView.setVisibility(View.GONE);
                    break;
                    
                case LivePageItem.STATE_FULL_STORY:
                    imageHolder.getLayoutParams().height = IMAGE_HOLDER_VIEW_EXPANDED_HEIGHT;
                    textHolder.getLayoutParams().height = TEXT_VIEW_EXPANDED_HEIGHT;
                    textHolder.setBackgroundColor(TEXT_VIEW_EXPANDED_BACKGROUND_COLOR);
                    sourceView.setVisibility(View.VISIBLE);
                    break;
            }
        }            
    }
    
    /**
     * In summary mode, a row view reported for the current story or one of its neighbours replaces
     * the cached reference, keeping the resize and animation code pointed at the live row.
     */
    public void itemViewCreated(int itemId, View itemView) {
    	if(mMode == SUMMARY_VIEW) {
            if(itemId == mCurrentStoryId)  {
                mCurrentStoryView = itemView;
            } else if(itemId == mCurrentStoryId - 1) {
                mPrevStoryView = itemView;
            } else if(itemId == mCurrentStoryId + 1) {
                mNextStoryView = itemView;
            }
    	}
    }
    
    /**
     * Out-of-range positions are ignored. In teaser mode any story expands and summary mode
     * begins; in summary mode only the current story collapses, and clicks on other stories do
     * nothing.
     */
    public void onImageItemClick(int position) {
        if(position >= 0 && position < getCount()) { 
            if(mMode == TEASER_VIEW) {
                expandStory(position);
                showHideToolbar(false); 
                mMode = SUMMARY_VIEW;
            } else {
                if(mCurrentStoryId == position) {
                    collapseStory();
                    showHideToolbar(true);
                    mMode = TEASER_VIEW;
                }
            }            
        }
    }
    
    /**
     * Teaser clicks behave exactly like image clicks.
     */
    public void onTeaserItemClick(int position) {
        onImageItemClick(position);
    }
    
    /**
     * Only the current story collapses; other positions and teaser mode, where mCurrentStoryId is
     * -1, do nothing.
     */
    public void onDescriptionItemClick(int position) {
        if(position >= 0 && position < mAdapter.getCount()) {
            if(mCurrentStoryId == position) {
                collapseStory();  
                showHideToolbar(true);
                mMode = TEASER_VIEW;
            }
        }
    }
    
    /**
     * Hands the item's url to the listener, if both the item and the listener are present.
     */
    public void onFullStoryItemClick(int position) {
        LivePageItem story = mAdapter.getItem(position);
        
        if(story != null && mListener != null) {
            mListener.onFullStoryClicked(story.url);
        }
    }
    
    /**
     * Makes position the current story and marks its neighbours collapsed-top and collapsed-bottom
     * before animating.
     */
    private void expandStory(int position) {
        setCurrentStory(position);
        
        updateStoryStateExpanded(position);
        updateStoryStateCollapsedTop(position - 1);
        updateStoryStateCollapsedBottom(position + 1);
        
        ArrayList<AnimatableObject> aObjects = new ArrayList<AnimatableObject>();
        
        aObjects.add(new AnimatableObject(getImageHolderView(mCurrentStoryView), AnimatableObject.HEIGHT_PROPERTY, IMAGE_HOLDER_VIEW_EXPANDED_HEIGHT));
        View view = getTextView(mCurrentStoryView);                   
        aObjects.add(new AnimatableObject(view, AnimatableObject.BACKGROUND_COLOR_PROPERTY, TEXT_VIEW_EXPANDED_BACKGROUND_COLOR));            
        aObjects.add(new AnimatableObject(view, AnimatableObject.HEIGHT_PROPERTY, TEXT_VIEW_EXPANDED_HEIGHT));
        
        // With a previous row on screen, that row is pushed up to -130, which places the expanded
        // story below it; without one, the expanded story itself is scrolled to 72.
        if(mPrevStoryView != null) {
            aObjects.add(new AnimatableObject(getImageHolderView(mPrevStoryView), AnimatableObject.HEIGHT_PROPERTY, IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT));            
            aObjects.add(new AnimatableObject(getTextView(mPrevStoryView), AnimatableObject.HEIGHT_PROPERTY, 0));
            aObjects.add(new AnimatableObject(getTextView(mPrevStoryView), AnimatableObject.BACKGROUND_COLOR_PROPERTY, TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR));
            aObjects.add(new AnimatableObject(mPrevStoryView, AnimatableObject.TOP_OFFSET_PROPERTY, PREV_STORY_VIEW_EXPANDED_SCROLL_POSITION));
        } else {
            aObjects.add(new AnimatableObject(mCurrentStoryView, AnimatableObject.TOP_OFFSET_PROPERTY, CURRENT_STORY_VIEW_EXPANDED_SCROLL_POSITION));
        }
        
        // Runs 150 ms longer than the other transitions.
        runAnimations(aObjects, ANIMATION_TIME + 150);
        
        // The animation reads this same list on every frame, and no frame runs before this method
        // returns, so the objects added below for the next story are animated along with the rest.
        if(mNextStoryView != null) {
            View channelView = getDomainView(mNextStoryView);
            channelView.setVisibility(View.GONE);

            aObjects.add(new AnimatableObject(getImageHolderView(mNextStoryView), AnimatableObject.HEIGHT_PROPERTY, IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT));
            aObjects.add(new AnimatableObject(getTextView(mNextStoryView), AnimatableObject.BACKGROUND_COLOR_PROPERTY, TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR));
            aObjects.add(new AnimatableObject(getTextView(mNextStoryView), AnimatableObject.HEIGHT_PROPERTY, TEXT_VIEW_COLLAPSED_HEIGHT));
        }
    }
    
    /**
     * Marks the current story and both neighbours collapsed and animates the current row back to
     * the collapsed layout.
     */
    private void collapseStory() {
        updateStoryStateCollapsed(mCurrentStoryId - 1);
        updateStoryStateCollapsed(mCurrentStoryId);
        updateStoryStateCollapsed(mCurrentStoryId + 1);

        ArrayList<AnimatableObject> aObjects = new ArrayList<AnimatableObject>();
        
        aObjects.add(new AnimatableObject(getImageHolderView(mCurrentStoryView),  AnimatableObject.HEIGHT_PROPERTY, IMAGE_HOLDER_VIEW_COLLAPSED_HEIGHT));                
        
        View view = getTextView(mCurrentStoryView);                   
        aObjects.add(new AnimatableObject(view, AnimatableObject.BACKGROUND_COLOR_PROPERTY, TEXT_VIEW_COLLAPSED_BACKGROUND_COLOR));                
        aObjects.add(new AnimatableObject(view, AnimatableObject.HEIGHT_PROPERTY, TEXT_VIEW_COLLAPSED_HEIGHT));
        
        if(mPrevStoryView != null) {
            aObjects.add(new AnimatableObject(getTextView(mPrevStoryView), AnimatableObject.HEIGHT_PROPERTY, TEXT_VIEW_COLLAPSED_HEIGHT));
        }
        
        runAnimations(aObjects, ANIMATION_TIME);
        
        if(mNextStoryView != null) {
            View channelView = getDomainView(mNextStoryView);
            // Shows the next story's source label again, which collapsed-bottom had hidden.
            channelView.setVisibility(View.VISIBLE);
        }
        
        // Runs after the objects have captured their views, so clearing the cached views does not
        // affect the running animation.
        resetCurrentStory();
    }        
    
    /**
     * The Animation is only used as a frame clock on this list: its Transformation is never
     * changed, and each frame pushes interpolated values into the objects instead.
     */
    private void runAnimations(ArrayList<AnimatableObject> objects, long duration) {
        mInTransition = true;
        
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                for(AnimatableObject data: objects) {
                    // On the last frame each object jumps to its exact target, so the integer
                    // truncation in earlier frames leaves no leftover offset.
                    if(interpolatedTime == 1) {
                        data.setValue(data.getTargetValue());
                    } else {
                        data.applyTransformation(interpolatedTime, t);
                    }
                    
                    requestLayout();
                }

                // The transition flag clears only on the final frame, so an animation that never
                // finishes keeps summary gestures blocked.
                if(interpolatedTime == 1) {
                    mInTransition = false;
                }                                
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        
        a.setDuration(duration);
        // Decelerating timing makes the change fast at first and slow near the target.
        a.setInterpolator(new DecelerateInterpolator());                
        startAnimation(a);
    }
    
    /**
     * Returns the item of the expanded story in summary mode, or null in teaser mode or when the
     * cached view's position is unknown.
     */
    public LivePageItem getLivePageItem() {
        LivePageItem lpi = null;
        
        if(getMode() == SUMMARY_VIEW) {
            int position = getPositionForView(mCurrentStoryView);
            
            if(position != -1) {
            	lpi = mAdapter.getItem(position);
            }
        }
        
        return lpi;
    }

    /**
     * One property of one view to tween from the value it has at construction time to a fixed
     * target, so it must be created before the view is changed.
     */
    class AnimatableObject {
        public static final int HEIGHT_PROPERTY = 0;
        public static final int BACKGROUND_COLOR_PROPERTY = 1;
        public static final int TOP_OFFSET_PROPERTY = 2;
        
        private int mProperty;
        private Object mObject;
        private int mInitValue;
        private int mTargetValue;
         
        AnimatableObject(Object object, int property, int targetValue) {
            mObject = object;
            mProperty = property;
            mTargetValue = targetValue;
            
            initialize();
        }
            
        private void initialize() {
            int currentValue = 0;
            
            switch(mProperty) {
                // Height animations make the view visible and start from its measured height, not
                // from its layout-params height.
                case HEIGHT_PROPERTY: {
                    View view = (View)mObject;
                    view.setVisibility(View.VISIBLE);
                    currentValue = view.getMeasuredHeight();
                    break;
                }
                case BACKGROUND_COLOR_PROPERTY: {
                    View view = (View)mObject;
                    // Colour start values include the alpha byte, which extractRGB discards when
                    // interpolating.
                    currentValue = ((ColorDrawable) view.getBackground()).getColor();
                    break;
                }
                    
                case TOP_OFFSET_PROPERTY: {
                    View view = (View)mObject;
                    currentValue = view.getTop();
                    break;
                }
            }
            
            mInitValue = currentValue;
        }
        
        void setValue(int newValue) {
            switch(mProperty) {
                case HEIGHT_PROPERTY: {
                    View view = (View)mObject;
                    view.getLayoutParams().height = newValue;
                    view.requestLayout();
                    break;
                }
                    
                case BACKGROUND_COLOR_PROPERTY: {
                    View view = (View)mObject;                        
                    view.setBackgroundColor(newValue);
                    view.requestLayout();
                    break;
                }
                    
                // A top offset is applied by re-selecting the view's list position at that offset,
                // which scrolls the whole list.
                case TOP_OFFSET_PROPERTY: {
                    View view = (View)mObject;
                    int position = getPositionForView(view);
                    setSelectionFromTop(position, newValue);
                    break;
                }
            }    
        }
        
        int getInitialValue() {
            return mInitValue;
        }
        
        int getTargetValue() {
            return mTargetValue;
        }
        
        void applyTransformation(float interpolatedTime, Transformation t) {            
            int value = 0;
                        
            switch(mProperty) {
            case HEIGHT_PROPERTY:
            case TOP_OFFSET_PROPERTY: {
                // Example: from 190 to 260 at time 0.5 gives 190 + 35 = 225.
                value = mInitValue + (int) ((mTargetValue - mInitValue) * interpolatedTime);
                setValue(value);                
                break;
            }                    
            case BACKGROUND_COLOR_PROPERTY: {
                // interpolate each color channel separately
                int start[] = extractRGB(mInitValue);
                int target[] = extractRGB(mTargetValue);
                
                // Example: from the expanded grey (45 per channel) toward black at time 0.5 gives
                // 45 + (int)(-22.5) = 23 per channel.
                int valueR = start[0] + (int) ((target[0] - start[0]) * interpolatedTime);
                valueR = ((valueR & 0xff) << 16);
                
                int valueG = start[1] + (int) ((target[1] - start[1]) * interpolatedTime);
                valueG = ((valueG & 0xff) << 8);
                
                int valueB = start[2] + (int) ((target[2] - start[2]) * interpolatedTime);
                valueB = valueB & 0xff;
                
                // The result is always opaque, whatever alpha the start or target colour had.
                value = 0xff000000 | valueR | valueG | valueB;
                                
                View view = (View)mObject;                        
                view.setBackgroundColor(value);
                view.requestLayout();
                break;
            }
            }
            
        } 
    }
}
