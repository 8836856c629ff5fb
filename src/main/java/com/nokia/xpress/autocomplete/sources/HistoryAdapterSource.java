/*
 * Supplies auto-complete suggestions from a browser history content provider and can also insert,
 * delete or clear history rows there. Filter changes store the trimmed text in mText and trigger
 * the Regulator, whose run calls asyncGetHistory with the text current at that moment. That method
 * cancels any outstanding task and starts an AsyncTask that queries the provider, builds at most
 * five entries with favicons and, unless cancelled, passes them to notifyDataChanged. mText and
 * mRequestTask are the state shared between the filter callback, the regulator and the task code.
 */
package com.nokia.xpress.autocomplete.sources;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nokia.xpress.R;
import com.nokia.xpress.autocomplete.AutoCompleteAdapterSource;
import com.nokia.xpress.autocomplete.AutoCompleteEntry;
import com.nokia.xpress.utils.Log;
import com.nokia.xpress.utils.Regulator;

import java.util.ArrayList;

public class HistoryAdapterSource extends AutoCompleteAdapterSource {

	/**
	 * Maximum number of results from SQLite queries which are presented in the
	 * UI.
	 */
	public final static int REGULATED_MAXIMUM_RESULTS = 5;

	/**
	 * Chrome Provider - content://org.chromium.chrome.browser.ChromeBrowserProvider/history
	 */
	private final static String HISTORY_AUTO_COMPLETE_URL = "content://org.chromium.chrome.browser.ChromeBrowserProvider/history";
	
	/**
	 * Position of the url column in rows from a query with a null projection, so it relies on the
	 * provider's column order.
	 */
	private static final int COLUMN_URL_INDEX = 2;
	
	private static final String SORT_BY_DATE_DESCENDING_SORT = "date DESC";
	
	/**
	 * Position of the title column, with the same dependence on the provider's column order as the
	 * url index.
	 */
	private static final int COLUMN_TITLE_INDEX = 3;
	
	// Sort webview history entries in descending order of date
		private static final String SORT_ORDER = SORT_BY_DATE_DESCENDING_SORT;

	/**
	 * Minimum time between querying History in ms
	 */
	private final static int REGULATED_MINIMUM_TIME_BETWEEN_CALLS = 500;

	/**
	 * This class will regulate when and how often results from History will be
	 * provided. If user types a key on keypad then there will not be call for next
	 * REGULATED_MINIMUM_TIME_BETWEEN_CALLS.
	 */
	private Regulator mHistoryRegulator = new Regulator(
			REGULATED_MINIMUM_TIME_BETWEEN_CALLS) {

		@Override
		protected void run() {
			// Reads mText when the regulator fires, so the latest filter text is queried rather
			// than the text at the time execute was called.
			asyncGetHistory(mText);
		}

	};

	/**
	 * The single outstanding history query; replaced and cancelled only inside the synchronized
	 * asyncGetHistory and cancel.
	 */
	private AsyncTask<String, Void, ArrayList<AutoCompleteEntry>> mRequestTask;

	/**
	 * Filter string send to History provider.
	 */
	private String mText = "";

	public final static SourceType mSourceType = SourceType.HISTORY_SOURCE;

	private final Context mContext;

	private final ContentResolver mContentResolver;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public HistoryAdapterSource(Context context) {
		super(context);
		mContext = context;
		mContentResolver = context.getContentResolver();
	}

	@Override
	public int getDefaultIconResourceId() {
		return R.drawable.icon_default;
	}

	@Override
	public SourceType getSourceType() {
		return mSourceType;
	}

	@Override
	public void onFilterStringChanged(CharSequence text) {

		// String.equals is true only for a String argument, so any other CharSequence always
		// reschedules; null text is stored as the empty string.
		if (!mText.equals(text)) {
			mText = (text == null) ? "" : text.toString().trim();

			// Call function will be executed after regulated
			// mTimeBetweenCalls
			mHistoryRegulator.execute();
		}
	}

	void insertAutoCompleteEntry(String id, String title, String url) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("title", title);
		values.put("url", url);
		
