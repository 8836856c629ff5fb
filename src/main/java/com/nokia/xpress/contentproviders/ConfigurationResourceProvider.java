/*
 * Exposes one SQLite table of search engine settings to other components through Android's
 * ContentProvider interface. A UriMatcher sorts each URI into the whole collection or a numbered
 * element, and query, delete and getType branch on that code. The nested helper creates the table
 * when the database is first opened. onCreate stores the resulting writable database in a field
 * that every other method reads. Insert and delete notify the content resolver, and query
 * registers its cursor on the URI, so observers see those changes.
 */
package com.nokia.xpress.contentproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.nokia.xpress.searchengine.SearchEngine;
import com.nokia.xpress.utils.Log;

import java.util.List;

public class ConfigurationResourceProvider extends ContentProvider {

	private static final String TAG = "ResourceConfiguration";

	// Column keys
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SEARCH_ENGINE_TYPE = "type";
	public static final String KEY_AUTOCOMPLETE_URL = "autocomplete_url";
	public static final String KEY_SEARCH_URL = "search_url";
	public static final String KEY_MENU_ICON = "menu_icon";
	public static final String KEY_SEARCH_ICON = "search_icon";
	
	// Column numbers for each field
	public static final int ID_COLUMN = 1;
	public static final int NAME_COLUMN = 2;
	public static final int TYPE_COLUMN = 3;
	public static final int SEARCH_URL_COLUMN = 4;
	public static final int AUTOURL_COLUMN = 5;
	public static final int MENUICON_COLUMN = 6;
	public static final int SEARCHICON_COLUMN = 7;

	/**
	 * Authority and path match the strings registered with the UriMatcher below, so URIs built
	 * from CONTENT_URI resolve to ALLROWS.
	 */
	public static final String CONTENT_URL = "content://com.nokia.xpress.provider.configuration.resources.searchengine/elements";

	public static final Uri CONTENT_URI = Uri
			.parse(CONTENT_URL);

	private static final int ALLROWS = 1;
	private static final int SINGLE_ROW = 2;
	private static final UriMatcher uriMatcher;

	static {
		// NO_MATCH makes any unregistered URI return -1 from match; '#' accepts only a numeric
		// segment, so elements/7 is SINGLE_ROW and elements/abc matches nothing.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher
				.addURI(
						"com.nokia.xpress.provider.configuration.resources.searchengine",
						"elements", ALLROWS);
		uriMatcher
				.addURI(
						"com.nokia.xpress.provider.configuration.resources.searchengine",
						"elements/#", SINGLE_ROW);
	}

	private static final String DATABASE_NAME = "configuration.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_SE_CONFIG = "search_configuration";

	private SQLiteDatabase mConfigDB;
	private SearchEngine mDefaultSearchEngine;
	private long mLastSEReqTimeStamp;
	private List<SearchEngine> mSearchEngines;

	/**
	 * Creates the table when the database file is first opened; on a version change it drops and
	 * recreates the table, so every stored row is lost.
	 */
	public static class ConfigurationDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Every column is nullable and none is declared as a key, so the table can hold rows with
		 * repeated id or type values.
		 */
		private static final String DATABASE_CREATE = "create table "
				+ TABLE_SE_CONFIG + " (" + KEY_ID + " INTEGER, " + KEY_NAME
				+ " TEXT, " + KEY_SEARCH_ENGINE_TYPE + " INTEGER, " + KEY_SEARCH_URL
				+ " TEXT, " + KEY_AUTOCOMPLETE_URL + " TEXT, " + KEY_MENU_ICON + " TEXT, " + KEY_SEARCH_ICON + " TEXT);";

		public ConfigurationDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.debug(
					TAG,
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SE_CONFIG);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		ConfigurationDatabaseHelper dbHelper = new ConfigurationDatabaseHelper(
				context);
		// Opening runs the helper's onCreate or onUpgrade as needed before returning the database
		// that every later call uses.
		mConfigDB = dbHelper.getWritableDatabase();
		return (mConfigDB == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(TABLE_SE_CONFIG);

		// For elements/<n> the numeric segment is compared with the type column; any other URI,
		// including one that matches no pattern, queries the whole table.
		if (uriMatcher.match(uri) == SINGLE_ROW) {
			String row = uri.getPathSegments().get(1);
			sqlBuilder.appendWhere(KEY_SEARCH_ENGINE_TYPE + "=" + row);
		}

		// Rows come back ordered by id when the caller gives no order.
		if (sortOrder == null || TextUtils.isEmpty(sortOrder)) {
			sortOrder = KEY_ID;
		}

		Cursor c = sqlBuilder.query(mConfigDB, projection, selection,
				selectionArgs, null, null, sortOrder);

		// Registers the cursor for change notices on this URI, which insert and delete raise
		// through notifyChange.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Naming autocomplete_url as the null-column hack lets an empty ContentValues still insert
		// a row with NULL in that column; SQLiteDatabase.insert returns -1 on failure, which falls
		// through to the SQLException.
		long rowID = mConfigDB.insert(TABLE_SE_CONFIG, KEY_AUTOCOMPLETE_URL,
				values);
		if (rowID > 0) {
			// The returned URI carries the SQLite rowid; for example, rowid 4 gives
			// .../elements/4.
			Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}

		throw new SQLException("Failed to insert the row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int delCount = 0;
		switch (uriMatcher.match(uri)) {
		case ALLROWS:
			delCount = mConfigDB.delete(TABLE_SE_CONFIG, selection,
					selectionArgs);
			break;
		case SINGLE_ROW:
			String row = uri.getPathSegments().get(1);
			// The caller's selection is wrapped in parentheses so an OR inside it stays under the
			// type condition: elements/2 with "name='x' OR name='y'" deletes where type=2 AND
			// (name='x' OR name='y').
			delCount = mConfigDB.delete(TABLE_SE_CONFIG, KEY_SEARCH_ENGINE_TYPE + "=" + row
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return delCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String ret = null;
		// Returns the directory MIME type for the collection and the item type for a numbered
		// element, one for each UriMatcher code.
		switch (uriMatcher.match(uri)) {
		case ALLROWS:
			ret = "vnd.android.cursor.dir/com.nokia.xpress.provider.configuration.resources.searchengine.elements";
			break;
		case SINGLE_ROW:
			ret = "vnd.android.cursor.item/com.nokia.xpress.provider.configuration.resources.searchengine.elements";
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri: " + uri);
		}
		return ret;
	}

	/**
	 * Package-private accessor for the database opened in onCreate; it is null until onCreate has
	 * run.
	 */
	SQLiteDatabase getSQLiteDatabaseForTest() {
		return mConfigDB;
	}
}
