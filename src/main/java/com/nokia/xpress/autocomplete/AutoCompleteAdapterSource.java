package com.nokia.xpress.autocomplete;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Base class for result providers. A source reports lists to at most one listener through
 * notifyDataChanged.
 */
public abstract class AutoCompleteAdapterSource {

    protected final ArrayList<AutoCompleteEntry> mEntries;

    private final Drawable mDefaultIcon;
    private final Resources mResources;

    /**
     * Only one listener is kept, and setListener replaces it.
     */
    private ACAdapterSourceListener mListener;

    public interface ACAdapterSourceListener {
        public void onSourceDataChanged(AutoCompleteAdapterSource source, ArrayList<AutoCompleteEntry> data);
    }
    
    // Types of sources:
    // 1. DEFAULT_AUTOCOMPLETE - The default list in autocomplete
    // 2. HISTORY_SOURCE - History entries
    // 3. SEARCH_SOURCE - search suggestions

    public enum SourceType {
        DEFAULT_AUTOCOMPLETE, HISTORY_SOURCE, SEARCH_SOURCE
    }

    /**
     * Returns null here. AutoCompleteAdapter.onAdapterSourceChanged calls equals on this value, so
     * sources registered there override it.
     */
    public SourceType getSourceType() {
        return null;
    }

    /**
     * AutoCompleteAdapterSource constructor
     * 
     * @param context
     */
    public AutoCompleteAdapterSource(Context context) {
        mEntries = new ArrayList<AutoCompleteEntry>();
        mResources = context.getResources();
        // getDefaultIconResourceId is called during superclass construction, before subclass
        // fields are set. Implementations must return a value that does not depend on instance
        // state.
        mDefaultIcon = mResources.getDrawable(getDefaultIconResourceId());
    }

    /**
     * setListener
     * 
     * Function to attach the listener object ( Autocompleteadapter )
     * 
     * @param listener
     */
    public void setListener(ACAdapterSourceListener listener) {
        mListener = listener;
    }

    /**
     * notifyDataChanged
     * 
     * Callback to the listener to notify when the entry data is modified.
     * 
     * @param newlyFilteredEntries
     */
    protected void notifyDataChanged(ArrayList<AutoCompleteEntry> newlyFilteredEntries) {
        if (mListener != null) {
            // Without a listener, the results are dropped.
            mListener.onSourceDataChanged(this, newlyFilteredEntries);
        }
    }

    protected Drawable getDefaultIcon() {
        return mDefaultIcon;
    }

    /**
     * Decodes the image data, or returns the default icon when there is none.
     */
    protected Drawable getDrawable(byte[] imageData) {
        // Null data gives the shared default icon. The same Drawable instance is returned every
        // time.
        return ((imageData == null) ? mDefaultIcon : new BitmapDrawable(mResources, BitmapFactory.decodeByteArray(
                imageData, 0, imageData.length)));
    }

    protected Drawable getDrawable(int iconResId) {
        return mResources.getDrawable(iconResId);
    }

    protected abstract int getDefaultIconResourceId();

    /**
     * onFilterStringChanged
     * 
     * When the user input the url text in autocomplete we get the filtered predictions and display onFilterStringChanged will get the filtered list corresponding to
     * data sources
     * 
     * @param filterString
     */
    public abstract void onFilterStringChanged(CharSequence filterString);

    public abstract void cancel();
    
    public abstract void destroy();

}
