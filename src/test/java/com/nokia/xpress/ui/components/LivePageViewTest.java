/*
 * Exercises the live page, a list of news stories shown in the browser's view flipper, with its
 * preference switched on before each launch. Stories and their images arrive on the app's own
 * threads. Tests therefore poll with await(), which settles the phone until a condition holds.
 * They also use running(), which looks for a named method on any thread's stack to tell whether a
 * feed or image request is still in progress. child() maps an adapter position to a visible child,
 * so a position must be on screen before the text() or image() helpers read it.
 */
package com.nokia.xpress.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nokia.xpress.Phone;
import com.nokia.xpress.R;
import com.nokia.xpress.activities.BrowserActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The live page of news stories (issue 6), with the lpv_enabled preference on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for the title split
public class LivePageViewTest {
    /**
     * Ids of the five stories whose images are expected as files named id + .image. The sixth
     * story, at position 5, has no image.
     */
    private static final String[] IMAGE_IDS = {"a1f03c2e", "b7d4e910", "c25a8b77", "d9e16f03", "e4b0c5d8"};
    private Phone mPhone;
    private Context mContext;
    private ActivityController<BrowserActivity> mController;
    private BrowserActivity mActivity;
    private LivePageView mView;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone();
        mContext = RuntimeEnvironment.getApplication();
        // The preference is written before launch so the activity starts with the live page on.
        // commit() writes synchronously, so the value is in place before the activity reads it.
        setLivePage(true);
    }

    @After
    public void tearDown() {
        mPhone.close();
    }

    @Test
    public void storiesShowSplitTitleUpperCasedSourceAndDescription() {
        launch();
        assertSame(mView, ((ViewFlipper) mActivity.findViewById(R.id.view_flipper)).getCurrentView());
        // The feed yields six stories. The first title is too long for one line and is split
        // across two TextViews, so their concatenation must rebuild the whole title.
        await(() -> mView.getCount() == 6);
        String line1 = text(0, R.id.livepage_title_line1);
        String line2 = text(0, R.id.livepage_title_line2);
        assertFalse(line2.isEmpty());
        assertEquals("City marathon draws a record field of 40,000 runners", line1 + line2);
        assertEquals("CITYNEWS.EXAMPLE", text(0, R.id.livepage_source));
        assertTrue(text(0, R.id.livepage_description).startsWith("Runners from 90 countries lined up at dawn"));
    }

    @Test
    public void shortTitleInARecycledRowLeavesTheSecondLineEmpty() {
        launch();
        await(() -> mView.getCount() == 6);
        // Scrolls half a view height at a time, at most 20 times, until position 5 is on screen.
        // The row that shows it may be reused from one that held a split title, so an empty second
        // line shows that the old text is cleared.
        for (int i = 0; i < 20 && mView.getLastVisiblePosition() < 5; i++) { // rows scrolled out are reused for those coming in
            mView.scrollListBy(mView.getHeight() / 2);
            Phone.settle();
        }
        assertEquals("Data rules vote next week", text(5, R.id.livepage_title_line1));
        assertEquals("", text(5, R.id.livepage_title_line2));
    }

    @Test
    public void imagesAreSavedAtComputedSizeShownAndStaleOnesDeleted() throws Exception {
        // An image file for an id not in the feed is created before launch. Waiting until it is
        // gone shows that stale images are deleted.
        File stale = new File(mContext.getFilesDir(), "0badcafe.image"); // a story no longer in the feed
        mContext.openFileOutput(stale.getName(), Context.MODE_PRIVATE).close();
        launch();
        await(() -> mView.getCount() == 6 && !stale.exists());
        for (String id : IMAGE_IDS) {
            assertTrue(id, new File(mContext.getFilesDir(), id + ".image").exists());
        }
        assertFalse(new File(mContext.getFilesDir(), "f6183ad2.image").exists());
        // 640x360 is scaled to the height 260 and cropped to the width 456.
        Bitmap saved = BitmapFactory.decodeStream(mContext.openFileInput("a1f03c2e.image"));
        // Scaling 640x360 to height 260 gives a width of about 462, which the crop cuts down to
        // 456. The saved file has this size, and so does the bitmap shown for it.
        assertEquals(456, saved.getWidth());
        assertEquals(260, saved.getHeight());
        assertEquals(456, ((BitmapDrawable) image(0).getDrawable()).getBitmap().getWidth());

        mView.setSelection(5); // the story without an image
        Phone.settle();
        // setSelection brings position 5 on screen so child() can reach it. Its image falls back
        // to the default empty-state drawable.
        assertEquals(R.drawable.livepage_default_empty_state, shadowOf(image(5).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingImageExpandsAndCollapsesAndFullStoryOpensTab() {
        launch();
        await(() -> mView.getCount() == 6);
        View toolbar = mActivity.findViewById(R.id.url_toolbar);

        // The first tap on an image opens that story's summary, hides the URL toolbar and makes
        // that story the live page's current item. A second tap returns to the teaser view and
        // brings the toolbar back.
        image(1).performClick();
        Phone.settle();
        assertEquals(LivePageView.SUMMARY_VIEW, mView.getMode());
        assertNotEquals(View.VISIBLE, toolbar.getVisibility());
        assertSame(mView.getItemAtPosition(1), mView.getLivePageItem());

        image(1).performClick();
        Phone.settle();
        assertEquals(LivePageView.TEASER_VIEW, mView.getMode());
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        image(1).performClick();
        Phone.settle();
        // A third tap reopens the summary. That row's full-story button then loads the story's URL
        // in a new tab and flips to the page frame.
        child(1).findViewById(R.id.livepage_full_story).performClick();
        Phone.settle();
        assertSame(mActivity.findViewById(R.id.prv_frame),
                ((ViewFlipper) mActivity.findViewById(R.id.view_flipper)).getCurrentView());
        assertEquals(1, mActivity.getTabManager().count());
        assertEquals("http://www.dailyledger.example/transport/high-speed-line-opens",
                mActivity.getTabManager().getCurrentTab().getUrl());
    }

    @Test
    public void modeButtonSwitchesViewsPauseStopsImagesAndPreferenceOffResets() throws Exception {
        launch();
        // Also waits for the first image requests to end, so later calls to running() see only
        // requests started by the resume below.
        await(() -> mView.getCount() == 6 && !running("NxnConnector", "requestImages"));
        ViewFlipper flipper = (ViewFlipper) mActivity.findViewById(R.id.view_flipper);
        // The two mode icons flip the view flipper between the page frame and the live page.
        mActivity.findViewById(R.id.live_view_icon).performClick();
        Phone.settle();
        assertSame(mActivity.findViewById(R.id.prv_frame), flipper.getCurrentView());
        mActivity.findViewById(R.id.browser_view_icon).performClick();
        Phone.settle();
        assertSame(mView, flipper.getCurrentView());

        // The image service hangs on a request of its own; back in the app, the images are fetched again.
        for (String id : IMAGE_IDS) {
            // Deleting the saved images makes the resume below fetch them again.
            mContext.deleteFile(id + ".image");
        }
        // A raw POST that declares 99 body bytes but sends none keeps the server's feed handler
        // waiting for as long as this socket stays open.
        try (Socket hang = new Socket("127.0.0.1", mPhone.services().getPort())) {
            OutputStream out = hang.getOutputStream();
            out.write("POST /feed/whatshot HTTP/1.1\r\nHost: x\r\nContent-Length: 99\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            await(() -> running("ServicesServer", "handleFeed"));
            // Pausing and resuming starts a new image fetch. The second pause comes while that
            // fetch runs, and the test later expects the last image not to be saved.
            mController.pause().resume();
            await(() -> running("NxnConnector", "requestImages"));
            mController.pause();
        }
        // Waits until requestImages is on no thread's stack before checking that the last image
        // file was not written.
        await(() -> !running("NxnConnector", "requestImages"));
        assertFalse(new File(mContext.getFilesDir(), IMAGE_IDS[4] + ".image").exists());

        // With the preference turned off while the activity is paused, resuming must empty the
        // live page and hide the mode toggle.
        setLivePage(false);
        mController.resume();
        Phone.settle();
        assertEquals(0, mView.getCount());
        assertEquals(View.GONE, mActivity.findViewById(R.id.mode_toggle_button).getVisibility());
    }

    @Test
    public void failingFeedLeavesLivePageEmpty() {
        // With the services failing, the stories request ends with nothing. The activity must stay
        // open, showing an empty live page.
        mPhone.services().setFailing(true);
        launch();
        await(() -> !running("NxnConnector", "requestStoriesFromNxn"));
        Phone.settle();
        assertFalse(mActivity.isFinishing());
        assertSame(mView, ((ViewFlipper) mActivity.findViewById(R.id.view_flipper)).getCurrentView());
        assertEquals(0, mView.getCount());
    }

    private void setLivePage(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("lpv_enabled", on).commit();
    }

    private void launch() {
        mController = Phone.launch(new Intent(Intent.ACTION_MAIN));
        mActivity = mController.get();
        mView = (LivePageView) mActivity.findViewById(R.id.live_page_view);
    }

    private View child(int position) {
        // getChildAt takes an index among the visible children, so the adapter position is offset
        // by the first visible one. A position off screen yields null.
        return mView.getChildAt(position - mView.getFirstVisiblePosition());
    }

    private ImageView image(int position) {
        return (ImageView) child(position).findViewById(R.id.livepage_image);
    }

    private String text(int position, int id) {
        return ((TextView) child(position).findViewById(id)).getText().toString();
    }

    /** Whether a thread is running the method of the class (the app's feed thread, the server's handler). */
    private static boolean running(String className, String method) {
        // Matching the class name by suffix lets callers pass a simple name. The first match on
        // any thread's stack returns true.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().endsWith(className) && element.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the phone run (the feed and images arrive on threads of the app's own) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Polls up to 200 times, 25 ms apart (about 5 seconds), settling the phone each time. An
        // interrupt ends polling early. A final settle and check fail the test with "timed out" if
        // the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Phone.settle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        Phone.settle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
