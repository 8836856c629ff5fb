package com.nokia.xpress.autocomplete;

import android.graphics.drawable.Drawable;

import com.nokia.xpress.utils.Util;

/**
 * AutoCompleteEntry
 * 
 * Basic autocomplete entry to hold title,url and icon which will be used
 * to populate the listview
 * 
 */
public class AutoCompleteEntry implements Comparable<AutoCompleteEntry> {
    
    // Different priorities for various source types
    public static final int HIGH_PRIORITY = 10;
    /**
     * Lower values sort first, because compareTo subtracts priorities: HIGH (10) comes before
     * MEDIUM (20), which comes before LOW (30).
     */
    public static final int MEDIUM_PRIORITY = 20;
    public static final int LOW_PRIORITY = 30;
    
    private final String mDisplayableUrl;
    private final Drawable mIcon;
    private final String mTitleEntry;
    private final String mUrlEntry;
    private final int mPriority;

    /**
     * This is an overloaded constructor. This utilizes the default priority for the source items
     * 
     * @param icon
     * @param urlEntry
     * @param titleEntry
     */
    public AutoCompleteEntry(Drawable icon, String titleEntry, String urlEntry) {
        // Entries built with this constructor sort ahead of top-site entries, which use
        // MEDIUM_PRIORITY.
        this(icon, titleEntry, urlEntry, HIGH_PRIORITY);
    }

    /** 
     * The source items are prioritized based on their origin. This constructor overrides the
     * default priority and takes a priority parameter
     *
     * @param icon
     * @param urlEntry
     * @param titleEntry
     * @param priority
     */
    public AutoCompleteEntry(Drawable icon, String titleEntry, String urlEntry, int priority) {
        mIcon = icon;
        mTitleEntry = titleEntry;
        String displayUrl = null;
        // With a null URL, the displayable URL is also null, and getView treats it as empty.
        if (urlEntry != null) {
            displayUrl = Util.removeSchemeFromUrl(urlEntry);
        }
        mDisplayableUrl = displayUrl;
        mUrlEntry = urlEntry;
        mPriority = priority;
    }
    
    /**
     * get Icon Drawable
     * 
     * @return
     */
    public Drawable getDrawable() {
        return mIcon;
    }

    /**
     * get Title
     * 
     * @return
     */
    public String getTitleEntry() {
        return mTitleEntry;
    }

    /**
     * get url without its scheme
     * 
     * @return
     */
    public String getDisplayableUrl() {
        return mDisplayableUrl;
    }
    
    /**
     * get url
     * 
     * @return
     */
    public String getUrlEntry() {
        return mUrlEntry;
    }

    @Override
    /**
     * Compares this instance with the specified object and indicates if the
     * receiver is less than, equal to, or greater than the specified object.
     * 
     * @param another
     *            AutoCompleteEntry
     * @return a negative integer, zero, or a positive integer as this object is
     *         less than, equal to, or greater than the specified object.
     * @throws IllegalArgumentException
     *             when argument is null (another)
     */
    public int compareTo(AutoCompleteEntry anotherEntry) {
        // Null input throws IllegalArgumentException instead of failing on field access.
        if (anotherEntry == null) {
            throw new IllegalArgumentException("Illegal to try to compare to null");
        }
        
        // Example: 10 - 30 = -20, so a HIGH entry sorts before a LOW one. Title and URL are
        // ignored, so equal priorities compare as 0. Priorities must stay in a small range so the
        // subtraction cannot overflow.
        return mPriority - anotherEntry.mPriority;
    }
    
}
