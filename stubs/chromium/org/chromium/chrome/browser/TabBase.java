// Stands in for Chromium's TabBase (plain stand-in: no network, no page rendering).
package org.chromium.chrome.browser;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.nokia.xpress.activities.keyboard_event.KeyboardStateListener;
import com.nokia.xpress.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chromium.components.navigation_interception.NavigationParams;
import org.chromium.content.browser.ContentView;
import org.chromium.ui.gfx.NativeWindow;

/**
 * A tab: its content view, its back list and its navigations. A navigation fetches nothing: its
 * progress steps are posted on the main looper and it completes with the URL's host as title.
 * A navigation to a file is handed to the DownloadManager instead.
 */
public class TabBase {
    private static final String BLANK_URL = "about:blank";
    private static final String DEFAULT_SCHEME = "http://";
    // Pages, and the images the engine shows as a page of their own
    private static final List<String> PAGE_EXTENSIONS = Arrays.asList("html", "htm", "php", "asp", "aspx", "jsp",
            "png", "jpg", "jpeg", "gif", "webp", "bmp");
    private static final Uri HISTORY_URI = Uri.parse("content://org.chromium.chrome.browser.ChromeBrowserProvider/history");
    private static final int PROGRESS_STEP = 25;
    private static final int PROGRESS_DONE = 100;

    private final Context mContext;
    private final ContentView mContentView;
    private final InterceptNavigationDelegateImpl mInterceptNavigationDelegate;
    private final List<TabObserver> mObservers = new ArrayList<TabObserver>();
    private final List<String> mBackList = new ArrayList<String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mBackIndex = -1;
    private String mUrl;
    private int mProgress;
    private boolean mLoading;
    private boolean mContentRedrawn;

    private final Runnable mProgressStep = new Runnable() {
        @Override
        public void run() {
            setProgress(mProgress + PROGRESS_STEP);
            if (mProgress < PROGRESS_DONE) {
                mHandler.post(this);
            } else {
                completeLoad();
            }
        }
    };

    public TabBase(Context context, String url, NativeWindow window) {
        mContext = context;
        mContentView = new ContentView(context);
        mInterceptNavigationDelegate = new InterceptNavigationDelegateImpl(context);
        mUrl = url;
    }

    public TabBase(Context context, int nativeWebContents, NativeWindow window) {
        this(context, BLANK_URL, window);
    }

