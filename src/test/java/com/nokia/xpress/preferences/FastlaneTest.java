/*
 * Checks the notifications the browser posts when it leaves the foreground with a page loaded,
 * reading them through the notification manager's shadow. A notification carries the page's title,
 * its URL and a large icon, and its content intent reopens that page. With the setting turned off
 * in the settings screen, or with no page loaded, nothing is posted. Each test creates a fresh
 * Phone and closes it afterwards.
 */
package com.nokia.xpress.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nokia.xpress.Phone;
import com.nokia.xpress.R;
import com.nokia.xpress.activities.BrowserActivity;
import com.nokia.xpress.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FastlaneTest {
    private Phone mPhone;
    private NotificationManager mManager;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone();
        mManager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifications = shadowOf(mManager);
    }

    @After
    public void tearDown() {
        mPhone.close();
    }

    @Test
    public void backgroundPostsThePageAndItsTapOpensIt() {
        ActivityController<BrowserActivity> browser = Phone.launch(new Intent(Intent.ACTION_MAIN));
        // The notification title is expected to be the bare host because a completed load takes
        // the URL's host as the page title.
        String url = loadPage(browser.get(), "m.bbc.co.uk");
        browser.pause();
        assertEquals(1, mNotifications.size());
        Notification notification = mNotifications.getAllNotifications().get(0);
        assertEquals("m.bbc.co.uk", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(url, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());

        mManager.cancelAll(); // the user clears it; closing the browser posts the page again
        browser.stop().destroy();
        // A count of 1 right after cancelAll shows that destroy posts a new notification rather
        // than leaving none.
        assertEquals(1, mNotifications.size());

        // getSavedIntent recovers the Intent inside the notification's PendingIntent. Launching
        // with that Intent plays the user's tap.
        Intent tap = shadowOf(mNotifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        BrowserActivity opened = Phone.launch(tap).get();
        assertEquals(2, opened.getTabManager().count()); // the restored tab and the tapped page's
        assertEquals(url, opened.getTabManager().getCurrentTab().getUrl());
        assertTrue(opened.isBrowserViewState());
    }

    @Test
    public void nothingIsPostedWithFastlaneOff() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Clicking the show_on_fastlane control turns the setting off; the first test relies on it
        // being on by default. The settings activity is torn down before the browser starts.
        settings.get().findViewById(R.id.show_on_fastlane).performClick();
        settings.pause().stop().destroy();

        ActivityController<BrowserActivity> browser = Phone.launch(new Intent(Intent.ACTION_MAIN));
        loadPage(browser.get(), "m.bbc.co.uk");
        browser.pause().stop().destroy();
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void nothingIsPostedWithoutAPage() {
        // Running the browser through its whole lifecycle without loading a page must post
        // nothing.
        Phone.launch(new Intent(Intent.ACTION_MAIN)).pause().stop().destroy();
        assertEquals(0, mNotifications.size());
    }

    private static String loadPage(BrowserActivity activity, String text) {
        // The URL is read back from the current tab, so callers compare against the form the tab
        // actually loaded rather than the typed text.
        Phone.go(activity, text);
        return activity.getTabManager().getCurrentTab().getUrl();
    }
}
