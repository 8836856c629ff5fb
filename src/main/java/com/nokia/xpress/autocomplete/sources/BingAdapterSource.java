package com.nokia.xpress.autocomplete.sources;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nokia.xpress.R;
import com.nokia.xpress.autocomplete.AutoCompleteAdapterSource;
import com.nokia.xpress.autocomplete.AutoCompleteEntry;
import com.nokia.xpress.autocomplete.SearchEngineAutoCompleteEntry;
import com.nokia.xpress.configuration.SearchEngineConfiguration;
import com.nokia.xpress.net.JSONConnector;
import com.nokia.xpress.utils.Log;
import com.nokia.xpress.utils.Regulator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;

/**
 * BingAdapterSource implements provider of the suggestions
 * provided by Bing.
 */
public class BingAdapterSource extends AutoCompleteAdapterSource {
	
	/**
	 * Source type returned by getSourceType().
	 */
	private static final SourceType mSourceType = SourceType.SEARCH_SOURCE;
	
	/**
	 * Maximum number of results received from Bing which are presented
	 * in the UI. 
	 */
	public final static int REGULATED_MAXIMUM_RESULTS = 5;
	
	/**
	 * Base url of the Bing auto-complete service.
	 */
	private static final String BING_AUTO_COMPLETE_SERVICE_URL = "http://api.bing.com/osjson.aspx?query=";
	
	/**
	 * Minimum time between querying Bing in ms 
	 */
	private final static int REGULATED_MINIMUM_TIME_BETWEEN_CALLS = 500;
	
	
	/**
	 * Search url will be generated based on this base url. 
	 */
	private String mUrl;
	
	
	/**
	 * This class will regulate when and how often calls to
	 * Bing will be made, to prevent making too many calls to 
	 * the server while user is typing.
	 */
	private Regulator mBingRegulator = new Regulator(REGULATED_MINIMUM_TIME_BETWEEN_CALLS) {

		@Override
		protected void run() {
		    // Reads mText when the regulator fires, not when it was scheduled, so only the latest
		    // filter string is sent to Bing.
		    asyncGetSuggestions(mText);
		}
		
	};
	
	private AsyncTask<String, Void, String[]> mRequestTask;
	
	/**
	 * Filter string sent to Bing.
	 */
	private String mText = "";

	/**
	 * Constructor
	 * @param context
	 */
	public BingAdapterSource(Context context) {
		super(context);
		
		SearchEngineConfiguration configuration = SearchEngineConfiguration.getInstance(context);
		
		// The country code is compared ignoring case; every country other than "IN" gets the
		// second url.
		if( configuration.getCountryProvider().getCountry().equalsIgnoreCase("IN")){
			mUrl = "http://m.bing.com/search/search.aspx?a=results&form=NKPBDE&mid=3206&pc=NOKMSB&q=";
		}else{
			mUrl = "http://m.bing.com/search/search.aspx?a=results&form=NKPBND&mid=3207&pc=NOKMSB&q=";
		}
		
	}

	@Override
	public int getDefaultIconResourceId() {
		return R.drawable.icon_search;
	}

	@Override
	public SourceType getSourceType() {
		return mSourceType;
	}
	
	String getSearchUrl() {
		return mUrl;
	}

	@Override
	public void onFilterStringChanged(CharSequence text) {
		updateSuggestions(text);
	}

	void onBingTextSuggestionReceived(String results[]) {
		
		if( results == null ) 
			throw new IllegalArgumentException("Bing auto-complete received null results");
		 // Entries are replaced, not appended, so an empty result clears the previous suggestions.
		 mEntries.clear();
		// Caps the list at REGULATED_MAXIMUM_RESULTS; with 8 suggestions 5 are shown, with 3 all 3
		// are.
		for( int i=0; i<REGULATED_MAXIMUM_RESULTS && i<results.length; i++) {
			try {
				/**
				 * Each suggestion becomes a search entry whose url is the
				 * search url with the encoded suggestion appended.
				 */
				String title = results[i];
				
				StringBuilder buffer = new StringBuilder(mUrl);
				// The suggestion is form-encoded before appending, e.g. "new york" is added as
				// "new+york".
				buffer.append(URLEncoder.encode(results[i], "UTF-8"));

				mEntries.add(new SearchEngineAutoCompleteEntry(getDefaultIcon(), title, buffer.toString(), AutoCompleteEntry.LOW_PRIORITY));
				
			} catch (UnsupportedEncodingException e) {
				Log.exception(e);
			}
			
		}
		
		// Notify that data set has been changed.
		notifyDataChanged(mEntries);		
	}
	
