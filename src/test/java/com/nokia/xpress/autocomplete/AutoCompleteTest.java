/*
 * Drives the address bar's autocomplete list through the launched browser activity and reads its
 * rows back from the list's adapter. Rows come from three sources: history, top sites, and a
 * suggestion service that the Phone's services can be told to fail or can stop. Each test launches
 * the activity, then focuses or types into the URL field. It polls until the rows of the slower
 * sources arrive. launch() must run before any helper that uses mList or mUrl, and tearDown winds
 * a launched activity down before closing the phone.
 */
package com.nokia.xpress.autocomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nokia.xpress.Phone;
import com.nokia.xpress.R;
import com.nokia.xpress.activities.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteTest {
    private Phone mPhone;
    private ActivityController<BrowserActivity> mController;
    private AutoCompleteListView mList;
    private EditText mUrl;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Skipped when a test never launched, since mController is then still null.
            mController.pause().stop().destroy(); // stops the sources' regulator timers
        }
        mPhone.close();
    }

    private void launch() {
        mController = Phone.launch(new Intent(Intent.ACTION_MAIN));
        mList = (AutoCompleteListView) mController.get().findViewById(R.id.autocomplete);
        mUrl = (EditText) mController.get().findViewById(R.id.url);
    }

    /**
     * Returns the rows present after focusing the field and settling the phone; type() also uses
     * it as its first step.
     */
    private List<AutoCompleteEntry> focus() {
        mUrl.requestFocus();
        Phone.settle();
        return rows();
    }

    /** Focuses the address bar and types the text; waits for the rows of the sources that answer later. */
    private List<AutoCompleteEntry> type(String text, int expectedRows) {
        focus();
        mUrl.setText(text);
        // Polls every 50 ms for up to 3 seconds until the adapter holds at least expectedRows
        // rows. With expectedRows 0 the loop body never runs, so load() settles only once. Hitting
        // the deadline is not an error: the caller's assertions then see the shorter list.
        for (long end = System.currentTimeMillis() + 3000; rows().size() < expectedRows
                && System.currentTimeMillis() < end; ) {
            Phone.settle();
            try {
                Thread.sleep(50); // a source's regulator may hold the request back on its timer
            } catch (InterruptedException e) {
                break;
            }
        }
        Phone.settle();
        return rows();
    }

    private void load(String url) {
        type(url, 0);
        // Enter submits the typed URL. No rows are awaited, since only the navigation matters
        // here.
        mUrl.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Phone.settle();
    }

    /**
     * Builds a new list of the adapter's current items, so a later refresh of the adapter does not
     * change a list a test already holds.
     */
    private List<AutoCompleteEntry> rows() {
        List<AutoCompleteEntry> rows = new ArrayList<AutoCompleteEntry>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            rows.add((AutoCompleteEntry) mList.getAdapter().getItem(i));
        }
        return rows;
    }

    private static List<String> urls(List<AutoCompleteEntry> rows) {
        List<String> urls = new ArrayList<String>();
        for (AutoCompleteEntry row : rows) {
            urls.add(row.getUrlEntry());
        }
        return urls;
    }

    /**
     * Builds the row view for the position with no view to recycle. It then reads the text the
     * adapter put into one of the row's TextViews, so tests check what the user sees rather than
     * the entry's fields.
     */
    private String shown(int position, int textViewId) {
        View row = mList.getAdapter().getView(position, null, mList);
        return ((TextView) row.findViewById(textViewId)).getText().toString();
    }

    /**
     * Like shown(), but returns the resource id the row's icon drawable was created from.
     */
    private int iconRes(int position) {
        View row = mList.getAdapter().getView(position, null, mList);
        return shadowOf(((ImageView) row.findViewById(R.id.icon_entry)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void focusedEmptyAddressBarShowsGlobalTopSitesWithIcons() {
        launch();
        List<AutoCompleteEntry> rows = focus();

        assertEquals(View.VISIBLE, mList.getVisibility());
        // With the default country the top sites list holds 21 entries. Its first and last entries
        // are checked by title, URL and icon.
        assertEquals(21, rows.size());
        assertEquals("Bing", shown(0, R.id.title_entry));
        assertEquals(R.drawable.icon_bing, iconRes(0));
        assertEquals("http://blogger.com", rows.get(20).getUrlEntry());
        assertEquals(R.drawable.icon_blogger, iconRes(20));
    }

    @Test
    public void chinaSimShowsChinaTopSites() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country is set before launch() so that the activity starts with it. The list
        // then holds 5 sites instead of 21.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setSimCountryIso("cn");
        launch();
        List<AutoCompleteEntry> rows = focus();

        assertEquals(5, rows.size());
        assertEquals("Baidu", shown(0, R.id.title_entry));
        assertEquals(R.drawable.icon_baidu, iconRes(0));
        assertEquals("http://m.sohu.com", rows.get(4).getUrlEntry());
    }

    @Test
    public void typingFiltersTopSitesByTitleOrUrlIgnoringCase() {
        mPhone.services().setFailing(true); // no suggestions: only the top sites answer
        launch();

        // Matching ignores case and covers titles as well as URLs. HOO! matches only through the
        // title, and co.UK only through the URL. The row's URL text is shown without its scheme.
        assertEquals("[http://yahoo.com]", urls(type("HOO!", 1)).toString()); // title "Yahoo!"
        assertEquals("Yahoo!", shown(0, R.id.title_entry));
        assertEquals("yahoo.com", shown(0, R.id.url_entry));

        assertEquals("[http://m.bbc.co.uk]", urls(type("co.UK", 1)).toString()); // title "BBC"
    }

    @Test
    public void historyShowsNewestFiveMatchingPagesWithDefaultIcon() {
        mPhone.services().setFailing(true);
        launch();
        // Six pages are loaded so that one more page matches than the five history rows shown.
        // Each completed load records its URL with the URL's host as the title.
        for (int i = 1; i <= 6; i++) {
            load("http://page" + i + ".example.org");
        }
        // EXAMPLE in capitals still matches the lower-case URLs because the history query uses
        // LIKE, which ignores ASCII case in SQLite. The absence of page1 shows that the oldest
        // page is dropped.
        List<AutoCompleteEntry> rows = type("EXAMPLE", 5);

        assertEquals("[http://page6.example.org, http://page5.example.org, http://page4.example.org, "
                + "http://page3.example.org, http://page2.example.org]", urls(rows).toString());
        assertEquals("page6.example.org", shown(0, R.id.title_entry));
        assertEquals(R.drawable.icon_default, iconRes(0));
    }

    @Test
    public void bingGivesFiveSuggestionsAsSearchUrls() {
        launch();
        // Six rows are awaited: one top site match and then the five suggestions, which subList(1,
        // ...) separates by skipping the first row.
        List<AutoCompleteEntry> rows = type("fa", 6);

        List<AutoCompleteEntry> suggestions = rows.subList(1, rows.size());
        assertEquals(5, suggestions.size());
        assertEquals("facebook", suggestions.get(0).getTitleEntry());
        // A suggestion's URL is a search URL with the suggestion form-encoded after q=, spaces
        // written as +.
        assertEquals("http://m.bing.com/search/search.aspx?a=results&form=NKPBND&mid=3207&pc=NOKMSB&q=fast+food+near+me",
                suggestions.get(4).getUrlEntry());
    }

    @Test
    public void unreachableSuggestionServiceLeavesOtherRows() {
        launch();
        // Stopping the services after launch makes the suggestion request fail to connect. The top
        // site row must still appear. Because type() waits for 2 rows and only 1 ever arrives, it
        // runs to its 3 second deadline.
        mPhone.services().stop();
        List<AutoCompleteEntry> rows = type("fa", 2);

        assertEquals("[http://m.facebook.com]", urls(rows).toString());
    }

    @Test
    public void rowsMergeHistoryThenTopSitesThenSuggestions() {
        launch();
        // The loaded /home page exists only in history and the bare domain only in top sites, so
        // their order can be told apart by URL.
        load("http://m.facebook.com/home");
        List<AutoCompleteEntry> rows = type("faceb", 5);

        assertEquals("http://m.facebook.com/home", rows.get(0).getUrlEntry());
        assertEquals("http://m.facebook.com", rows.get(1).getUrlEntry());
        // Row 2 is the first suggestion, checked by its type rather than its text.
        assertTrue(rows.get(2) instanceof SearchEngineAutoCompleteEntry);
        assertEquals("facebook messenger", rows.get(rows.size() - 1).getTitleEntry());
    }

    @Test
    public void scrollingHidesKeyboardTappingRowLoadsItBackHidesList() {
        mPhone.services().setFailing(true);
        launch();
        focus();
        BrowserActivity activity = mController.get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        long t = SystemClock.uptimeMillis();
        // A drag from y=300 up to y=50 within 100 ms scrolls the list, which must hide the soft
        // keyboard that focus() showed.
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 50, 0));
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 50, 0));
        Phone.settle();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // The tapped row is one below the first visible row. Its position serves as both the
        // adapter position and the id, and child 1 is its view. The tap must load that row's URL
        // in the only tab.
        int position = mList.getFirstVisiblePosition() + 1;
        String url = rows().get(position).getUrlEntry();
        mList.performItemClick(mList.getChildAt(1), position, position);
        Phone.settle();
        assertEquals(1, activity.getTabManager().count());
        assertEquals(url, activity.getTabManager().getCurrentTab().getUrl());

        focus();
        assertTrue(mList.isVisible());
        // Back while the list is open is expected to hide the list rather than finish the
        // activity.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Phone.settle();
        assertEquals(View.GONE, mList.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
