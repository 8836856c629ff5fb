/*
 * Holds the application's own settings in one process-wide instance and moves them to and from
 * storage as a JSON object. restore() and save() pass the instance, as a Saveable, to Storage with
 * the application context. save(JSONObject) and restore(JSONObject) map the fields to the keys
 * below. getUniqueTabId hands out increasing ids from a counter that is saved with the settings
 * and never lowered by a restore.
 */
package com.nokia.xpress.preferences;

import com.nokia.xpress.XpressApplication;
import com.nokia.xpress.utils.JSONHelper;
import com.nokia.xpress.utils.Saveable;
import com.nokia.xpress.utils.Storage;

import org.json.JSONObject;

/**
 * The application's own settings, kept in storage.
 */
public class XpressSharedPreferences implements Saveable {

    /**
     * These key names are the stored format: renaming one loses the values saved under the old
     * name.
     */
    private static final String JSON_VERSION_NAME_KEY = "version_name";
    private static final String JSON_COUNTRY_KEY = "country";
    private static final String JSON_PREFERRED_SEARCH_ENGINE_KEY = "preferred_search_engine";
    private static final String JSON_APP_DEFAULT_SEARCH_ENGINE_KEY = "app_default_search_engine";
    private static final String JSON_SHOW_SEARCH_ENGINE_TOAST_KEY = "show_search_engine_toast";
    private static final String JSON_LAST_TAB_ID_KEY = "last_tab_id";

    /**
     * Created lazily by the synchronized getInstance, so callers on different threads share one
     * instance.
     */
    private static XpressSharedPreferences mInstance = null;

    private String mVersionName = "0";
    private String mCountry = null;
    private int mPreferredSearchEngineId = 0; // 0: none
    private int mAppDefaultSearchEngineId = 0; // 0: none
    private boolean mShowSearchEngineToast = true;
    /**
     * The last tab id handed out; getUniqueTabId increments it before returning it, so a fresh
     * counter gives 1 first.
     */
    private int mLastTabId = 0;

    private XpressSharedPreferences() {
    }

    public static synchronized XpressSharedPreferences getInstance() {
        if (mInstance == null) {
            mInstance = new XpressSharedPreferences();
        }
        return mInstance;
    }

    /**
     * Reads the settings from storage.
     */
    public void restore() {
        Storage.restore(XpressApplication.getInstance(), this);
    }

    /**
     * Writes the settings to storage.
     */
    public void save() {
        Storage.save(XpressApplication.getInstance(), this);
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public int getPreferredSearchEngineId() {
        return mPreferredSearchEngineId;
    }

    public void setPreferredSearchEngineId(int id) {
        mPreferredSearchEngineId = id;
    }

    public int getAppDefaultSearchEngineId() {
        return mAppDefaultSearchEngineId;
    }

    public void setAppDefaultSearchEngineId(int id) {
        mAppDefaultSearchEngineId = id;
    }

    public boolean shouldShowSearchEngineToast() {
        return mShowSearchEngineToast;
    }

    public void setShowSearchEngineToast(boolean show) {
        mShowSearchEngineToast = show;
    }

    /**
     * @return a tab id not given before, never 0 or -1
     */
    public synchronized int getUniqueTabId() {
        return ++mLastTabId;
    }

    @Override
    public String getName() {
        return "XpressSharedPreferences";
    }

    @Override
    public synchronized void save(JSONObject store) throws Exception {
        store.put(JSON_VERSION_NAME_KEY, mVersionName);
        // mCountry may be null, and org.json's put with a null value removes the key instead of
        // storing it, so restore then finds no country key.
        store.put(JSON_COUNTRY_KEY, mCountry);
        store.put(JSON_PREFERRED_SEARCH_ENGINE_KEY, mPreferredSearchEngineId);
        store.put(JSON_APP_DEFAULT_SEARCH_ENGINE_KEY, mAppDefaultSearchEngineId);
        store.put(JSON_SHOW_SEARCH_ENGINE_TOAST_KEY, mShowSearchEngineToast);
        store.put(JSON_LAST_TAB_ID_KEY, mLastTabId);
    }

    /**
     * Reads each field back with the same default the field starts with. The tab id counter keeps
     * the larger of its current and stored values: 7 in memory and 4 stored keeps 7.
     */
    @Override
    public synchronized void restore(JSONObject store) throws Exception {
        mVersionName = JSONHelper.getStringFromJSONObject(store, JSON_VERSION_NAME_KEY, "0");
        mCountry = JSONHelper.getStringFromJSONObject(store, JSON_COUNTRY_KEY, null);
        mPreferredSearchEngineId = JSONHelper.getIntFromJSONObject(store, JSON_PREFERRED_SEARCH_ENGINE_KEY, 0);
        mAppDefaultSearchEngineId = JSONHelper.getIntFromJSONObject(store, JSON_APP_DEFAULT_SEARCH_ENGINE_KEY, 0);
        // optBoolean gives true when the key is missing or its value can't be read as a boolean.
        mShowSearchEngineToast = store.optBoolean(JSON_SHOW_SEARCH_ENGINE_TOAST_KEY, true);
        // ids given since the last save stay given
        mLastTabId = Math.max(mLastTabId, JSONHelper.getIntFromJSONObject(store, JSON_LAST_TAB_ID_KEY, 0));
    }
}
