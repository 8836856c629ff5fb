// Stands in for Chromium's ChromeBrowserProvider (plain stand-in: no network, no page rendering).
package org.chromium.chrome.browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The engine's history store: one row per URL (_id, date, url, title) in an in-memory database.
 * There are no favicons: call() keeps the base class's null.
 */
public class ChromeBrowserProvider extends ContentProvider {
    private static final String TABLE_HISTORY = "history";
    // Chromium's history joins its urls table, whose url column it names urls_url
    private static final String URLS_URL = "urls_url";
    private static final String URL = "url";
    private static final String TITLE = "title";

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + TABLE_HISTORY
                + " (_id INTEGER PRIMARY KEY, date INTEGER, url TEXT UNIQUE, title TEXT)");
        return true;
    }

    /**
     * Records a visit (title, url, date); a visited URL's row is replaced.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.insertWithOnConflict(TABLE_HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    /**
     * @return the rows whose URL or title contains selectionArgs[0], in sortOrder
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String pattern = "%" + selectionArgs[0] + "%";
        return mDatabase.query(TABLE_HISTORY, projection, URL + " LIKE ? OR " + TITLE + " LIKE ?",
                new String[] { pattern, pattern }, null, null, sortOrder);
    }

    /**
     * Deletes the rows the selection matches.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete(TABLE_HISTORY, selection.replace(URLS_URL, URL), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