    /**
     * Loads the URL (http:// is added when it has no scheme) unless the navigation delegate takes it;
     * a file is downloaded instead.
     */
    public void loadUrlWithSanitization(String url) {
        if (Uri.parse(url).getScheme() == null) {
            url = DEFAULT_SCHEME + url;
        }
        if (mInterceptNavigationDelegate.shouldIgnoreNavigation(new NavigationParams(url))) {
            return;
        }
        if (isFile(url)) {
            // The engine turns a navigation into a download once the response arrives, not within this call.
            final String fileUrl = url;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    download(fileUrl);
                    for (TabObserver observer : mObservers) {
                        observer.onDownloadStarted(TabBase.this);
                    }
                }
            });
            return;
        }
        addEntry(url);
    }

    /**
     * Loads a blank page in place of the HTML (nothing is rendered here).
     */
    public void loadHtml(String html) {
        addEntry(BLANK_URL);
    }

    /**
     * Lets the next navigation through without asking the navigation delegate.
     */
    public void bypassInterceptNavigation() {
        mInterceptNavigationDelegate.setActivityFilterBypass(true);
    }

    /**
     * Downloads the URL with the DownloadManager.
     */
    public void downloadFromContextMenu(String url) {
        download(url);
    }

    public boolean canGoBack() {
        return mBackIndex > 0;
    }

    /**
     * Loads the previous page of the back list.
     *
     * @return false when there is none
     */
    public boolean back() {
        if (!canGoBack()) {
            return false;
        }
        mBackIndex--;
        load(mBackList.get(mBackIndex));
        return true;
    }

    /**
     * Reloads the current page unless the navigation delegate takes it.
     */
    public void refresh() {
        if (mUrl != null && !mInterceptNavigationDelegate.shouldIgnoreNavigation(new NavigationParams(mUrl))) {
            load(mUrl);
        }
    }

    /**
     * Ends the current load.
     */
    public void stop() {
        if (mLoading) {
            mHandler.removeCallbacks(mProgressStep);
            mLoading = false;
            setProgress(PROGRESS_DONE);
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isLoadingDone() {
        return !mLoading && mProgress == PROGRESS_DONE;
    }

    public int getProgress() {
        return mProgress;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Adds the observer unless it was added already.
     */
    public void addObserver(TabObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    /**
     * Sets the listener told of the keyboard a page's text field brings up (pages here have none).
     */
    public void setKeyboardListener(KeyboardStateListener listener) {
    }

    /**
     * Marks the load of a new window's content started (its load began with loadUrlWithSanitization here).
     */
    public void setLoadStart() {
    }

    /**
     * Pauses the page (nothing runs in it here).
     */
    public void pause() {
    }

    /**
     * Resumes the page (nothing runs in it here).
     */
    public void resume() {
    }

    /**
     * Ends the current load and removes the content view from its parent.
     */
    public void destroy() {
        mHandler.removeCallbacks(mProgressStep);
        ViewGroup parent = (ViewGroup) mContentView.getParent();
        if (parent != null) {
            parent.removeView(mContentView);
        }
    }

    public ContentView getContentView() {
        return mContentView;
    }

    /**
     * @return the content view drawn into a bitmap
     */
    public Bitmap getBitmap() {
        return mContentView.getBitmap();
    }

    /**
     * @return whether the content was redrawn (by a completed load) since the flag was last cleared
     */
    public boolean contentWasRedrawn() {
        return mContentRedrawn;
    }

    public void setContentRedrawn(boolean value) {
        mContentRedrawn = value;
    }

    /**
     * @return the site instance id: 0, there is no renderer here
     */
    public int getSiteInstanceId() {
        return 0;
    }

    /**
     * Measures the renderer's memory: there is no renderer process here.
     */
    public void computeMemoryUsage() {
    }

    public int getSharedMemory() {
        return 0;
    }

    public int getPrivateMemory() {
        return 0;
    }

    // A URL whose last path segment has an extension other than a page's names a file
    private static boolean isFile(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        return dot >= 0 && !PAGE_EXTENSIONS.contains(segment.substring(dot + 1).toLowerCase());
    }

    private void download(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Util.guessFileName(url, null, null));
        ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    // A new entry replaces the entries after the current one; loading the current URL again adds none
    private void addEntry(String url) {
        if (mBackIndex < 0 || !url.equals(mBackList.get(mBackIndex))) {
            mBackList.subList(mBackIndex + 1, mBackList.size()).clear();
            mBackList.add(url);
            mBackIndex++;
        }
        load(url);
    }

    private void load(String url) {
        mHandler.removeCallbacks(mProgressStep);
        mUrl = url;
        mLoading = true;
        mProgress = 0;
        for (TabObserver observer : mObservers) {
            observer.onLoadBegan(this);
        }
        mHandler.post(mProgressStep);
    }

    private void setProgress(int progress) {
        mProgress = progress;
        for (TabObserver observer : mObservers) {
            observer.onLoadProgressChanged(this, progress);
        }
    }

    private void completeLoad() {
        String url = mUrl;
        String title = Uri.parse(url).getHost();
        mLoading = false;
        mContentRedrawn = true;
        for (TabObserver observer : mObservers) {
            observer.onUpdateUrl(this, url);
            observer.onTitleChanged(this, title);
            observer.onLoadCompleted(this);
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("date", System.currentTimeMillis());
        mContext.getContentResolver().insert(HISTORY_URI, values);
    }
}
