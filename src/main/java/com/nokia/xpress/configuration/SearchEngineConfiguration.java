/*
 * Keeps one shared search-engine configuration for the app: the engines on offer, the
 * user-preferred engine, the app default, and the time and minimum gap for config server requests.
 * getInstance creates the object once, taking the country from saved preferences or, failing that,
 * from SIM and locale providers; later calls only swap in the caller's Context. The getters return
 * null or 0 until load() has run; load() builds the engine list for the country from raw
 * properties resources, matches the preferred and default ids against that list, and reads two
 * longs from app-private files. The two engine setters also save the engine id to shared
 * preferences, with 0 meaning none.
 */
package com.nokia.xpress.configuration;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.nokia.xpress.R;
import com.nokia.xpress.contentproviders.ConfigurationResourceProvider;
import com.nokia.xpress.location.CountryProvider;
import com.nokia.xpress.location.LocaleBasedCountryProvider;
import com.nokia.xpress.location.SimBasedCountryProvider;
import com.nokia.xpress.location.XpressCountryProvider;
import com.nokia.xpress.preferences.XpressSharedPreferences;
import com.nokia.xpress.searchengine.SearchEngine;
import com.nokia.xpress.searchengine.SearchEngineFactory;
import com.nokia.xpress.services.ServiceHelper;
import com.nokia.xpress.utils.Log;
import com.nokia.xpress.utils.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SearchEngineConfiguration {
	private Context mContext;
	private CountryProvider mCountryProvider;
	private SearchEngine mUserPreferredSearchEngine;
	private SearchEngine mAppDefaultSearchEngine;
	private List<SearchEngine> mSearchEngines;
	/**
	 * Time of the last config server request, read by load() from SE_TIMESTAMP_FILENAME; 0 when
	 * the file is absent.
	 */
	private long mServerRequestTStamp;
	/**
	 * Minimum gap between server requests, compared against elapsed milliseconds in
	 * isEligibleForServerRequest; 0 when its file is absent.
	 */
	private long mServerRequestInterval;
	
	private static final String TAG = "SearchEngineConfiguration";
	private static SearchEngineConfiguration mInstance;
	/**
	 * Comma-separated engine ids used when the regional properties resource has no entry for the
	 * country.
	 */
	private static final String DEFAULT_SEARCH_ENGINES = "1,2,3";
    /**
     * Path segment appended to the provider URL when querying the default engine.
     */
    private static final String DEFAULT_SEARCH_ENGINE_TYPE = "2";
	/**
	 * Names of app-private files, each read with DataInputStream.readLong, so each holds one
	 * 8-byte big-endian long.
	 */
	public static final String SE_TIMESTAMP_FILENAME = "se_config_timestamp";
	public static final String SE_MINIMUM_INTERVAL_SUBSEQUENT_REQUEST = "se_min_interval_subseq_req";
	/**
	 * Checked first by isEligibleForServerRequest; while false, no server request is judged
	 * eligible.
	 */
	public static final boolean HIT_SERVER = false;
	private SearchEngineConfiguration(Context context,CountryProvider provider) {
		this.mContext = context;
		this.mCountryProvider = provider;
	}

	private void setContext(Context context) {
		this.mContext = context;
	}
	
	public CountryProvider getCountryProvider() {
		return mCountryProvider;
	}
	
	public void setCountryProvider(CountryProvider provider) {
		this.mCountryProvider = provider;
	}
	
	/**
	 * Synchronized on the class, so only one caller can create the instance. A country saved in
	 * preferences becomes a fixed provider; otherwise SIM and locale providers are combined and
	 * the country they resolve is saved, so a later creation takes the fixed branch. The Context
	 * is replaced on every call, not only the first.
	 */
	public static synchronized SearchEngineConfiguration getInstance(final Context context) {
		if (mInstance == null) {
			synchronized (SearchEngineConfiguration.class) {
				XpressSharedPreferences prefs = XpressSharedPreferences.getInstance();
				
				final String country = prefs.getCountry();
		        CountryProvider provider;
		
				if (!TextUtils.isEmpty(country)) {
					provider = new CountryProvider() {
						
						@Override
						public String getCountry() {
							return country;
						}
					};
				
				} else {
						CountryProvider simBasedProvider = new SimBasedCountryProvider(
								context);
		
						CountryProvider localeBasedProvider = new LocaleBasedCountryProvider(
								context.getResources().getConfiguration().locale);
		
						provider = new XpressCountryProvider(simBasedProvider,
								localeBasedProvider);
						
					    // Saving the resolved country keeps later lookups on the same value even
					    // if SIM or locale change.
					    prefs.setCountry(provider.getCountry());
					}
				
				mInstance = new SearchEngineConfiguration(context, provider);
			}
		}

		mInstance.setContext(context);

		return mInstance;
	}

	/**
	 * A null engine is stored, and its id saved as 0, the same value the preferences lookup later
	 * receives for no engine.
	 */
	public void setAppDefaultSearchEngine(SearchEngine searchEngine) {
		this.mAppDefaultSearchEngine = searchEngine;
		
		int id = 0;
		if( searchEngine != null){
		    id = searchEngine.getId();
		}
		XpressSharedPreferences.getInstance().setAppDefaultSearchEngineId(id);
	}
	
	public SearchEngine getAppDefaultSearchEngine() {
		return this.mAppDefaultSearchEngine;
	}

	public void setSearchEngines(List<SearchEngine> searchEngines) {
		this.mSearchEngines = searchEngines;
	}

	public List<SearchEngine> getSearchEngines() {
		return mSearchEngines;
	}

	/**
	 * Same as the app default setter: saves the engine's id, or 0 for null, to shared preferences.
	 */
	public void setUserPreferredSearchEngine(
			SearchEngine userPreferredSearchEngine) {
		this.mUserPreferredSearchEngine = userPreferredSearchEngine;
		
		int id = 0;
		if( userPreferredSearchEngine != null){
		    id = userPreferredSearchEngine.getId();
		}
		
		XpressSharedPreferences.getInstance().setPreferredSearchEngineId(id);
	}

	public SearchEngine getUserPreferredSearchEngine() {
		return mUserPreferredSearchEngine;
	}
	
	public long getSEConfigReqTstmp(){
		return mServerRequestTStamp;
	}
	
	public long getSEServerRequestInterval(){
		return mServerRequestInterval;
	}
	
	/**
	 * The list is fetched first because the preferred and default engines are looked up in it. The
	 * setters then write the resolved ids back to preferences, so a stored id missing from the new
	 * list is saved as 0.
	 */
	public void load() {
		List<SearchEngine> options = fetchSearchEngineOptions();
		SearchEngine userSearchEngine = fetchPreferredSearchEngine(options);
		SearchEngine appSearchEngine = fetchDefaultSearchEngine(options);
		
		setSearchEngines(options);
		setUserPreferredSearchEngine(userSearchEngine);
		setAppDefaultSearchEngine(appSearchEngine);
		mServerRequestTStamp = fetchSEConfigReqTstmp();
		mServerRequestInterval = fetchSEServerRequestInterval();
	}

	
	/**
	 * Builds a factory for the current country and returns the engines made from the local
	 * properties resource.
	 */
	List<SearchEngine> fetchSearchEngineOptions() {
		String country = mCountryProvider.getCountry();
		SearchEngineFactory factory = new SearchEngineFactory(mContext, country);
		List<SearchEngine> options = new ArrayList<SearchEngine>();
		if (options.size() == 0) {
		    options = fetchSearchEngineOptionsFromLocalFileSystem(factory);
		}
		return options;
	}
	/**
	 * Example: if the country's entry is "2,3", the result holds engines built by the factory for
	 * ids 2 and 3; with no entry, ids 1, 2 and 3 are used. Each id must be a plain integer with no
	 * spaces, since Integer.parseInt throws NumberFormatException otherwise, and that exception is
	 * not caught here.
	 */
	private List<SearchEngine> fetchSearchEngineOptionsFromLocalFileSystem(
			SearchEngineFactory factory) {
		Log.debug(TAG,"Fetching search engine options using local files");
		String country = mCountryProvider.getCountry();
		String onlineSearchEngines = Util.getPropFromProperties(mContext,
				R.raw.search_engines_regionwise, country);
		if (TextUtils.isEmpty(onlineSearchEngines)) {
			onlineSearchEngines = new String(DEFAULT_SEARCH_ENGINES);
		}
		

		String[] searchEngineIDsArray = onlineSearchEngines.split(",");
		List<SearchEngine> options = new ArrayList<SearchEngine>();

		for (String searchEngineId : searchEngineIDsArray) {
			options.add(factory.createSearchEngineById(Integer
					.parseInt(searchEngineId)));
		}

		return options;
	}

	private List<SearchEngine> fetchSearchEngineOptionsFromSQLite(
			SearchEngineFactory factory) {
		final String SEARCH_ENGINE_AVAILABLE = "id > ?";
		final String SEARCH_ENGINE_AVAILABLE_COND_IDS[] = { "0" };
		final int ID_COLUMN_INDEX = 0;
		final int NAME_COLUMN_INDEX = 1;
		final int AUTO_COMPLETE_URL_COLUMN_INDEX = 4;
		final int SEARCH_URL_COLUMN_INDEX = 3;
		final int BROWSER_MENU_ICON_FILE_NAME_COLUMN_INDEX = 5;
		final int WIDGET_SEARCH_ICON_FILE_NAME_COLUMN_INDEX = 6;

		List<SearchEngine> options = new ArrayList<SearchEngine>();

		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(ConfigurationResourceProvider.CONTENT_URI,
				null, SEARCH_ENGINE_AVAILABLE, SEARCH_ENGINE_AVAILABLE_COND_IDS,
				null);
		if (c != null) {

			if (c.moveToFirst()) {
				do {
					int id = c.getInt(ID_COLUMN_INDEX);
					String name = c.getString(NAME_COLUMN_INDEX);
					String autoCompleteUrl = c
							.getString(AUTO_COMPLETE_URL_COLUMN_INDEX);
					String searchUrl = c.getString(SEARCH_URL_COLUMN_INDEX);
					String browserMenuIconFileName = c.getString(BROWSER_MENU_ICON_FILE_NAME_COLUMN_INDEX);
					String widgetSearchIconFileName = c.getString(WIDGET_SEARCH_ICON_FILE_NAME_COLUMN_INDEX);
					Drawable searchIconDrawable=null;
					if(widgetSearchIconFileName!=null){
					    searchIconDrawable = fetchIconFromFile( widgetSearchIconFileName);
					}else{
					    searchIconDrawable = factory
					            .getSearchIconForSearchEngineId(id);
					}
					Drawable menuIconDrawable=null;
					if(browserMenuIconFileName!=null){
					    menuIconDrawable = fetchIconFromFile(browserMenuIconFileName);
					}else{
					    menuIconDrawable = factory
					            .getMenuIconForSearchEngineId(id);
					}
										
					if(searchIconDrawable==null || menuIconDrawable==null){
					    options.clear();
					    Log.debug(TAG,"Not using the search engines from SQLite database");
					    break;
					}else{
					    options.add(new SearchEngine(name, searchUrl,
                                autoCompleteUrl, menuIconDrawable,
                                searchIconDrawable, id));
					    Log.debug(TAG,"Fetched searchengine with id " + id +" from the SQLite database");
					}
					
				} while (c.moveToNext());
			}

			c.close();
		}

		return options;
	}
	/**
	 * Returns null when the named file does not exist in app-private storage.
	 * BitmapFactory.decodeStream returns null for data it cannot decode, and that null bitmap is
	 * still wrapped in a BitmapDrawable. The stream is closed in the finally block whether or not
	 * decoding succeeds.
	 */
	public Drawable fetchIconFromFile(String fileName) {
		InputStream inputStream = null;
		Drawable icon=null;
		try {
			File file = mContext.getFileStreamPath(fileName);
			if(file.exists()){
			inputStream = mContext.openFileInput(fileName);
			Bitmap bmp;
			bmp = BitmapFactory.decodeStream(inputStream);
		
			icon = new BitmapDrawable(mContext.getResources(), bmp);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
		    if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		    
		}
		
		return icon;
	}
	/**
	 * Takes the default id from the local properties resource and looks it up in engineOptions, so
	 * the engine is found only if that id is among the options.
	 */
	public SearchEngine fetchDefaultSearchEngine(List<SearchEngine> engineOptions) {
		int defaultSearchEngineId = 0;
		
		if( defaultSearchEngineId == 0) {
			defaultSearchEngineId = fetchDefaultSearchEngineFromLocal();
		}
		
		SearchEngine defaultSearchEngine = Util.findSearchEngineById(engineOptions, defaultSearchEngineId);
		return defaultSearchEngine;
	}
	
	/**
	 * A missing entry, or one that is not a number, leaves id at 0, because Integer.parseInt
	 * throws NumberFormatException on null or non-numeric text and the catch ignores it.
	 */
	public int fetchDefaultSearchEngineFromLocal() {
		int id = 0;
		String country = mCountryProvider.getCountry();
		String defaultSEIDFromSystem = Util.getPropFromProperties(mContext, 
		                                                      R.raw.default_search_engines,country);

		try {
			id = Integer.parseInt(defaultSEIDFromSystem);
		} catch (Exception ex) {
			
		}
		return id;
	}
	
	/**
	 * Queries the configuration provider at CONTENT_URL plus "/2" and reads column 0 only when the
	 * cursor holds exactly one row; zero rows, several rows or a null cursor all give 0.
	 */
	public int fetchDefaultSearchEngineFromSQLite() {
		int defaultSearchEngineId = 0;
		
		ContentResolver cr= mContext.getContentResolver();
		
		Uri uri = Uri.parse(ConfigurationResourceProvider.CONTENT_URL + "/" +
							DEFAULT_SEARCH_ENGINE_TYPE);
		
		Cursor c = cr.query(uri,null,null,null,null);
		if( c != null) {
			if( c.moveToFirst() == true && c.getCount() == 1) {
				defaultSearchEngineId = c.getInt(0);
			}
			c.close();
		}
		
		return defaultSearchEngineId;
	}
	
	/**
	 * Reads the saved preferred id, 0 when the setter was given null, and finds the matching
	 * engine among the given options.
	 */
	SearchEngine fetchPreferredSearchEngine(List<SearchEngine> engineOptions) {
		
		XpressSharedPreferences prefs = XpressSharedPreferences
				.getInstance();
		int searchEngineId = prefs.getPreferredSearchEngineId();

		return Util.findSearchEngineById(engineOptions, searchEngineId);
	}
	
	/**
	 * A file shorter than 8 bytes makes readLong throw EOFException, an IOException, so the method
	 * logs it and returns 0, the same as a missing file.
	 */
	public long fetchSEConfigReqTstmp(){
		//If no time stamp is found, default value of zero is returned
		long time_stamp = 0;
		InputStream inputStream = null;
		try {
			final File file = mContext.getFileStreamPath(SE_TIMESTAMP_FILENAME);
			if(file.exists())
			{
				inputStream = mContext.openFileInput(SE_TIMESTAMP_FILENAME);
				final DataInputStream dis = new DataInputStream(inputStream);
				time_stamp = dis.readLong();
				dis.close();
			}
		} catch (FileNotFoundException e) {
			Log.debug(TAG, "Time stamp file doesn't exist");
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
		    if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		}
		return time_stamp;
	}
	
	
	/**
	 * The check runs on the calling thread, but the configuration service is started from a new
	 * background thread.
	 */
	public void updateSearchEngineByConfigServer(boolean isPause) {		
		boolean eligibleForServerRequest =  isEligibleForServerRequest(isPause);
		
		if (eligibleForServerRequest) {
			new Thread() {
				@Override
				public void run() {
					ServiceHelper.getInstance(mContext).startService(ServiceHelper.ACTION_CONFIGURATION_SERVICE);
				};
			}.start();
		}
	}

	/**
	 * Eligible only when HIT_SERVER is set, the time since the last request is strictly greater
	 * than the interval, and isPause is true. Example: last request at 1000, interval 5000, now
	 * 7000 gives an elapsed time of 6000 > 5000, so the result is true if isPause and false
	 * otherwise; at exactly 6000 it would be false.
	 */
	public boolean isEligibleForServerRequest(boolean isPause){
		if(HIT_SERVER == false)
			return false;
		
		long time_elapsed = System.currentTimeMillis() - mServerRequestTStamp;
		if ( time_elapsed > mServerRequestInterval){
			if (isPause)
				return true;
			else 
				return false;
		}else 
			return false;
	}
	
	/**
	 * Searches the list stored by the last load() or setSearchEngines call.
	 */
	public SearchEngine getSearchEngineById(int id){
		final List<SearchEngine> options = getSearchEngines();
		SearchEngine searchEngine = Util.findSearchEngineById(options, id);
		return searchEngine;
	}
	
	/**
	 * Reads the interval the same way the timestamp is read: 0 when the file is missing or shorter
	 * than 8 bytes. Only the underlying input stream is closed, in the finally block.
	 */
	public long fetchSEServerRequestInterval(){
		//If no interval time is found, default value of zero is returned
		long min_subseq_interval = 0;
		InputStream inputStream = null;
		try {
			final File file = mContext.getFileStreamPath(SE_MINIMUM_INTERVAL_SUBSEQUENT_REQUEST);
			if(file.exists())
			{
				inputStream = mContext.openFileInput(SE_MINIMUM_INTERVAL_SUBSEQUENT_REQUEST);
				final DataInputStream dis = new DataInputStream(inputStream);
				min_subseq_interval = dis.readLong();
			}
		} catch (FileNotFoundException e) {
			Log.debug(TAG, "Interval time file doesn't exist");
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
		    if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		}
		return min_subseq_interval;
	}
}
