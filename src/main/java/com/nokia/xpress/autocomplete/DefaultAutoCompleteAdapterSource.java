package com.nokia.xpress.autocomplete;

import android.annotation.SuppressLint;
import android.content.Context;

import com.nokia.xpress.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The class contains entry details which is used to populate the autocomplete box by default
 * 
 * 
 */
public abstract class DefaultAutoCompleteAdapterSource extends AutoCompleteAdapterSource {
	
	protected TopSite[] mTopSites;
	
	/**
	 * Static, so a change to it affects every instance.
	 */
	public static SourceType mSourceType = SourceType.DEFAULT_AUTOCOMPLETE;
    

    public SourceType getSourceType() {
		return mSourceType;
	}
    
	public ArrayList<AutoCompleteEntry> getDefaultList()
	{
		// Returns a copy, so callers can add or remove items without altering mEntries.
		return new ArrayList<AutoCompleteEntry>(mEntries);
	}

    /**
     * constructor
     * 
     * @param context
     */
    @SuppressLint("Recycle") 
    public DefaultAutoCompleteAdapterSource(Context context) {

    	super(context);    	
    	// updateTopSites must fill mTopSites before createStaticEntries reads it. It runs before
    	// subclass field initializers, so implementations cannot rely on them.
    	updateTopSites();    	    	
    	createStaticEntries();
    }
    
    /**
     * Creates the entries from the top sites
     */
        
    private void createStaticEntries()
    {
    	// mTopSites must be non-null here; an empty array gives no entries.
    	for(int i = 0; i < mTopSites.length; i++)
    	{
        	String title = mTopSites[i].getTitle();

        	String url = mTopSites[i].getUrl();
        	
        	int imageId = mTopSites[i].getIconResId();
    		// All top sites get MEDIUM_PRIORITY, so they sort after HIGH and before LOW entries.
    		mEntries.add(new AutoCompleteEntry(getDrawable(imageId), title, url, AutoCompleteEntry.MEDIUM_PRIORITY));
    		
        }
    }
  
    /**
     * @return resource Id of Default Icon
     */

    @Override
    public int getDefaultIconResourceId() {
        return R.drawable.icon_default;
    }

    /**
     * onFilterStringChanged
     * 
     * When the user input the url text in autocomplete we get the filtered predictions and display onFilterStringChanged will get the filtered list corresponding to data
     * sources
     * 
     * @param filterString
     */
    public void onFilterStringChanged(CharSequence filterString) {
        String filter = "";
        if (filterString != null) {
            // Null input is treated like an empty string, and surrounding whitespace is ignored.
            filter = filterString.toString().trim();
        }
        // Quoting makes the filter literal: "a.b" matches only the text "a.b". An empty filter
        // matches every entry.
        Pattern containsPattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
        ArrayList<AutoCompleteEntry> matches = new ArrayList<AutoCompleteEntry>();
        for (AutoCompleteEntry entry : mEntries) {
            // Title and URL must be non-null, because Pattern.matcher throws on null.
            if (containsPattern.matcher(entry.getTitleEntry()).find() || containsPattern.matcher(entry.getUrlEntry()).find()) {
                matches.add(entry);
            }
        }
        // Reported synchronously on the calling thread.
        notifyDataChanged(matches);
    }


    @Override
    public void cancel() {
        // NO-OP for this AdapterSource type
    }
    
    @Override
    public void destroy() {
        // NO-OP for this AdapterSource type
    }    
    
    /**
     * Fills mTopSites with the top sites
     */
    public abstract void updateTopSites();
}
