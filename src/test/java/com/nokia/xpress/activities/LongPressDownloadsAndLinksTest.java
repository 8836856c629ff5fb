/*
 * Drives BrowserActivity through the long-press menu, new-window and download broadcasts, and URLs
 * whose schemes other apps handle. It then checks the tab list, the activities started, the
 * download requests and the toasts. setUp builds a Phone, registers four fake apps, launches the
 * activity and loads one page from the address bar, keeping that tab as mPage. Each test fires
 * events through broadcast, type or longPress; these helpers settle the main looper afterwards, so
 * the effects are in place before the asserts run. tearDown closes the Phone, which settles
 * pending work and stops the replacement services.
 */
package com.nokia.xpress.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.nokia.xpress.Phone;
import com.nokia.xpress.R;
import com.nokia.xpress.multitab.TabManager;
import com.nokia.xpress.ui.components.PageRenderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The long-press menu, new windows, downloads and links for other apps, on a page opened from the address bar.
 * The test plays the engine's broadcasts (GUIDE §4) and the phone's other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class LongPressDownloadsAndLinksTest {
    private static final String LINK = "http://example.com/a.html";
    private static final String IMAGE = "http://example.com/i.png";
    private Phone mPhone;
    private ActivityController<BrowserActivity> mController;
    private BrowserActivity mActivity;
    private TabManager mTabs;
    private PageRenderView mPage;
    private DownloadManager mDownloads;
    /**
     * Robolectric's view of the application, used to install apps and to read which activities the
     * browser started.
     */
    private ShadowApplication mPhoneApps;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone();
        mPhoneApps = shadowOf(RuntimeEnvironment.getApplication());
        // Fake apps for tel, mailto, market and http links. The http one shows that the browser
        // keeps http pages for itself even when another app could take them.
        install("com.example.dialer", Intent.ACTION_VIEW, "tel");
        install("com.example.mail", Intent.ACTION_VIEW, "mailto");
        install("com.example.store", Intent.ACTION_VIEW, "market");
        install("com.example.otherbrowser", Intent.ACTION_VIEW, "http");
        mController = Phone.launch(new Intent(Intent.ACTION_MAIN));
        mActivity = mController.get();
        // Loading a page gives the single tab that later tests compare against as mPage.
        type("http://example.com/news.html");
        mTabs = mActivity.getTabManager();
        mPage = mTabs.getCurrentTab();
        mDownloads = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Drops any activity starts left from setup, so each test's getNextStartedActivity sees
        // only what that test caused.
        mPhoneApps.clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        mPhone.close();
    }

    @Test
    public void longPressMenuOffersOnlyTheEntriesThatApply() {
        // An http link with an https image gives all four entries in this order. An about:blank
        // link with a data image gives only view image. An ftp link with mediaFlags 1 keeps only
        // open in new tab.
        assertEquals(Arrays.asList(R.id.longpress_open_new_tab, R.id.longpress_view_image, R.id.longpress_save,
                R.id.longpress_save_image), entries(longPress(LINK, "https://example.com/i.png", 0)));
        assertEquals(Arrays.asList(R.id.longpress_view_image), entries(longPress("about:blank", "data:image/png;base64,AA", 0)));
        assertEquals(Arrays.asList(R.id.longpress_open_new_tab), entries(longPress("ftp://example.com/f", IMAGE, 1)));
    }

    @Test
    public void bundleWithNeitherLinkNorImageOpensNoMenu() {
        // An empty link with no image opens no dialog, so longPress returns null.
        assertNull(longPress("", null, 0));
    }

    @Test
    public void openInNewTabAndViewImageOpenNewCurrentTabsOwnedByTheCurrent() {
        choose(longPress(LINK, IMAGE, 0), R.id.longpress_open_new_tab);
        PageRenderView linkTab = mTabs.getCurrentTab();
        // The image is pressed while the link tab is current, so the link tab becomes the owner of
        // the image tab.
        choose(longPress(null, IMAGE, 0), R.id.longpress_view_image);
        PageRenderView imageTab = mTabs.getCurrentTab();

        // Three tabs in all: the setUp page, the link tab and the image tab.
        assertEquals(3, mTabs.count());
        assertEquals(LINK, linkTab.getUrl());
        assertTrue(linkTab.isLaunchedFromOwner());
        assertEquals(mPage.getId(), linkTab.getOwnerTabId());
        assertEquals(IMAGE, imageTab.getUrl());
        assertEquals(linkTab.getId(), imageTab.getOwnerTabId());
    }

    @Test
    public void saveLinkAndSaveImageEnqueueDownloads() {
        // The two presses enqueue requests 0 and 1 in that order. Each file name is the last path
        // segment of its URL, and no tab is opened.
        choose(longPress("http://example.com/files/report.pdf", IMAGE, 0), R.id.longpress_save);
        choose(longPress("http://example.com/files/report.pdf", IMAGE, 0), R.id.longpress_save_image);

        assertDownload(0, "http://example.com/files/report.pdf", "report.pdf");
        assertDownload(1, IMAGE, "i.png");
        assertEquals(1, mTabs.count());
    }

    @Test
    public void finishedDownloadTellsWhetherItCompleted() {
        choose(longPress("http://example.com/files/report.pdf", null, 0), R.id.longpress_save);
        // Request 0 is the one just enqueued; changing its status between two completion
        // broadcasts for id 0 checks both toasts.
        DownloadManager.Request download = shadowOf(mDownloads).getRequest(0);
        shadowOf(download).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals(mActivity.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());

        shadowOf(download).setStatus(DownloadManager.STATUS_FAILED);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals(mActivity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnDownloadNotificationOpensDownloadsViewOrSaysNoAppCan() throws Exception {
        // With activity checking on, starting an activity that nothing resolves fails, and the app
        // reports this with the app unavailable toast.
        mPhoneApps.checkActivities(true);
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        assertEquals(mActivity.getString(R.string.app_unavailable), ShadowToast.getTextOfLatestToast());

        // Once an app handles ACTION_VIEW_DOWNLOADS, the same broadcast starts that app.
        install("com.example.downloads", DownloadManager.ACTION_VIEW_DOWNLOADS, null);
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, mPhoneApps.getNextStartedActivity().getAction());
    }

    @Test
    public void linkToFileDownloadsAndClosesTheTabOpenedForIt() {
        // Opening a link to an apk file in a new tab becomes a download instead: the tab created
        // for it is closed and the setUp page is current again.
        choose(longPress("http://example.com/files/app.apk", null, 0), R.id.longpress_open_new_tab);

        assertDownload(0, "http://example.com/files/app.apk", "app.apk");
        assertEquals(1, mTabs.count());
        assertSame(mPage, mTabs.getCurrentTab());
    }

    @Test
    public void newWindowOpensNewCurrentTabForItsWebContents() {
        Bundle data = new Bundle();
        // The new-window broadcast carries the engine's web contents as an int under
        // NativewebContent.
        data.putInt("NativewebContent", 42);
        broadcast(new Intent("AddNewContent").putExtra("AddNewContentData", data));

        assertEquals(2, mTabs.count());
        assertNotSame(mPage, mTabs.getCurrentTab());
        assertEquals("about:blank", mTabs.getCurrentTab().getUrl());
    }

    @Test
    public void mailAndStoreLinksStartTheirAppsAndTheTabStays() {
        // Each typed URL goes to the installed app for its scheme instead of loading in the tab;
        // canGoBack false shows the page never navigated.
        type("mailto:someone@example.com");
        assertEquals("mailto:someone@example.com", mPhoneApps.getNextStartedActivity().getDataString());
        type("market://details?id=com.example.game");
        assertEquals("market://details?id=com.example.game", mPhoneApps.getNextStartedActivity().getDataString());
        assertEquals(1, mTabs.count());
        assertFalse(mPage.canGoBack());
    }

    @Test
    public void intentLinkStartsTheAppThatTakesItsDataAsABrowsableLink() {
        // The intent URI's scheme extra becomes the data's scheme. The started intent carries the
        // BROWSABLE category and no component, even though the URI names one.
        type("intent://details?id=com.example.game#Intent;scheme=market;component=com.example.store/.Main;end");
        Intent started = mPhoneApps.getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
    }

    @Test
    public void telAndWtaiLinksDialTheNumber() {
        choose(longPress("tel:5551234", null, 0), R.id.longpress_open_new_tab);
        assertEquals("tel:5551234", mPhoneApps.getNextStartedActivity().getDataString());
        // A wtai link with the number after the semicolon becomes the same tel URI, sent with
        // ACTION_VIEW.
        choose(longPress("wtai://wp/mc;5551234", null, 0), R.id.longpress_open_new_tab);
        Intent dial = mPhoneApps.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
    }

    @Test
    public void httpUrlTheBrowserHandlesLoadsInTheTab() {
        // Although the other browser takes http, no activity starts and the tab navigates, so
        // canGoBack turns true.
        type("http://example.com/sport.html");
        assertNull(mPhoneApps.getNextStartedActivity());
        assertTrue(mPage.canGoBack());
    }

    @Test
    public void tabWithInterceptionDisabledLoadsWithoutAskingOtherApps() {
        // After the refresh button is tapped, a typed mailto URL loads in the tab itself rather
        // than starting the mail app.
        mActivity.findViewById(R.id.refresh_button).performClick();
        Phone.settle();
        type("mailto:someone@example.com");
        assertTrue(mPage.canGoBack());

        // The browser sends a URL to itself
        mController.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"))
                .setClass(mActivity, BrowserActivity.class)).resume();
        // A VIEW intent that the browser sends to its own activity opens a second tab, which
        // finishes loading without starting the store app.
        Phone.settle();
        assertEquals(2, mTabs.count());
        assertTrue(mTabs.getCurrentTab().isLoadingDone());
        assertNull(mPhoneApps.getNextStartedActivity());
    }

    @Test
    public void shutdownInBackgroundInTabsViewSavesTheBrowserView() {
        mActivity.findViewById(R.id.tabs).performClick();
        Phone.settle();
        assertTrue(mActivity.isMultiTabsViewState());
        mController.pause();
        // The shutdown broadcast arrives while the activity is paused in the tabs view; the
        // activity is then stopped and destroyed.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        mController.stop().destroy();

        BrowserActivity restarted = Phone.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The restarted activity opens in the browser view, not in the tabs view it was left in.
        assertTrue(restarted.isBrowserViewState());
    }

    // An app of the phone that handles the action (for links of the scheme)
    private static void install(String packageName, String action, String scheme) throws Exception {
        // Each fake app is one activity named Main in its package, matched by a filter with the
        // DEFAULT and BROWSABLE categories. A null scheme gives an action-only filter, as used for
        // the downloads view.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private void type(String text) {
        Phone.go(mActivity, text);
    }

    private void broadcast(Intent intent) {
        mActivity.sendBroadcast(intent);
        Phone.settle();
    }

    // Plays the engine's long press on the page; returns the menu shown, or null
    private AlertDialog longPress(String link, String image, int mediaFlags) {
        // Closing and forgetting the previous menu lets getLatestDialog return null when this
        // press opens no menu.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
            ShadowDialog.reset();
        }
        Bundle data = new Bundle();
        data.putString("linkURL", link);
        data.putString("imageSrcURL", image);
        data.putInt("mediaFlags", mediaFlags);
        // broadcast settles the looper, so any menu this press opens is already showing when it is
        // read.
        broadcast(new Intent("web_context_menu_event").putExtra("webContextMenuData", data));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Integer> entries(AlertDialog menu) {
        List<Integer> ids = new ArrayList<Integer>();
        // Menu rows are MenuItems, and their ids give the entries in the order shown.
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            ids.add(((MenuItem) entries.getItem(i)).getItemId());
        }
        return ids;
    }

    private static void choose(AlertDialog menu, int id) {
        // Taps the row at the id's position among the shown entries, then settles so the chosen
        // action has run.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(id));
        Phone.settle();
    }

    private void assertDownload(long id, String url, String fileName) {
        // Requests are looked up by the id the shadow DownloadManager assigned; the tests expect
        // these to count up from 0 in enqueue order.
        DownloadManager.Request request = shadowOf(mDownloads).getRequest(id);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        // Only the destination's last segment is compared, so the directory the app chose is not
        // checked.
        assertEquals(fileName, shadowOf(request).getDestination().getLastPathSegment());
    }
}