		// The id is written as _id, the key that deleteAutoCompleteEntry later matches on.
		mContentResolver.insert(Uri.parse(HISTORY_AUTO_COMPLETE_URL), values);
	}
	
	void deleteAutoCompleteEntry(String id) { 
		mContentResolver.delete(Uri.parse(HISTORY_AUTO_COMPLETE_URL), "_id ==?", new String[] { id });
	}
	
	/**
	 * Runs on a new thread; for {"a.com", "b.org"} the selection is "urls_url LIKE ? OR urls_url
	 * LIKE ?" with arguments "%a.com%" and "%b.org%". An empty array leaves the selection null.
	 */
	public void deleteHistoryEntry(final String[] urlSelection){
		
		try {
			new Thread(new Runnable() {
				public void run() {

					String selection = null;
					String[] selectionArgs = new String[urlSelection.length];
					for (int i = 0; i < urlSelection.length; i++) {
						String selectionString = "urls_url" + " LIKE ?";
						selectionArgs[i] = "%" + urlSelection[i] + "%";
						if (i == 0) {
							selection = selectionString;
						} else {
							selection += " OR " + selectionString;
						}
					}
					Uri historyContentUri = Uri.parse("content://org.chromium.chrome.browser.ChromeBrowserProvider/historyClear");
					clearPrivateData(historyContentUri, selection, selectionArgs);

				}
			}).start();
			
		} catch (Error e) {
			// Only errors raised while creating or starting the thread reach here, not those
			// thrown inside run.
			e.printStackTrace();
		}
	}
	
	private int clearPrivateData(Uri url, String selection,
			String[] selectionArgs) {

		// Stays -1 when no resolver is available; otherwise it holds the provider's delete count.
		int count = -1;

		ContentResolver contentResolver = mContext.getContentResolver();

		if (contentResolver != null) {

			count = contentResolver.delete(url, selection, selectionArgs);

		}

		return count;
	}
	

	/**
	 * Asynchronously get the matching History Entries to URL by text entered
	 * by the user.
	 * 
	 * @param text
	 *            String for which corresponding text suggestions must be
	 *            fetched.
	 */
	synchronized void asyncGetHistory(final String text) {

		// Cancelling the earlier task keeps a slower, older query from overwriting results for
		// newer text.
		if (mRequestTask != null) {

			mRequestTask.cancel(true);
			mRequestTask = null;
		}

		mRequestTask = new AsyncTask<String, Void, ArrayList<AutoCompleteEntry>>() {

			@Override
			protected ArrayList<AutoCompleteEntry> doInBackground(String... params) {

				ArrayList<AutoCompleteEntry> historyEntries = new ArrayList<AutoCompleteEntry>();

				Cursor cur = null;
				
				if (params != null && params.length > 0) {

					String trimKeyWord = params[0].trim();

					// Empty or blank text skips the query, so an empty list is still delivered to
					// onPostExecute.
					if (trimKeyWord.length() > 0) {
						try {
							// The keyword is the only selection argument and results come newest
							// first; how "url" matches it is up to the provider.
							cur = mContentResolver.query(Uri.parse(HISTORY_AUTO_COMPLETE_URL),
									null, "url", new String[]{ trimKeyWord },
									SORT_ORDER);
						
							if ( cur != null ) {
								
								int size = cur.getCount();
								
								// Caps the entries at REGULATED_MAXIMUM_RESULTS: with 12 matching
								// rows only the 5 most recent are used.
								for (int i = 0; i < size	&& i < REGULATED_MAXIMUM_RESULTS; i++) {

									try {
										cur.moveToPosition(i);
										
										String title = cur.getString(COLUMN_TITLE_INDEX);
										String url = cur.getString(COLUMN_URL_INDEX);
									 
										// Asks the provider for the row's favicon; a null bundle
										// falls back to the default icon.
										Bundle b = mContentResolver.call(Uri
												.parse(HISTORY_AUTO_COMPLETE_URL),
												"GET_FAVICON", url, null);
										
										Drawable icon;
										if( b == null ) {
											icon = getDefaultIcon();
										} else {
											byte[] favIcon = b.getByteArray("favicon");
											icon = getDrawable(favIcon);
										
										}
										AutoCompleteEntry autoCompleteEntry = new AutoCompleteEntry(icon, title, url, AutoCompleteEntry.HIGH_PRIORITY);
										historyEntries.add(autoCompleteEntry);
									} catch (Exception ex) {
										// A failing row is logged and skipped while the remaining
										// rows are still processed.
										Log.exception(ex);
									}
								}
							}

						} finally {
							// Closing in finally releases the cursor even when the query or the
							// loop throws.
							if (cur != null) {
								cur.close();
							}
						}
						
					}
				}
				return historyEntries;

			}

			@Override
			protected void onPostExecute(ArrayList<AutoCompleteEntry> result) {
				// A cancelled task's result is dropped so a newer query decides what is shown.
				if(isCancelled()){
					//don't update suggestion dropdown
					
				} else {
				
					/**
					 * This will notify the change in Data set so that UI will
					 * be refreshed.
					 */
					
					notifyDataChanged(result);
				}
			}

		};
		mRequestTask.execute(new String[] { text });

	}

	@Override
	public synchronized void cancel() {

		if (mRequestTask != null) {
			mRequestTask.cancel(true);
			mRequestTask = null;
		}
	}

	@Override
	public void destroy() {

		// Only the regulator is released here; a running request task is stopped through cancel.
		if (mHistoryRegulator != null) {
			mHistoryRegulator.destroy();
			mHistoryRegulator = null;
		}
	}
}
