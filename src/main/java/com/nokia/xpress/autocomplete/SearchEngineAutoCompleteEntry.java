package com.nokia.xpress.autocomplete;

import android.graphics.drawable.Drawable;

/**
 * 
 * SearchEngineAutoCompleteEntry
 * 
 * Class derived from AutoCompleteEntry  This can hold title to be populate the suggestion listview 
 * 
 */
public class SearchEngineAutoCompleteEntry extends AutoCompleteEntry implements
		Comparable<AutoCompleteEntry> {

    public SearchEngineAutoCompleteEntry(Drawable icon, String titleEntry, String urlEntry, int priority) {
        super(icon, titleEntry, urlEntry, priority);
    }
    
    /**
     * This is an overloaded constructor. This utilizes the default priority for the source items
     * 
     * @param icon
     * @param urlEntry
     * @param titleEntry
     */
    public SearchEngineAutoCompleteEntry(Drawable icon, String titleEntry, String urlEntry) {
        super(icon, titleEntry, urlEntry);
    }
    

	/**
	 * get url - always empty for search entries
	 * 
	 * @return
	 */
	public String getDisplayableUrl() {
	    return "";
	}

}
