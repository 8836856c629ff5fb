/*
 * Infers whether the soft keyboard is up from how the top layout's height changes between global
 * layout passes, and notifies registered listeners on each up or down transition.
 * setupGlobalLayoutListener must be called after construction for any notifications to occur.
 */
package com.nokia.xpress.activities.keyboard_event;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class KeyboardStateMonitor implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Height change in pixels, as returned by getHeight, that counts as the keyboard opening or
     * closing.
     */
    private static final int LAYOUT_HEIGHT_CHANGE_THRESHOLD = 100;

    private View mTopLayout;
    private boolean mKeyboardUp;
    private List<KeyboardStateListener> mListeners = new ArrayList<>();
    /**
     * -1 marks that no layout has been seen yet, so the first pass only records the size.
     */
    private int mPrevHeight = -1;
    private int mPrevWidth = -1;
    private int mLayoutHeightChangeThreshold;

    public KeyboardStateMonitor(View topLayout){
        this(topLayout, LAYOUT_HEIGHT_CHANGE_THRESHOLD);
    }

    public KeyboardStateMonitor(View topLayout, int heightThreshold){
        mLayoutHeightChangeThreshold = heightThreshold;
        mTopLayout = topLayout;
    }

    public void setupGlobalLayoutListener(){
        ViewTreeObserver viewTreeObserver = mTopLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        final int currentWidth = mTopLayout.getWidth();

        // Only height changes at an unchanged width are treated as keyboard changes
        if(mPrevHeight != -1 && currentWidth == mPrevWidth){
            // For example, 1800 to 1000 gives +800, above 100, so up; 1000 back to 1800 gives
            // -800, so down; changes within the threshold are ignored, and the mKeyboardUp checks
            // stop repeated notifications for the same state.
            int deltaHeight = mPrevHeight - mTopLayout.getHeight();
            if(deltaHeight > mLayoutHeightChangeThreshold && !mKeyboardUp){
                mKeyboardUp = true;
                notifyKeyboardUp();
            }else if(deltaHeight < -mLayoutHeightChangeThreshold  && mKeyboardUp){
                mKeyboardUp = false;
                notifyKeyboardDown();
            }
        }

        // Size is recorded on every pass, including width changes, so the next comparison is
        // against the latest layout.
        mPrevHeight = mTopLayout.getHeight();
        mPrevWidth = mTopLayout.getWidth();
    }

    public void addKeyboardStateListener(KeyboardStateListener listener){
        mListeners.add(listener);
    }

    public void removeKeyboardStateListener(KeyboardStateListener listener){
        mListeners.remove(listener);
    }

    void notifyKeyboardUp(){
        // Listeners are called in the order they were added; one added twice is called twice.
        for(KeyboardStateListener l :  mListeners){
            l.onKeyboardUp();
        }
    }

    void notifyKeyboardDown(){
        for(KeyboardStateListener l :  mListeners){
            l.onKeyboardDown();
        }
    }

    public boolean isKeyboardUp() {
        return mKeyboardUp;
    }
}
