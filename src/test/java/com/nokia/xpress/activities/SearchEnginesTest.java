/*
 * Exercises search engine choice and the configuration download. Browser tests set the SIM country
 * through the telephony shadow before launching, then read the engine icon's resource id and the
 * engine menu dialog through ShadowAlertDialog; helpers focus and blur the address bar, tap the
 * icon, pick entries by name and poll the suggestion list. Download tests register a receiver for
 * the completion broadcast, let ServiceHelper start the configuration service, run that service by
 * hand on the recorded intent and return the result code, then read the provider's rows and the
 * files the service wrote. The last test walks the backdoor settings and edits their values
 * through the preference dialogs.
 */
package com.nokia.xpress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nokia.xpress.Phone;
import com.nokia.xpress.R;
import com.nokia.xpress.autocomplete.SearchEngineAutoCompleteEntry;
import com.nokia.xpress.configuration.SearchEngineConfiguration;
import com.nokia.xpress.contentproviders.ConfigurationResourceProvider;
import com.nokia.xpress.services.ConfigurationService;
import com.nokia.xpress.services.ServiceHelper;
import com.nokia.xpress.view.menus.CustomMenuEntry;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 5: engines per country, choosing an engine, the configuration download and its provider, the backdoor. */
@RunWith(RobolectricTestRunner.class)
public class SearchEnginesTest {
    /**
     * The provider's base URI; querying it returns all rows, and a type appended as a path segment
     * narrows them to that type.
     */
    private static final Uri ROWS = ConfigurationResourceProvider.CONTENT_URI;
    /**
     * Expected US rows in the format rows() builds: "1:2:Bing" is id 1, type 2, name Bing, so Bing
     * is the default.
     */
    private static final String US_ROWS = "1:2:Bing 2:1:Google 3:1:Yahoo"; // id:type:name; type 2 = default
    /**
     * Robolectric's application context, used for system services, receivers, the content resolver
     * and the app's files.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Phone mPhone;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone();
    }

    @After
    public void tearDown() {
        mPhone.close();
    }

    private ActivityController<BrowserActivity> launch(String simCountry) {
        // Set before launching so the activity sees this country as it starts; an empty string
        // leaves the SIM country blank.
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        return Phone.launch(new Intent(Intent.ACTION_MAIN));
    }

    private static int engineIcon(BrowserActivity activity) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so tests
        // compare it with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(R.id.icon_searchengine)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the address bar, the keyboard coming up; returns the menu then shown, if any. */
    private static AlertDialog focusAddressBar(BrowserActivity activity) {
        // Reset first so a dialog from an earlier step is not taken for one this focus opened.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.url).requestFocus();
        Phone.keyboard(activity, true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A dialog that exists but is not showing counts as none; null means focusing brought up
        // no menu.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static AlertDialog tapEngineIcon(BrowserActivity activity) {
        activity.findViewById(R.id.icon_searchengine).performClick();
        // No reset here: the latest dialog is the one this click opens.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void blurAddressBar(BrowserActivity activity) {
        Phone.keyboard(activity, false);
        // Moving focus to the view flipper takes it off the URL field; settle runs the work that
        // follows, such as hiding the tip.
        activity.findViewById(R.id.view_flipper).requestFocus();
        Phone.settle();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Each list row is a CustomMenuEntry whose text is the engine name.
            names.add(((CustomMenuEntry) menu.getListView().getItemAtPosition(i)).getText());
        }
        return names;
    }

    private static void pick(AlertDialog menu, String name) {
        // The name is mapped to its position in the dialog's list, so picks do not depend on
        // engine order.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(name));
        Phone.settle();
    }

