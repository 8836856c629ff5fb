/*
 * A browser tab view that wraps a TabBase created once the render surface is ready. It forwards
 * navigation calls to the tab after checking free file-system space and passes the tab's observer
 * events on to a single PageRenderViewListener. The view also saves and restores its title, URL,
 * timestamps and id as JSON, and keeps a thumbnail in a file named after its view id. It reports a
 * fixed memory cost to the memory manager and turns vertical touch drags into scroll callbacks.
 * initialize must supply the shared NativeWindow before any view becomes ready to render.
 */
package com.nokia.xpress.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.nokia.xpress.activities.keyboard_event.KeyboardStateListener;
import com.nokia.xpress.memory.FSManager;
import com.nokia.xpress.memory.MemoryComponent;
import com.nokia.xpress.memory.MemoryManager;
import com.nokia.xpress.preferences.XpressSharedPreferences;
import com.nokia.xpress.utils.FileUtils;
import com.nokia.xpress.utils.JSONHelper;
import com.nokia.xpress.utils.Log;
import com.nokia.xpress.utils.Saveable;

import org.chromium.chrome.browser.TabBase;
import org.chromium.chrome.browser.TabObserver;
import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.ui.gfx.NativeWindow;
import org.json.JSONObject;

public class PageRenderView
       extends ContentViewRenderView
       implements View.OnTouchListener, MemoryComponent, Saveable, TabObserver, Comparable<PageRenderView> {
    private static final String TAG = "PageRenderView";

    /**
     * Used three ways: as the top padding, as the negative Y offset, and as extra height added to
     * the measured height spec.
     */
    public static final int TITLE_BAR_HEIGHT = 80;

    public interface PageRenderViewListener {
        public void onPageCreated(PageRenderView page);
        public void onPageProgressChanged(PageRenderView tab, int progress);
        public void onPageUrlChanged(PageRenderView page, String url);
        public void onPageScrollUp(PageRenderView page);
        public void onPageScroll(PageRenderView page, int yDiff);
        public void onPageInsufficientFsSpace(PageRenderView page);
        public void onTabUpdated(PageRenderView tab, Bitmap thumbnail);
    }

    /**
     * Reported by getMemoryCost only while a TabBase exists; once the tab is destroyed the cost
     * drops to 0.
     */
    public static final int MEMORY_COST_PER_TAB = 25;

    /**
     * Keys written by save and read by restore, alongside a "_version_" key that is currently 1.
     */
    private static final String JSON_TITLE_KEY         = "title";
    private static final String JSON_URL_KEY           = "url";
    private static final String JSON_CREATION_TIME_KEY = "creation";
    private static final String JSON_LAST_ACCESSED_KEY = "last_accessed";
    private static final String JSON_UID_KEY           = "uid";

    // if this tab is created by another tab, the requesting tab id is stored
    private boolean mLaunchedFromOwner = false;
    /**
     * -1 means no owner tab has been set.
     */
    private int mOwnerTabId = -1;
    /**
     * Cleared when a load completes, or when a download starts while a listener is set.
     */
    private boolean mIsEmptyWindow = true;

    /**
     * When true, loadUrl and refresh call bypassInterceptNavigation before navigating.
     */
    private boolean mInterceptNavigationDelegateDisabled = false;

    /**
     * Null until onReadyToRender and again after destroy; every forwarding method checks for null
     * first.
     */
    private TabBase   mTab;
    private String    mTitle;
    private long      mCreationTime;
    private long      mLastAccessedTime;
    private String    mUrl;
    /**
     * 0 means there is no existing web contents to wrap. A nonzero value makes onReadyToRender
     * build the tab around it, and destroy resets it to 0.
     */
    private int nativeWebContent;

    private GestureDetector mGestureDetector;
    private Scroller mScroller;
    /**
     * Raw screen Y captured at ACTION_DOWN; each move reports its offset from this point.
     */
    private int mScrollY;

    private PageRenderViewListener mListener;

    KeyboardStateListener mKeyboardListener;

    /**
     * Shared by all instances. It is set by initialize and cleared by staticDestroy.
     */
    private static NativeWindow nativeWindow = null;

    public static synchronized NativeWindow getNativeWindow() {
        return nativeWindow;
    }
    public static synchronized void initialize(NativeWindow nativeWindow) {
        PageRenderView.nativeWindow = nativeWindow;
    }

    /**
     * The top padding pushes the child content down by TITLE_BAR_HEIGHT, and setY moves the whole
     * view up by the same amount. The content therefore starts at the view's original top, while
     * the padded strip sits above it.
     */
    public PageRenderView(Context c) {
        super(c);
        setId(XpressSharedPreferences.getInstance().getUniqueTabId());

        mTitle            = "";
        mCreationTime     = System.currentTimeMillis();
        // With MAX_VALUE, a tab that has never been accessed sorts ahead of every accessed tab in
        // compareTo's descending order.
        mLastAccessedTime = Long.MAX_VALUE;
        mUrl              = "";
        mListener         = null;
        nativeWebContent  = 0;

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setSurfaceVisibility(View.VISIBLE);
        // Set window background to be white
        setBackgroundColor(Color.WHITE);
        setClipToPadding(false);
        setPadding(0, PageRenderView.TITLE_BAR_HEIGHT, 0, 0);
        setY(-TITLE_BAR_HEIGHT);
        initGestures();
        this.setOnTouchListener(this);

    }

    /**
     * The nonzero native pointer is only stored here; the tab itself is built later, in
     * onReadyToRender.
     */
    public PageRenderView(Context c, int nativeWebContent) {
        this(c);
        this.nativeWebContent = nativeWebContent;
    }

    public PageRenderView(Context c, int nativeWebContent, KeyboardStateListener keyboardListener) {
        this(c, nativeWebContent);
        this.mKeyboardListener = keyboardListener;
    }

    /**
     * Returns 0 while no tab exists.
     */
    public int getSiteInstanceId() {
        return mTab != null? mTab.getSiteInstanceId() : 0;
    }

    public PageRenderView(Context c, KeyboardStateListener keyboardListener) {
        this(c);
        this.mKeyboardListener = keyboardListener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec+ TITLE_BAR_HEIGHT);

    }

    // These methods should be implemented in  a storage or FS manager
    public String getThumbnailFileName() {
        // For example, view id 42 gives "42_t.jpg". Because the name follows the id, restore's
        // setId changes which file is used.
        return getId() + "_t.jpg";
    }

    /**
     * Saves on the calling thread and does nothing when there is no tab.
     */
    public void updateThumbnail() {
        if (mTab != null) {
            Bitmap thumbnail = mTab.getBitmap();
            FileUtils.saveImage(getContext(), getThumbnailFileName(), thumbnail);
        }
    }

    /**
     * Takes the bitmap now, on the calling thread. The file is written in the background, and the
     * listener is notified afterwards only if the save succeeded.
     */
    private void updateThumbnailAsync(TabBase tab) {
        Bitmap bmp = tab.getBitmap();
        UpdateThumbnailTask task = new UpdateThumbnailTask(this, bmp);
        task.execute();
    }

    public Bitmap getThumbnail() {
        return FileUtils.getImage(getContext(), getThumbnailFileName());
    }

    public void deleteThumbnail() {
        FileUtils.deleteFile(getContext(), getThumbnailFileName());
    }

    /**
     * getTitle returns null from here until onTitleChanged supplies a new title.
     */
    private void resetTitle() {
        mTitle = null;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public long getCreatedTime() {
        return mCreationTime;
    }

    public void updateLastAccessedTime() {
        mLastAccessedTime = System.currentTimeMillis();
    }

    public long getLastAccessedTime() {
        return mLastAccessedTime;
    }

    public void setListener(PageRenderViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setEnabled(boolean b) {
        if (mTab != null && mTab.getContentView() != null) {
            mTab.getContentView().setEnabled(b);
        }
    }

    public boolean isContentViewAvailable() {
        return mTab != null && mTab.getContentView() != null;
    }

    /**
     * Two views are equal when their ids match, and hashCode returns the id, so views stay
     * consistent in hash collections.
     */
    @Override
    public boolean equals(Object another) {
        return (this == another) || (another != null &&
                (another instanceof PageRenderView) &&
                ((PageRenderView)another).getId() == getId());
    }

    @Override
    public int hashCode() {
        return getId();
    }

    /**
     * Sorts by most recent access first: for example, 2000 against 1000 gives -1. Equal times or a
     * null argument give 0.
     */
    @Override
    public int compareTo(PageRenderView another) {
        // Enforce descending order
        if (another == null || mLastAccessedTime == another.mLastAccessedTime)
            return 0;

        return (mLastAccessedTime > another.mLastAccessedTime)? -1: 1;
    }

    /**
     * Creates the tab only once and throws if initialize has not supplied a window. With a native
     * web contents, the tab takes over its URL and loads it. The content view is attached only
     * when it has no parent, and then any URL stored while no tab existed is loaded. After
     * destroy, a later call builds a new empty tab and reloads mUrl this way.
     */
    @Override
    protected void onReadyToRender() {
        if (mTab == null) {
            NativeWindow nativeWindow = PageRenderView.getNativeWindow();
            if (nativeWindow == null) {
                throw new IllegalStateException("Failed to instantiate a tab without a NativeActivityWindow reference.");
            }

            if (nativeWebContent != 0) {
                mTab = new TabBase(getContext(), nativeWebContent, nativeWindow);
                setUrl(mTab.getUrl());
                loadUrl(mUrl);
                mTab.setLoadStart();
            } else {
                mTab = new TabBase(getContext(), null, nativeWindow);
            }
        }

        mTab.addObserver(this);
        mTab.setKeyboardListener(mKeyboardListener);

        ContentView contentView = mTab.getContentView();
        if (contentView.getParent() == null) {
            addView(contentView);
            setCurrentContentView(contentView);
            if (!TextUtils.isEmpty(mUrl)) {
                loadUrl(mUrl);
            }
        }
    }

    public Bitmap getBitmap() {
        return mTab != null? mTab.getContentView().getBitmap(): null;
    }

    /**
     * Without a tab, only the URL is stored, ready for onReadyToRender. When space is low, the
     * listener is told and the URL is still stored, but nothing loads. Otherwise onUpdateUrl
     * notifies the listener, and the assignment at the end sets mUrl to the requested URL.
     */
    public void loadUrl(String url) {
        resetTitle();
        if (mTab != null) {
            if (!isEnoughFsSpace()) {
                Log.debug("Available FS space is below threshold");

                // inform user nothing loaded, insufficient space
                if (mListener != null) {
                    mListener.onPageInsufficientFsSpace(this);
                }
            } else {
                android.util.Log.i(TAG, "Loading url: " + url);
                if (isInterceptNavigationDelegateDisabled()) {
                    mTab.bypassInterceptNavigation();
                }
                mTab.loadUrlWithSanitization(url);
                onUpdateUrl(mTab, url);
            }
        }
        mUrl = url;
    }

    /**
     * Asks the memory manager to free page-load memory before the space check. mUrl is cleared
     * because the content has no address.
     */
    public void loadHtml(String html) {
        resetTitle();
        if (mTab != null) {
            MemoryManager.requestFreeMemory(MemoryManager.PAGELOAD_RESERVED_MEMORY);
            if (!isEnoughFsSpace()) {
                Log.debug("Available FS space is below threshold");

                // inform user nothing loaded, insufficient space
                if (mListener != null) {
                    mListener.onPageInsufficientFsSpace(this);
                }
            } else {
                mTab.loadHtml(html);
                onUpdateUrl(mTab, "");
            }
        }
        mUrl = "";
    }

    public boolean isLoading() {
        return (mTab != null)? mTab.isLoading(): false;
    }

    public void pause() {
        if (mTab != null) {
            mTab.pause();
        }
    }

    public void resume() {
        if (mTab != null) {
            mTab.resume();
        }
    }

    public boolean back() {
        return (mTab != null)? mTab.back(): false;
    }

    public boolean canGoBack() {
        return (mTab != null)? mTab.canGoBack(): false;
    }

    /**
     * The space check runs before the tab check, so the listener can be told about low space even
     * when no tab exists.
     */
    public void refresh() {
        if (!isEnoughFsSpace()) {
            Log.debug("Available FS space is below threshold");

            // inform user free space is insufficient for refresh
            if (mListener != null) {
                mListener.onPageInsufficientFsSpace(this);
            }
        } else if (mTab != null) {
            if (isInterceptNavigationDelegateDisabled()) {
                mTab.bypassInterceptNavigation();
            }
            mTab.refresh();
        }
    }

    public void stop() {
        if (mTab != null) {
            mTab.stop();
        }
    }

    /**
     * Releases the native tab. The title, URL and id are kept, so save still works and a later
     * onReadyToRender can rebuild the tab.
     */
    @Override
    public void destroy() {
        if (mTab != null) {
            MemoryManager.print("** free tab = " + getId());
            mTab.destroy();
            mTab = null;
            nativeWebContent = 0;
        }
    }

    public boolean isEnoughFsSpace() {
        return FSManager.isMbSpaceAvailable(getContext(), FSManager.reservedFSThresholdMegabytes);
    }

    public boolean isEmptyWindow() {
        return mIsEmptyWindow;
    }

    /**
     * Clears the shared window only if it is the one being torn down, so a newer window set by
     * initialize survives.
     */
    public static synchronized void staticDestroy(NativeWindow window) {
        if (window == nativeWindow) {
            nativeWindow = null;
        }
    }

    /**
     * Both bounds are exclusive. For example, with Y -80 and height 880, a rawY strictly between
     * -80 and 800 counts as inside.
     */
    public boolean contains(float rawX, float rawY) {
        // Only the vertical extent of the view is checked
        int minY = (int)this.getY();
        int maxY = (int)this.getY() + getHeight();

        return (minY < rawY && rawY < maxY);
    }

    @Override
    public void onLoadProgressChanged(TabBase tab, int progress) {
        if (mListener != null) {
            mListener.onPageProgressChanged(this, progress);
        }
    }

    @Override
    public void onUpdateUrl(TabBase tab, String url) {
        mUrl = url;
        if (mListener != null) {
            mListener.onPageUrlChanged(this, url);
        }
    }

    /**
     * mIsEmptyWindow stays true if no listener is attached when the download starts.
     */
    @Override
    public void onDownloadStarted(TabBase tab) {
        if (mListener != null) {
            mListener.onPageCreated(this);
            mIsEmptyWindow = false;
        }
    }

    @Override
    public void onCloseTab(TabBase tab) {
    }

    @Override
    public void onTitleChanged(TabBase tab, String title) {
        mTitle = title;
    }

    /**
     * Drops the old thumbnail so a stale image is not shown while the new page loads.
     */
    @Override
    public void onLoadBegan(TabBase tab) {
        deleteThumbnail();

        // Proactively request a certain amount of free memory for the tab
        // to start loading the URL.
        MemoryManager.requestFreeMemory(MemoryManager.PAGELOAD_RESERVED_MEMORY);
    }

    /**
     * On completion the listener receives progress 0, and a new thumbnail is then saved in the
     * background.
     */
    @Override
    public void onLoadCompleted(TabBase tab) {
        mIsEmptyWindow = false;
        onLoadProgressChanged(tab, 0);
        updateThumbnailAsync(tab);
    }

    @Override
    public void save(JSONObject json) throws Exception {
        json.put("_version_", 1);

        json.put(JSON_TITLE_KEY, mTitle);
        json.put(JSON_URL_KEY, mUrl);
        json.put(JSON_CREATION_TIME_KEY, mCreationTime);
        json.put(JSON_LAST_ACCESSED_KEY, mLastAccessedTime);
        json.put(JSON_UID_KEY, getId());
    }

    /**
     * Only version 1 is handled; any other version leaves every field unchanged. getInt throws if
     * "_version_" is missing, and each other field falls back to "" or 0 when absent.
     */
    @Override
    public void restore(JSONObject json) throws Exception {
        int version = json.getInt("_version_");
        switch (version) {
        case 1:
            mTitle            = JSONHelper.getStringFromJSONObject(json, JSON_TITLE_KEY, "");
            mUrl              = JSONHelper.getStringFromJSONObject(json, JSON_URL_KEY, "");
            mCreationTime     = JSONHelper.getLongFromJSONObject  (json, JSON_CREATION_TIME_KEY, 0);
            mLastAccessedTime = JSONHelper.getLongFromJSONObject  (json, JSON_LAST_ACCESSED_KEY, 0);
            // Restoring the id also restores equality, the hash code and the thumbnail file name.
            setId(JSONHelper.getIntFromJSONObject(json, JSON_UID_KEY, 0));
        }
    }

    @Override
    public String getName() {
        return "Tab";
    }

    public int getProgress() {
        return (mTab == null)? 0: mTab.getProgress();
    }

    public boolean isLoadingDone() {
        return (mTab == null)? false: mTab.isLoadingDone();
    }

    public void downloadFromContextMenu(String urlToDownload) {
        if (mTab != null) {
            mTab.downloadFromContextMenu(urlToDownload);
        }
    }

    public boolean isLaunchedFromOwner() {
        return mLaunchedFromOwner;
    }
    public void setLaunchedFromOwner(boolean launchedFrom) {
        mLaunchedFromOwner = launchedFrom;
    }
    public int getOwnerTabId() {
        return mOwnerTabId;
    }
    public void setOwnerTabId(int tabId) {
        mOwnerTabId = tabId;
    }
    public boolean contentWasRedrawn() {
        return (mTab != null)? mTab.contentWasRedrawn(): false;
    }
    public void setContentRedrawn(boolean value) {
        if (mTab != null) {
            mTab.setContentRedrawn(value);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Every move reports its offset from the down position: for example, down at 300 and a move to
     * 250 gives -50. The super result is returned, so interception still follows the parent class.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScrollY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.onPageScrollUp(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getRawY();
                int yDiff = (int) (y - mScrollY);
                if (mListener != null) {
                    mListener.onPageScroll(this, yDiff);
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * onDown returns true so the detector keeps receiving the rest of the gesture; it also stops
     * any running scroller.
     */
    private void initGestures() {
        Context context = getContext();
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                if(!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                return true;
            }
        });
    }

    @Override
    public int getMemoryCost() {
        return (mTab != null)? MEMORY_COST_PER_TAB: 0;
    }

    /**
     * Refreshes the tab's usage figures, then shifts the sum right by 20 bits, which divides by
     * 1,048,576 and truncates. For example, 52,428,800 gives 50.
     */
    public int getRealMemoryCost() {
        int memCost = 0;

        if (mTab != null) {
            mTab.computeMemoryUsage();
            memCost = (mTab.getSharedMemory() + mTab.getPrivateMemory()) >> 20;
        }

        return memCost;
    }

    public boolean isInterceptNavigationDelegateDisabled() {
        return mInterceptNavigationDelegateDisabled;
    }

    public void disableInterceptNavigationDelegate(boolean disable) {
        mInterceptNavigationDelegateDisabled = disable;
    }

    /**
     * The cost is taken before destroy, because afterwards getMemoryCost returns 0. For example, a
     * hint of 100 with a live tab returns 75; without a tab the hint comes back unchanged.
     */
    @Override
    public int freeMemory(int systemLocalHint) {
        if (mTab != null) MemoryManager.print("PageRenderView freeMemory url = " + getUrl() + " memCost = " + getMemoryCost());

        int realHint = systemLocalHint - getMemoryCost();

        destroy();

        return realHint;
    }

    /**
     * Writes the thumbnail through the outer view's file name and notifies the outer view's
     * listener.
     */
    private class UpdateThumbnailTask extends AsyncTask<Object, Void, Object> {

        Bitmap thumbnail;
        PageRenderView tab;
        boolean fileSaveSuccess;

        public UpdateThumbnailTask(PageRenderView tab, Bitmap bmp) {
            super();
            this.thumbnail = bmp;
            this.tab = tab;
            this.fileSaveSuccess = false;
        }

        /**
         * A null bitmap or view cancels the task, so doInBackground skips the save and
         * onPostExecute is not called.
         */
        @Override
        protected void onPreExecute() {
            if (this.thumbnail == null || this.tab == null) {
                this.cancel(true);
            }
        }
        @Override
        protected Object doInBackground(Object... arg0) {
            if (!this.isCancelled()) {
                this.fileSaveSuccess = FileUtils.saveImage(getContext(), getThumbnailFileName() , this.thumbnail);
            }
            return this.fileSaveSuccess;
        }

        @Override
        protected void onCancelled(Object result) {
        }

        /**
         * Runs on the UI thread, and the listener is notified only if the file was written.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (mListener != null && this.fileSaveSuccess) {
                mListener.onTabUpdated(tab, this.thumbnail);
            }
        }

    }
}
