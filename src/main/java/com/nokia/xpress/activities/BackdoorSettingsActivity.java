/*
 * Builds a developer settings screen whose headers come from an XML resource and whose three
 * preference fragments each load their own XML, first applying that XML's default values. The
 * search engine fragment fills preference summaries with the active configuration in populate,
 * which runs on every start and again when the locale, host or port key changes in shared
 * preferences. Its static helpers let other code read the overridden country code, host and port
 * and record the last server response code, all through the default shared preferences.
 */
package com.nokia.xpress.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.nokia.xpress.R;
import com.nokia.xpress.configuration.SearchEngineConfiguration;
import com.nokia.xpress.searchengine.SearchEngineFactory;

import java.util.Date;
import java.util.List;

public class BackdoorSettingsActivity extends PreferenceActivity{

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Header entries, and the fragment each one opens, are declared in this resource rather
        // than in code.
        loadHeadersFromResource(R.xml.backdoor_preferences_headers, target);
    }

    @SuppressWarnings("deprecation")
    public static class SearchEngineFragment
    extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * These keys are shared by the preference XML, the summaries set in populate and the
         * static helpers, so renaming one requires changing all of them together.
         */
        public static final String KEY_SEARCH_ENGINE_LOCALE = "search_engine_locale";
        public static final String KEY_SEARCH_ENGINE_DEFAULT_LOCAL = "search_engine_default_local";
        public static final String KEY_SEARCH_ENGINE_DEFAULT_SQLITE = "search_engine_default_sqlite";
        public static final String KEY_SEARCH_ENGINE_SERVER_RESPONSE = "search_engine_server_response";
        public static final String KEY_SEARCH_ENGINE_TIMESTAMP = "search_engine_timestamp";
        public static final String KEY_SEARCH_ENGINE_HOST = "search_engine_host";
        public static final String KEY_SEARCH_ENGINE_PORT = "search_engine_port";

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // Passing true makes the XML defaults be read again on each creation; values already
            // stored are kept, only missing keys get their defaults.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.backdoor_preferences_search_engine, true);
            // The listener is registered here and removed in onDestroy, so refreshes from key
            // changes only happen while the fragment exists.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            addPreferencesFromResource(R.xml.backdoor_preferences_search_engine);
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onStart() {
            super.onStart();

            // Running populate on each start refreshes summaries whenever the screen becomes
            // visible again, which is the only refresh for keys the change listener ignores.
            populate();
        }

        /**
         * The country provider's value is the fallback, and a non-empty stored locale overrides
         * it; for example, provider "US" with stored "" gives "US", while stored "FI" gives "FI".
         */
        public static String getBackdoorCountryCode(Context context) {
            SearchEngineConfiguration searchEngineConfiguration =
                    SearchEngineConfiguration.getInstance(context);
            String countryCode = searchEngineConfiguration.getCountryProvider().getCountry();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String backDoorCountryCode = pref.getString(KEY_SEARCH_ENGINE_LOCALE, "");
            if (!TextUtils.isEmpty(backDoorCountryCode)) {
                countryCode = backDoorCountryCode;
            }

            return countryCode;
        }

        public void populate() {
            Context context = getActivity();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            EditTextPreference localePreference =
                    (EditTextPreference) findPreference(KEY_SEARCH_ENGINE_LOCALE);

            // setText also stores the value, so when this changes the stored locale the change
            // listener runs populate once more; that nested run finds the text non-empty and stops
            // there.
            if(TextUtils.isEmpty(localePreference.getText())) {
                localePreference.setText(getBackdoorCountryCode(getActivity()));
            }

            localePreference.setSummary(localePreference.getText());

            SearchEngineConfiguration searchEngineConfiguration =
                    SearchEngineConfiguration.getInstance(getActivity());

            Preference preference = findPreference(KEY_SEARCH_ENGINE_DEFAULT_LOCAL);

            int defaultSearchEngineId = searchEngineConfiguration.fetchDefaultSearchEngineFromLocal();
            preference.setSummary(
                    searchEngineConfiguration.getSearchEngineById(defaultSearchEngineId).getName());

            preference = findPreference(KEY_SEARCH_ENGINE_DEFAULT_SQLITE);

            // An id of 0 means no default search engine is stored in SQLite
            defaultSearchEngineId = searchEngineConfiguration.fetchDefaultSearchEngineFromSQLite();
            // When the id is undefined, the summary keeps whatever the XML declares.
            if (defaultSearchEngineId != SearchEngineFactory.UNDEFINED_ID) {
                preference.setSummary(
                        searchEngineConfiguration.getSearchEngineById(defaultSearchEngineId).getName());
            }

            preference = findPreference(KEY_SEARCH_ENGINE_SERVER_RESPONSE);
            // "NONE" shows until setServerResponseCode has stored a code.
            preference.setSummary(sharedPref.getString(KEY_SEARCH_ENGINE_SERVER_RESPONSE, "NONE"));

            preference = findPreference(KEY_SEARCH_ENGINE_TIMESTAMP);
            long timestamp = searchEngineConfiguration.fetchSEConfigReqTstmp();
            // Date reads the value as milliseconds since the epoch, so a stored 0 displays the
            // epoch start in the local time zone.
            Date date = new Date(timestamp);
            preference.setSummary(date.toString());

            Preference searchEngineHost = findPreference(KEY_SEARCH_ENGINE_HOST);

            // These defaults only affect what is displayed; the static getters return null for the
            // same unset keys.
            String host = sharedPref.getString(KEY_SEARCH_ENGINE_HOST,
                    "http://search-config.example");
            searchEngineHost.setSummary(host);

            Preference searchEnginePort = findPreference(KEY_SEARCH_ENGINE_PORT);

            String port = sharedPref.getString(KEY_SEARCH_ENGINE_PORT, "8080");
            searchEnginePort.setSummary(port);
        }

        /**
         * A null result means no host has been stored, which callers can tell apart from a stored
         * value.
         */
        public static String getSearchEngineHostName(Context context){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString(KEY_SEARCH_ENGINE_HOST, null);
        }

        public static String getSearchEnginePort(Context context){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPref.getString(KEY_SEARCH_ENGINE_PORT, null);
        }

        /**
         * commit writes synchronously before returning; this key is not among those that trigger
         * populate, so an open screen shows the new code on its next start.
         */
        public static void setServerResponseCode(Context context, String responseCode) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            editor.putString(KEY_SEARCH_ENGINE_SERVER_RESPONSE, responseCode);
            editor.commit();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only these three user-editable keys trigger a refresh; other keys change without
            // updating the summaries until the next start.
            if(KEY_SEARCH_ENGINE_LOCALE.equals(key)
                    || KEY_SEARCH_ENGINE_HOST.equals(key)
                    || KEY_SEARCH_ENGINE_PORT.equals(key)) {
                populate();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static class DebugFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // Same pattern as the search engine fragment, but with no summaries to fill or
            // listener to register.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.backdoor_preferences_debug, true);
            addPreferencesFromResource(R.xml.backdoor_preferences_debug);
        }
    }

    @SuppressWarnings("deprecation")
    public static class LivePageViewFragment
    extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.backdoor_preferences_lpv, true);
            addPreferencesFromResource(R.xml.backdoor_preferences_lpv);
        }
    }
}
