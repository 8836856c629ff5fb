package com.nokia.xpress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nokia.xpress.activities.BrowserActivity;
import com.nokia.xpress.configuration.SearchEngineConfiguration;
import com.nokia.xpress.memory.MemoryManager;
import com.nokia.xpress.preferences.XpressSharedPreferences;
import com.nokia.xpress.services.ServiceHelper;
import com.nokia.xpress.stubs.ServicesServer;

import org.chromium.content.common.IChildProcessMemoryCallback;
import org.chromium.content.common.IChildProcessService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the phone's part around the app in the start and in tests: the device's storage, the soft keyboard,
 * the network (the replacement services of stubs/services) and the time the app's background work takes.
 */
public final class Phone {
    private static final int FREE_BLOCKS = 100000; // 4 KB blocks: 400 MB free

    private final ServicesServer mServices;
    /**
     * This is static so rendererMemoryCallback can reach it. Each new Phone's binding overwrites
     * it.
     */
    private static IChildProcessMemoryCallback sMemoryCallback;

    /** Starts the replacement services and points the app at them; registers free storage. */
    public Phone() throws Exception {
        // This runs before the services start, so no singleton from an earlier run keeps an old
        // port or configuration.
        freshProcess();
        mServices = ServicesServer.start();
        // NXN and Bing addresses are fixed in the code: reach them through the JVM's standard proxy settings.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServices.getPort()));
        Application context = RuntimeEnvironment.getApplication();
        // The engine's renderer processes, which BrowserActivity binds to hear of their memory pressure.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, "org.chromium.content.app.SandboxedProcessService0"),
                new IChildProcessService.Stub() {
                    @Override
                    public void setMemoryCallback(IChildProcessMemoryCallback callback) {
                        sMemoryCallback = callback;
                    }
                });
        // The configuration server's address is a backdoor setting of the app.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("search_engine_host", "http://127.0.0.1")
                .putString("search_engine_port", String.valueOf(mServices.getPort()))
                .commit();
        setFreeStorage(context, true);
    }

    /** The app's singletons live as long as its process: each run or test, and a restart, starts a new one. */
    public static void freshProcess() throws Exception {
        // ServiceHelper keeps its instance in mServiceHelper, the others in mInstance. Renaming
        // any of these fields makes getDeclaredField throw.
        for (Class<?> c : new Class<?>[] {SearchEngineConfiguration.class, XpressSharedPreferences.class, ServiceHelper.class}) {
            Field field = c.getDeclaredField(c == ServiceHelper.class ? "mServiceHelper" : "mInstance");
            field.setAccessible(true);
            // The target is null because these are static fields.
            field.set(null, null);
        }
        MemoryManager.unregisterAllMemoryComponents();
    }

    /** The callback the app handed to the renderer processes for their memory signals. */
    public static IChildProcessMemoryCallback rendererMemoryCallback() {
        return sMemoryCallback;
    }

    public ServicesServer services() {
        return mServices;
    }

    /** Lets the app's background work end, then stops the replacement services. */
    public void close() {
        // Settling first lets pending background work still reach the services before they stop.
        settle();
        mServices.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Registers the device's storage for the app's files as free or full. */
    public static void setFreeStorage(Context context, boolean free) {
        // The arguments are total, free and available blocks. Full storage keeps the total but has
        // 0 free and 0 available.
        ShadowStatFs.registerStats(context.getFilesDir(), FREE_BLOCKS, free ? FREE_BLOCKS : 0, free ? FREE_BLOCKS : 0);
    }

    /** Starts BrowserActivity with the intent, as the launcher or another app does, and waits until it settles. */
    public static ActivityController<BrowserActivity> launch(Intent intent) {
        // setup runs the activity through create, start, resume and visible.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper (advancing its clock) until the app's background tasks are done and nothing is due. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 100 rounds of 100 ms of looper time, so about 10 s. If it is still busy after
        // that, it returns without failing.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // A zero time means nothing is scheduled on the main looper.
            if (!busy && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                return;
            }
            if (busy) {
                try {
                    // It sleeps only while pool threads run, since they advance in real time and
                    // not with the looper clock.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The user taps the address bar, types the text and presses Enter. */
    public static void go(Activity activity, String text) {
        EditText addressBar = (EditText) activity.findViewById(R.id.url);
        // Focus is given and settled before the text changes, so the focus handlers run on an
        // empty bar.
        addressBar.requestFocus();
        settle();
        addressBar.setText(text);
        addressBar.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** Plays the soft keyboard: it shrinks the activity's content by more than 100 px when it goes up. */
    public static void keyboard(Activity activity, boolean up) {
        View content = activity.findViewById(android.R.id.content);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // 300 px is well over the 100 px shrink the doc above requires. MATCH_PARENT restores the
        // full height.
        params.height = up ? content.getHeight() - 300 : ViewGroup.LayoutParams.MATCH_PARENT;
        content.setLayoutParams(params);
        settle();
    }
}