	/**
	 * Asynchronously get text suggestions from Bing. 
	 * Request will be cancelled if there was a request running already.
	 * 
	 * @param text
	 *            String for which corresponding text suggestions must be
	 *            fetched.
	 */
	synchronized void asyncGetSuggestions(String text) {

		if ( mRequestTask != null ) {
			
			// Only one request is tracked at a time; the earlier one is cancelled so its results
			// never replace those of the newer text.
			mRequestTask.cancel(true);
			mRequestTask = null;
		}

		mRequestTask = new AsyncTask<String, Void, String[]>() {

			@Override
			protected String[] doInBackground(String... params) {

				// Starts empty, so a blank keyword, failed request or bad response still returns a
				// non-null array, which onBingTextSuggestionReceived requires.
				String[] suggestionList = new String[0];
				if (params != null && params.length > 0) {

					try {
						String trimKeyWord = params[0].trim();

						if (trimKeyWord.length() > 0) {

							String keyWordUrl = URLEncoder.encode(trimKeyWord, "UTF-8");
							
							/**
							 * The device language is added to the request when available.
							 */
							String languageConfiguration = Locale.getDefault().getLanguage();
							String urlConstructed;
							if(!TextUtils.isEmpty(languageConfiguration)) {
								// For keyword "weather" and language "en" this gives
								// BING_AUTO_COMPLETE_SERVICE_URL + "weather&language=en".
								urlConstructed = BING_AUTO_COMPLETE_SERVICE_URL + keyWordUrl + "&language=" + languageConfiguration;
							}
							else {
								urlConstructed = BING_AUTO_COMPLETE_SERVICE_URL + keyWordUrl;
							}
							
							// The second element of the response holds the suggestion texts
							JSONArray suggestionArray = (JSONArray) JSONConnector.getJSONArray(urlConstructed).get(1);

							if (suggestionArray != null && suggestionArray.length() > 0) {

								int length = suggestionArray.length();

								suggestionList = new String[length];

								for( int i=0; i < length; i++ ) {
									suggestionList[i] = (String) suggestionArray.get(i);				
									
								}
							}
						}
					} catch (Exception ex) {
						Log.exception(ex);
					}
				}

				return suggestionList;

			}

			@Override
			protected void onPostExecute(String[] result) {
				
				// A cancelled task leaves the current entries unchanged.
				if (isCancelled()) {

					// don't update suggestion dropdown.
				}	
				else {
					onBingTextSuggestionReceived(result);
				}			
				
			}
			
		};
		
        mRequestTask.execute(new String[] { text });
		
	}
	
	public void updateSuggestions(CharSequence text) {

		// Unchanged text does not restart the regulator.
		if (mText.equals(text) == false) {
			
			mText = (text == null) ? "" : text.toString().trim();
			
			// Call function will be executed after regulated mTimeBetweenCalls
			mBingRegulator.execute();		
		}			
	}
	
	@Override
	public synchronized void cancel() {

		// The null check makes repeated cancel calls harmless.
		if (mRequestTask != null) {
			mRequestTask.cancel(true);
			mRequestTask = null;
		}
	}

	@Override
	public void destroy() {
		
		if (mBingRegulator != null) {
			// Clearing the reference makes a second destroy call a no-op.
			mBingRegulator.destroy();
			mBingRegulator = null;
		}
	}
	

    
}
