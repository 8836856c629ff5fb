package com.nokia.xpress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nokia.xpress.Phone;
import com.nokia.xpress.R;
import com.nokia.xpress.ui.components.MultiTabView;
import com.nokia.xpress.ui.components.PageRenderView;
import com.nokia.xpress.ui.components.Toolbar;
import com.nokia.xpress.view.menus.CustomMenuEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 3: the address bar, pages and tabs of BrowserActivity, used as on a 480x800 phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class PagesAndTabsTest {
    /**
     * Search address; the words are added to it percent-encoded, a space as %20.
     */
    private static final String BING = "http://m.bing.com/search/search.aspx?a=results&form=NKPBND&mid=3207&pc=NOKMSB&q=";
    private Phone mPhone;
    private ActivityController<BrowserActivity> mController;
    private BrowserActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone();
    }

    @After
    public void tearDown() {
        mPhone.close();
    }

    private void launch(Intent intent) {
        mController = Phone.launch(intent);
        mActivity = mController.get();
    }

    /** Taps the address bar, types and presses Enter. */
    private void type(String text) {
        EditText bar = (EditText) mActivity.findViewById(R.id.url);
        bar.requestFocus();
        // Focus takes effect before the text is set, so nothing that focus sets off runs after the
        // typing.
        Phone.settle();
        bar.setText(text);
        // Only a key-down is sent, straight to the bar, so the load has to start on key-down.
        bar.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private void go(String text) {
        type(text);
        // type only queues the load; settling here lets it finish.
        Phone.settle();
    }

    private void untilProgress() {
        // Runs main-looper tasks one at a time and stops as soon as the load shows progress, so
        // the page is caught mid-load. The cap of 100 tasks keeps a load that never starts from
        // hanging the test.
        for (int i = 0; i < 100 && current().getProgress() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        Phone.settle();
    }

    private void back() {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Phone.settle();
    }

    /** Taps the middle of the view with a finger. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Centre of the view on screen: a 100x40 view at (10, 200) is tapped at (60, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View screen = mActivity.getWindow().getDecorView();
        // Down and up at the same point, 50 ms apart, form a tap, not a move or a long press. They
        // go to the decor view so the normal touch dispatch finds the target.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Phone.settle();
    }

    /** The tabs button, +, then an address: a new tab. */
    private void newTab(String text) {
        click(R.id.tabs);
        click(R.id.add_tab_button);
        go(text);
    }

    /** The tab at the position of the tabs view, and its row there. */
    private PageRenderView tab(int position) {
        return (PageRenderView) mActivity.getMultiTabView().getItemAtPosition(position);
    }

    private View row(int position) {
        MultiTabView view = mActivity.getMultiTabView();
        // Children are counted from the first visible row: position 5 with row 3 first visible is
        // child 2. A row that is not on screen gives null.
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    private PageRenderView current() {
        return mActivity.getTabManager().getCurrentTab();
    }

    private int count() {
        return mActivity.getTabManager().count();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    private View shown() {
        return ((ViewFlipper) mActivity.findViewById(R.id.view_flipper)).getCurrentView();
    }

    @Test
    public void goToAnAddress() {
        launch(new Intent(Intent.ACTION_MAIN));
        type("m.bbc.co.uk");
        assertEquals(1, count());
        untilProgress();
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.url_toolbar);
        assertTrue(toolbar.getProgress() > 0);
        assertEquals(View.VISIBLE, visibility(R.id.cancel_button));

        Phone.settle();
        assertEquals("http://m.bbc.co.uk", current().getUrl());
        assertEquals(0, toolbar.getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.refresh_button));
        assertEquals("m.bbc.co.uk", text(R.id.url));
        assertEquals("1", text(R.id.tabs_num));
        // The flipper's shown view holds the current tab as its first child.
        assertEquals(current(), ((ViewGroup) shown()).getChildAt(0));
    }

    @Test
    public void goOnTheSoftKeyboardLoadsTheAddress() {
        launch(new Intent(Intent.ACTION_MAIN));
        EditText bar = (EditText) mActivity.findViewById(R.id.url);
        bar.requestFocus();
        bar.setText("m.bbc.co.uk");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        Phone.settle();
        assertEquals("http://m.bbc.co.uk", current().getUrl());
    }

    @Test
    public void enterOnTheShownAddressKeepsItsSchemeAndPort() {
        launch(new Intent(Intent.ACTION_MAIN));
        go("https://example.com:8443/news");
        // The bar hides the scheme and the port.
        assertEquals("example.com/news", text(R.id.url));
        // Enter on the shortened text must load the full address, not a plain http one without the
        // port.
        go(text(R.id.url));
        assertEquals("https://example.com:8443/news", current().getUrl());
    }

    @Test
    public void wordsAndAboutTextAreSearchedUnlessAboutPagesAreOn() {
        launch(new Intent(Intent.ACTION_MAIN));
        go("nokia x price");
        assertEquals(BING + "nokia%20x%20price", current().getUrl());
        go("about://version");
        assertEquals(BING + "about%3A%2F%2Fversion", current().getUrl());

        // Unless the debug setting "view about pages" is on
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putBoolean(mActivity.getString(R.string.view_about_pages), true).commit();
        // The setting is read on each load, with no restart.
        go("about://version");
        assertEquals("about://version", current().getUrl());
    }

    @Test
    public void refreshStopAndClear() {
        launch(new Intent(Intent.ACTION_MAIN));
        go("m.bbc.co.uk");
        mActivity.findViewById(R.id.refresh_button).performClick();
        assertTrue(current().isLoading());

        type("en.wikipedia.org");
        untilProgress();
        click(R.id.cancel_button);
        assertFalse(current().isLoading());
        // A stopped load leaves the tab without a title.
        assertNull(current().getTitle());
        assertEquals(View.VISIBLE, visibility(R.id.refresh_button));

        EditText bar = (EditText) mActivity.findViewById(R.id.url);
        bar.requestFocus();
        bar.setText("typo");
        click(R.id.clearUrl_button);
        assertEquals("", text(R.id.url));
    }

    @Test
    public void anotherAppsPageOpensInANewTabWhoseBackClosesTheBrowser() {
        launch(new Intent(Intent.ACTION_MAIN));
        go("m.bbc.co.uk");
        // Pause, new intent, resume: the order in which a running activity gets another app's
        // intent.
        mController.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://en.wikipedia.org/wiki/Nokia"))).resume();
        Phone.settle();
        assertEquals(2, count());
        assertEquals("http://en.wikipedia.org/wiki/Nokia", current().getUrl());
        assertEquals("en.wikipedia.org/wiki/Nokia", text(R.id.url));

        back();
        // Back in a tab opened for another app closes the whole browser, not just the tab.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void anotherAppsSearchUsesTheCurrentEngine() {
        launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lumia & co"));
        // '&' is sent as %26 so it stays part of the query.
        assertEquals(BING + "lumia%20%26%20co", current().getUrl());
    }

    @Test
    public void anotherAppsSearchWithoutAnEngineAsksForOne() {
        // A French SIM: France has no default engine
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lumia"));
        // With no engine there is no page: no tab is opened and the query stays in the bar.
        assertEquals(0, count());
        assertEquals("lumia", text(R.id.url));
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(menu.isShowing());

        ListView engines = menu.getListView();
        // The engine is found by its name, since the list order is not fixed here.
        for (int i = 0; i < engines.getCount(); i++) {
            if ("Google".equals(((CustomMenuEntry) engines.getItemAtPosition(i)).getText())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        Phone.settle();
        assertEquals("http://www.google.com/m/search?client=ms-nokia&channel=proxy&q=lumia", current().getUrl());
    }

    @Test
    public void backGoesBackThenClosesTabsShowingTheMostRecentOne() {
        launch(new Intent(Intent.ACTION_MAIN));
        go("m.bbc.co.uk");
        newTab("en.wikipedia.org");
        click(R.id.tabs);
        // The first tab is shown again before the third opens, so it becomes the most recently
        // shown.
        tap(row(0).findViewById(R.id.tab_image));
        newTab("example.com");
        go("example.com/news");

        // First back goes back within the tab's history.
        back();
        assertEquals("http://example.com", current().getUrl());
        // Then back closes the tab and shows the most recently shown one, not its neighbour.
        back();
        assertEquals(2, count());
        assertEquals("http://m.bbc.co.uk", current().getUrl());
        assertEquals("m.bbc.co.uk", text(R.id.url));
        back();
        assertEquals("http://en.wikipedia.org", current().getUrl());
        // Closing the last tab keeps the app open, with an empty bar and suggestions shown.
        back();
        assertEquals(0, count());
        assertFalse(mActivity.isFinishing());
        assertEquals("", text(R.id.url));
        assertEquals(View.VISIBLE, visibility(R.id.autocomplete));
        assertTrue(((ListView) mActivity.findViewById(R.id.autocomplete)).getCount() > 0);
    }

    @Test
    public void tabsView() {
        launch(new Intent(Intent.ACTION_MAIN));
        go("m.bbc.co.uk");
        newTab("en.wikipedia.org");
        newTab("example.com");
        click(R.id.tabs);
        MultiTabView tabsView = mActivity.getMultiTabView();
        assertEquals(tabsView, shown());
        assertEquals(3, tabsView.getCount());
        assertEquals(current(), tab(2));
        for (int i = 1; i <= 2; i++) {
            assertEquals(tab(i).getTitle(), ((TextView) row(i).findViewById(R.id.tab_title_text)).getText().toString());
            assertNotNull(((BitmapDrawable) ((ImageView) row(i).findViewById(R.id.tab_image)).getDrawable()).getBitmap());
        }

        PageRenderView wikipedia = tab(1);
        tap(row(1).findViewById(R.id.tab_image));
        assertEquals(wikipedia, current());
        assertEquals(current(), ((ViewGroup) shown()).getChildAt(0));
        assertEquals("en.wikipedia.org", text(R.id.url));

        click(R.id.tabs);
        tap(row(1).findViewById(R.id.tab_close_button));
        assertEquals(2, count());
        assertEquals(2, tabsView.getCount());

        // Close all, from the options menu while the tabs view shows.
        shadowOf(mActivity).clickMenuItem(R.id.menu_close_all_tabs);
        Phone.settle();
        assertEquals(0, count());
        assertEquals(0, tabsView.getCount());

        // With no tabs, + brings up the empty address bar.
        click(R.id.add_tab_button);
        assertEquals(View.VISIBLE, visibility(R.id.url_toolbar));
        assertEquals("", text(R.id.url));
    }

    @Test
    public void sixteenTabsDisableThePlusButton() {
        launch(new Intent(Intent.ACTION_MAIN));
        go("example.com/1");
        // Starts from 2 since the first page opens without the tabs view. + must still be enabled
        // at 15 tabs; at 16 it is off.
        for (int i = 2; i <= 16; i++) {
            assertTrue(mActivity.findViewById(R.id.add_tab_button).isEnabled());
            newTab("example.com/" + i);
        }
        click(R.id.tabs);
        assertEquals(16, mActivity.getMultiTabView().getCount());
        assertFalse(mActivity.findViewById(R.id.add_tab_button).isEnabled());
    }

    @Test
    public void restartBringsBackTheTabsAndTheView() {
        launch(new Intent(Intent.ACTION_MAIN));
        go("m.bbc.co.uk");
        newTab("en.wikipedia.org");
        click(R.id.tabs);
        List<String> before = describeTabs();
        // Fully destroyed, so the new activity restores the tabs from saved state, not from
        // memory.
        mController.pause().stop().destroy();

        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(before, describeTabs());
        assertEquals(mActivity.getMultiTabView(), shown());
    }

    private List<String> describeTabs() {
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < mActivity.getMultiTabView().getCount(); i++) {
            // Id, address, title and which tab is current, in the order of the tabs view: a
            // restore must match every one of them.
            tabs.add(tab(i).getId() + " " + tab(i).getUrl() + " " + tab(i).getTitle() + (tab(i) == current() ? " current" : ""));
        }
        return tabs;
    }

    @Test
    public void memorySignalSparesTheCurrentTabAndAFreedTabLoadsAgainWhenShown() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        go("m.bbc.co.uk");
        newTab("en.wikipedia.org");
        PageRenderView bbc = tab(0);

        // The memory signal frees the background tab's content and keeps the current one.
        Phone.rendererMemoryCallback().onTrimMemory(1, ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertFalse(bbc.isContentViewAvailable());
        assertTrue(current().isContentViewAvailable());

        click(R.id.tabs);
        tap(row(0).findViewById(R.id.tab_image));
        assertEquals(bbc, current());
        // Shown again, the freed tab loads again and gets its title back.
        assertTrue(bbc.isContentViewAvailable());
        assertEquals("m.bbc.co.uk", bbc.getTitle());
    }

    @Test
    public void lowStorageShowsTheDialogWhoseButtonClosesTheApp() {
        // Storage is full before launch: the dialog shows and no tab opens.
        Phone.setFreeStorage(RuntimeEnvironment.getApplication(), false);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.bbc.co.uk")));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, count());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.settle();
        assertTrue(mActivity.isFinishing());

        // The storage fills while the app runs: a new tab loads nothing and the dialog shows.
        Phone.setFreeStorage(RuntimeEnvironment.getApplication(), true);
        launch(new Intent(Intent.ACTION_MAIN));
        go("m.bbc.co.uk");
        Phone.setFreeStorage(RuntimeEnvironment.getApplication(), false);
        newTab("m.cnn.com");
        // A new dialog, not the earlier one. The new tab is still added but loads nothing.
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(2, count());
        assertEquals(0, current().getProgress());
        assertNull(current().getTitle());
    }
}