    /** Types into the address bar: do Bing suggestions come up? (The app asks Bing at most twice a second.) */
    private static boolean bingSuggests(BrowserActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.url)).setText(text);
        // The adapter is fetched once and re-read on each pass, so entries added later are seen.
        ListAdapter list = ((ListView) activity.findViewById(R.id.autocomplete)).getAdapter();
        // Up to 20 passes of 100 ms, about two seconds, several times the half-second gap between
        // Bing requests.
        for (int wait = 0; wait < 20; wait++) {
            Thread.sleep(100);
            Phone.settle();
            for (int i = 0; i < list.getCount(); i++) {
                // Only SearchEngineAutoCompleteEntry items count; the first one found returns true
                // at once.
                if (list.getItem(i) instanceof SearchEngineAutoCompleteEntry) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void simCountryGivesItsEnginesAndDefaultIcon() {
        BrowserActivity activity = launch("ru").get(); // Russia: engines 5,2,1, default Yandex; the locale (US) unasked
        assertEquals(R.drawable.icon_search_yandex, engineIcon(activity));

        AlertDialog menu = focusAddressBar(activity); // default is not Bing: the menu, Bing first, Yandex marked
        assertEquals("Bing", entries(menu).get(0));
        // The TreeSet checks membership regardless of order, while the line above pins Bing to the
        // first place.
        assertEquals(Set.of("Bing", "Yandex", "Google"), new TreeSet<String>(entries(menu)));
        // The checked position is the country's default engine, so Yandex is marked.
        assertEquals(entries(menu).indexOf("Yandex"), menu.getListView().getCheckedItemPosition());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void unknownCountryFallsBackToThreeEnginesWithoutDefault() {
        BrowserActivity activity = launch("").get(); // no SIM country: the locale's, Brazil, which the files lack

        AlertDialog menu = focusAddressBar(activity);
        assertEquals(Set.of("Bing", "Google", "Yahoo"), new TreeSet<String>(entries(menu)));
        // No entry is checked because the fallback list has no default.
        assertEquals(ListView.INVALID_POSITION, menu.getListView().getCheckedItemPosition());
        // The dialog cannot be cancelled, so an engine has to be chosen before it goes away.
        assertFalse(shadowOf(menu).isCancelable()); // no engine yet: one must be picked
    }

    @Test
    public void choosingAnEngineSetsIconAndSuggestionsAndIsKept() throws Exception {
        ActivityController<BrowserActivity> controller = launch("ru");
        BrowserActivity activity = controller.get();
        // Backing out of the menu keeps the marked engine (Yandex): the next focus shows the tip, not the menu.
        focusAddressBar(activity).onBackPressed();
        blurAddressBar(activity);
        assertNull(focusAddressBar(activity));
        // On the second focus the tip shows in place of the menu.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_text).getVisibility());

        pick(tapEngineIcon(activity), "Google");
        assertEquals(R.drawable.icon_search_google, engineIcon(activity));
        // With Google chosen no Bing entry appears, and bingSuggests waits its full two seconds
        // before returning false.
        assertFalse(bingSuggests(activity, "wea"));
        AlertDialog menu = tapEngineIcon(activity);
        // Reopening the menu marks the engine chosen last, not the country default.
        assertEquals(entries(menu).indexOf("Google"), menu.getListView().getCheckedItemPosition());
        pick(menu, "Bing");
        assertEquals(R.drawable.icon_search_bing, engineIcon(activity));
        assertTrue(bingSuggests(activity, "wea"));

        // After a restart Bing is still the engine; focus brings neither the menu nor the tip.
        blurAddressBar(activity);
        controller.pause().stop().destroy();
        // freshProcess runs between destroying the old activity and launching a new one, so the
        // kept choice must come from stored state.
        Phone.freshProcess();
        activity = launch("ru").get();
        assertEquals(R.drawable.icon_search_bing, engineIcon(activity));
        assertNull(focusAddressBar(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.notification_text).getVisibility());
    }

    @Test
    public void bingDefaultShowsTheTipOnceInsteadOfTheMenu() {
        BrowserActivity activity = launch("").get(); // US: Bing is the default
        View tip = activity.findViewById(R.id.notification_text);
        assertNull(focusAddressBar(activity));
        assertEquals(View.VISIBLE, tip.getVisibility());
        blurAddressBar(activity);
        // Blurring hides the tip and the next focus leaves it hidden: the tip shows once.
        assertEquals(View.GONE, tip.getVisibility());
        assertNull(focusAddressBar(activity));
        assertEquals(View.GONE, tip.getVisibility());
    }

    /** Asks for the configuration as the app does, runs the service on the intent sent; returns the broadcast code. */
    private int download() throws Exception {
        // A one-element array lets the anonymous receiver hand the intent out, since a captured
        // local must be effectively final.
        final Intent[] result = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent;
            }
        };
        // Registered before the service is started so the completion broadcast cannot arrive
        // unheard.
        mContext.registerReceiver(receiver, new IntentFilter(ServiceHelper.ACTION_CONFIGURATION_COMPLETE));
        // Cleared so getNextStartedService returns the intent this request starts, not one left
        // from earlier.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        long requestId = ServiceHelper.getInstance(mContext).startService(ServiceHelper.ACTION_CONFIGURATION_SERVICE);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run started services by itself, so the service is built on the
        // recorded intent and its start command run directly with start id 1.
        Robolectric.buildService(ConfigurationService.class, sent).create().startCommand(0, 1);
        // Up to 100 passes of 50 ms, about five seconds, stopping as soon as the broadcast
        // arrives; settle lets queued broadcasts be delivered.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            Phone.settle();
        }
        mContext.unregisterReceiver(receiver);
        assertNotNull("no CONFIGURATION_COMPLETE", result[0]);
        // The broadcast's request id must match the one startService returned, tying the result to
        // this request.
        assertEquals(requestId, result[0].getLongExtra(ServiceHelper.CALLBACK_REQUEST_ID, 0));
        // The result code the tests compare with 200 and 304; 0 if the extra is absent.
        return result[0].getIntExtra(ServiceHelper.CALLBACK_RESULT_CODE, 0);
    }

    /** The provider's rows as "id:type:name", by id. */
    private String rows(Uri uri) {
        StringBuilder rows = new StringBuilder();
        // A null projection returns all columns; this method reads column 0 as id, 1 as name and 2
        // as type.
        Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
        while (c.moveToNext()) {
            // Every row begins with a space, trimmed at the end, so no rows give "" and ids 1 and
            // 2 give "1:2:Bing 2:1:Google".
            rows.append(' ').append(c.getInt(0)).append(':').append(c.getInt(2)).append(':').append(c.getString(1));
        }
        c.close();
        return rows.toString().trim();
    }

    /** The icons the provider's rows name are in the app's files. */
    private void assertIconsSaved(String country) {
        Cursor c = mContext.getContentResolver().query(ROWS, null, null, null, null);
        while (c.moveToNext()) { // columns 5 and 6: menu and search icon; a menu icon is optional
            // File.length is 0 for a missing file, so this fails on an absent file as well as an
            // empty one.
            assertTrue(country, c.isNull(5) || mContext.getFileStreamPath(c.getString(5)).length() > 0);
            assertTrue(country, mContext.getFileStreamPath(c.getString(6)).length() > 0);
        }
        c.close();
    }

    private long readLong(String file) throws Exception {
        // Reads the first eight bytes of an app-private file as a big-endian long.
        return new DataInputStream(mContext.openFileInput(file)).readLong();
    }

    @Test
    public void downloadStoresTheCountrysEnginesIconsAndCacheData() throws Exception {
        assertEquals(200, download()); // the phone's country is the US
        assertEquals(US_ROWS, rows(ROWS));
        assertIconsSaved("US");
        assertEquals(86400, readLong(SearchEngineConfiguration.SE_MINIMUM_INTERVAL_SUBSEQUENT_REQUEST));
        // The timestamp file holds epoch milliseconds, which must fall within the last minute.
        long age = System.currentTimeMillis() - readLong(SearchEngineConfiguration.SE_TIMESTAMP_FILENAME);
        assertTrue(age >= 0 && age < 60000);
        // The ETag from the first response must be stored so the next request can send it.
        assertTrue(mContext.getFileStreamPath("se_request_etag").length() > 0);
    }

    @Test
    public void sameETagGetsNotModifiedAndKeepsTheRows() throws Exception {
        assertEquals(200, download());
        // The second download sends the stored ETag, gets 304, and the rows stay as the first
        // download stored them.
        assertEquals(304, download());
        assertEquals(US_ROWS, rows(ROWS));
    }

    @Test
    public void rejectedEntryOrMissingIconLeavesTheOldRowsAndTheirIcons() throws Exception {
        assertEquals(200, download());
        // XX: an entry of type 0; ZZ: an icon the server lacks; GB, then RU (Yandex without a menu icon): valid
        // lists, which replace the rows. The lists share icon addresses with the rows they find.
        Map<String, String> expected = Map.of("XX", US_ROWS, "ZZ", US_ROWS, "GB", "1:1:Bing 2:2:Google 3:1:Yahoo",
                "RU", "1:1:Bing 2:1:Google 5:2:Yandex");
        // Order matters: XX and ZZ run while the US rows stand, so their rejection shows as
        // unchanged US rows; GB and then RU replace the rows in turn.
        for (String country : new String[] {"XX", "ZZ", "GB", "RU"}) {
            // The search_engine_locale preference sets the country of the request; commit writes
            // it synchronously before the download starts.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("search_engine_locale", country).commit();
            assertEquals(200, download());
            // The country is the failure message, so a mismatch names the list that caused it.
            assertEquals(country, expected.get(country), rows(ROWS));
            assertIconsSaved(country);
        }
    }

    @Test
    public void chunkedLayoutIsStored() throws Exception {
        // Even with no declared length the service must read the whole response.
        mPhone.services().setChunked(true); // no Content-Length
        assertEquals(200, download());
        assertEquals(US_ROWS, rows(ROWS));
    }

    @Test
    public void providerQueriesInsertsAndDeletesRows() {
        ContentResolver resolver = mContext.getContentResolver();
        // Rows are inserted in descending id order yet rows() reads them back ascending, so the
        // provider returns them sorted by id.
        for (int id = 2; id >= 1; id--) {
            ContentValues row = new ContentValues();
            row.put("id", id);
            row.put("type", id);
            row.put("name", "engine" + id);
            assertNotNull(resolver.insert(ROWS, row));
        }
        assertEquals("1:1:engine1 2:2:engine2", rows(ROWS));
        Uri defaults = Uri.withAppendedPath(ROWS, "2"); // elements/<type>
        assertEquals("2:2:engine2", rows(defaults));
        // Deleting on the type path removes only the type 2 row and reports a count of one.
        assertEquals(1, resolver.delete(defaults, null, null));
        assertEquals("1:1:engine1", rows(ROWS));
        // Deleting on the base URI removes what is left, here only engine1, so the count is 1 and
        // the table is empty.
        assertEquals(1, resolver.delete(ROWS, null, null));
        assertEquals("", rows(ROWS));
    }

    /** Taps a setting of the page, types the value and taps OK; returns the setting's summary then. */
    private static String edit(PreferenceFragment page, String key, String value) {
        // The preference's order is used as its list position below, which holds only where orders
        // match positions on the page.
        EditTextPreference preference = (EditTextPreference) page.findPreference(key);
        ((ListView) page.getView().findViewById(android.R.id.list)).performItemClick(null, preference.getOrder(), 0);
        // The dialog is open after the item click, so its EditText takes the new value before OK
        // is pressed.
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        return summary(page, key);
    }

    private static String summary(PreferenceFragment page, String key) {
        // String.valueOf turns a null summary into "null", so an unset summary is compared as that
        // text.
        return String.valueOf(page.findPreference(key).getSummary());
    }

    @Test
    public void backdoorSettingsShowAndEditTheSearchEngineConfiguration() throws Exception {
        launch(""); // US: Bing is the default of the local files and of the server
        // The download fills the rows and files whose values the backdoor page shows below.
        assertEquals(200, download());
        BackdoorSettingsActivity settings = Robolectric.buildActivity(BackdoorSettingsActivity.class,
                new Intent(mContext, BackdoorSettingsActivity.class)).setup().get();
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < settings.getListView().getCount(); i++) {
            // Header titles are CharSequences; String.valueOf gives them as plain strings.
            headers.add(String.valueOf(((PreferenceActivity.Header) settings.getListView().getItemAtPosition(i)).title));
        }
        assertEquals(List.of("Search engine", "Debug", "Live page view"), headers);

        // Clicking the first header opens the search engine page, whose fragment is the first the
        // manager holds.
        shadowOf(settings.getListView()).performItemClick(0);
        Phone.settle();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertEquals("US", summary(page, "search_engine_locale"));
        assertEquals("Bing", summary(page, "search_engine_default_local"));
        assertEquals("Bing", summary(page, "search_engine_default_sqlite"));
        assertEquals("200", summary(page, "search_engine_server_response"));
        // The timestamp summary is the stored milliseconds formatted by Date.toString.
        assertEquals(new Date(readLong(SearchEngineConfiguration.SE_TIMESTAMP_FILENAME)).toString(),
                summary(page, "search_engine_timestamp"));
        assertEquals("http://127.0.0.1", summary(page, "search_engine_host"));
        // The port summary is the port of the mock server that Phone runs.
        assertEquals(String.valueOf(mPhone.services().getPort()), summary(page, "search_engine_port"));

        // Each edit returns the summary read just after OK, so the summary must follow the stored
        // value at once.
        assertEquals("GB", edit(page, "search_engine_locale", "GB"));
        assertEquals("http://10.0.2.2", edit(page, "search_engine_host", "http://10.0.2.2"));
        assertEquals("8081", edit(page, "search_engine_port", "8081"));
    }
}
