/*
 * Drives the browser's options menu, the settings screen and the about screen under Robolectric,
 * checking which menu items show in each view and what each item starts. Every test works through
 * the Phone helper, which setUp creates and tearDown closes. openMenu builds a fresh menu on each
 * call, so a menu is checked only after the view change it should reflect. loadPage navigates the
 * current tab and returns the URL the tab then reports. The last test pauses the browser, opens
 * the about screen, then delivers the terms intent back to that same browser.
 */
package com.nokia.xpress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.nokia.xpress.Phone;
import com.nokia.xpress.R;
import com.nokia.xpress.multitab.TabManager;
import com.nokia.xpress.preferences.FastlaneNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsAboutTest {
    /**
     * The address the terms button must open; the last test expects it as the URL of the newly
     * current tab.
     */
    private static final String TERMS_URL = "http://www.vendor.example/privacy/browser";
    /**
     * Created before each test and closed after it, so each test gets its own instance.
     */
    private Phone mPhone;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone();
    }

    @After
    public void tearDown() {
        mPhone.close();
    }

    @Test
    public void shareSendsThePageUrlInTheBrowserView() {
        BrowserActivity activity = Phone.launch(new Intent(Intent.ACTION_MAIN)).get();
        Menu menu = openMenu(activity);
        assertFalse(menu.findItem(R.id.menu_item_share).isVisible()); // no page yet

        // The shared text is compared with the URL the tab reports, as loadPage returns it, not
        // with the address requested.
        String url = loadPage(activity, "http://m.bbc.co.uk/");
        menu = openMenu(activity);
        assertTrue(menu.findItem(R.id.menu_item_share).isVisible());
        // In the page view close-all-tabs is hidden; the tabs-view test checks the reverse
        // pairing.
        assertFalse(menu.findItem(R.id.menu_close_all_tabs).isVisible());
        // onMenuItemSelected returns true when the activity handled the item, so share must be
        // consumed here.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_share)));

        // The shadow records started intents in order; the share intent must be the next one.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsOpensSettingsActivity() {
        BrowserActivity activity = Phone.launch(new Intent(Intent.ACTION_MAIN)).get();
        Menu menu = openMenu(activity);
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_settings));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void closeAllTabsClosesTheTabsOfTheTabsView() {
        BrowserActivity activity = Phone.launch(new Intent(Intent.ACTION_MAIN)).get();
        loadPage(activity, "http://m.bbc.co.uk/");
        // Clicking the tabs button switches to the tabs view; settle lets the queued work finish
        // before the menu is rebuilt.
        activity.findViewById(R.id.tabs).performClick();
        Phone.settle();
        Menu menu = openMenu(activity);
        assertTrue(menu.findItem(R.id.menu_close_all_tabs).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_share).isVisible());

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_close_all_tabs));
        Phone.settle();
        // Closing all tabs leaves the manager with zero, and with none left the item is hidden
        // again.
        assertEquals(0, activity.getTabManager().count());
        assertFalse(openMenu(activity).findItem(R.id.menu_close_all_tabs).isVisible());
    }

    @Test
    public void noMenuWhileTheKeyboardIsUp() {
        BrowserActivity activity = Phone.launch(new Intent(Intent.ACTION_MAIN)).get();
        loadPage(activity, "http://m.bbc.co.uk/");
        activity.findViewById(R.id.url).requestFocus();
        // With the URL field focused and the keyboard reported up, onCreatePanelMenu or
        // onPreparePanel returns false, so openMenu gives null.
        Phone.keyboard(activity, true);
        assertNull(openMenu(activity));
        Phone.keyboard(activity, false);
        assertNotNull(openMenu(activity));
    }

    @Test
    public void settingsKeepsShowOnFastlaneAndOpensAbout() {
        // setup runs the activity through create, start and resume, as a real launch would.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        CheckBox fastlane = (CheckBox) settings.get().findViewById(R.id.show_on_fastlane);
        assertTrue(fastlane.isChecked());
        // Unchecking the box must write the setting at once, since a new FastlaneNotification
        // reads it back as disabled.
        fastlane.performClick();
        assertFalse(new FastlaneNotification().isEnabled());
        // Destroying and rebuilding the activity makes the second instance load the checkbox from
        // the stored setting, not from the old view.
        settings.pause().stop().destroy();

        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(((CheckBox) settings.get().findViewById(R.id.show_on_fastlane)).isChecked());
        settings.get().findViewById(R.id.about).performClick();
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameAndVersionAndTermsOpenInANewBrowserTab() {
        ActivityController<BrowserActivity> browser = Phone.launch(new Intent(Intent.ACTION_MAIN));
        String page = loadPage(browser.get(), "http://m.bbc.co.uk/");
        // The browser is paused and stopped, as it would be with the about screen on top.
        browser.pause().stop();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView appInfo = (TextView) about.findViewById(R.id.app_info);
        // The app info text joins the app name and its version in one string.
        assertEquals("Xpress Browser 1.0", appInfo.getText().toString());
        ((ViewGroup) appInfo.getParent()).getChildAt(1).performClick(); // the terms button
        Intent terms = shadowOf(about).getNextStartedActivity();
        // The terms intent targets the browser activity, not an external viewer.
        assertEquals(BrowserActivity.class.getName(), terms.getComponent().getClassName());

        // The terms intent is delivered to the existing browser instance before it restarts, so it
        // must add a tab there instead of starting a second browser.
        browser.newIntent(terms).restart().resume();
        Phone.settle();
        TabManager tabs = browser.get().getTabManager();
        // Two tabs: the page loaded earlier plus the terms tab, which is now current.
        assertEquals(2, tabs.count());
        assertEquals(TERMS_URL, tabs.getCurrentTab().getUrl());
        // The app's own intent: back closes the terms tab and returns to the page, the browser stays.
        browser.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both the down and the up events are sent, as a real key press produces them.
        browser.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Phone.settle();
        assertFalse(browser.get().isFinishing());
        // The page tab is current again and holds the URL recorded before the about screen opened.
        assertEquals(page, tabs.getCurrentTab().getUrl());
    }

    /** Builds the options menu as the window does for the menu key: null when the activity shows none. */
    private static Menu openMenu(BrowserActivity activity) {
        // A bare MenuBuilder stands in for the window's menu; the activity inflates its items into
        // it.
        MenuBuilder menu = new MenuBuilder(activity);
        // The && short-circuits: onPreparePanel runs only if onCreatePanelMenu returned true, and
        // either false yields null.
        boolean shown = activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return shown ? menu : null;
    }

    private static String loadPage(BrowserActivity activity, String url) {
        Phone.go(activity, url);
        // Returns the URL stored on the current tab after navigation, for comparison with later
        // state.
        return activity.getTabManager().getCurrentTab().getUrl();
    }
}
