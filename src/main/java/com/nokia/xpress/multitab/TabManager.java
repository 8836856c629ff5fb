package com.nokia.xpress.multitab;

import android.graphics.Bitmap;

import com.nokia.xpress.activities.BrowserActivity;
import com.nokia.xpress.activities.keyboard_event.KeyboardStateListener;
import com.nokia.xpress.memory.MemoryComponent;
import com.nokia.xpress.ui.components.PageRenderView;
import com.nokia.xpress.utils.Saveable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the open tabs and which of them is current.
 */
public class TabManager implements Saveable, MemoryComponent {

    public interface TabManagerListener {
        public void onTabCountUpdated(int count);
        public void onTabChanged(PageRenderView tab);
    }

    /**
     * The data source listener of the tab list.
     */
    public interface TabManagerDSListener {
        public void onTabsChanged(List<PageRenderView> tabs);
        public void onTabUpdated(PageRenderView tab, Bitmap thumbnail);
    }

    private static final String JSON_TABS_KEY = "tabs";
    private static final String JSON_CURRENT_TAB_KEY = "current";

    private final BrowserActivity mActivity;
    private final List<PageRenderView> mTabs = new ArrayList<PageRenderView>();
    private PageRenderView mCurrentTab = null;

    private TabManagerListener mListener;
    private TabManagerDSListener mDSListener;
    private KeyboardStateListener mKeyboardListener;

    public TabManager(BrowserActivity activity) {
        mActivity = activity;
    }

    public void setTabManagerListener(TabManagerListener listener) {
        mListener = listener;
    }

    public void setTabManagerDSListener(TabManagerDSListener listener) {
        mDSListener = listener;
    }

    /**
     * Sets the keyboard listener handed to each new tab.
     */
    public void setKeyboardListener(KeyboardStateListener listener) {
        mKeyboardListener = listener;
    }

    /**
     * Creates a tab loading the URL; the page loads once the tab is shown.
     */
    public PageRenderView createTab(String url) {
        // The tab goes to the end of the list but does not become current; the caller does that
        // with setCurrentTab.
        PageRenderView tab = new PageRenderView(mActivity, mKeyboardListener);
        tab.loadUrl(url);
        mTabs.add(tab);
        onTabCountChanged();
        return tab;
    }

    /**
     * Creates a tab for web contents opened by the engine.
     */
    public PageRenderView createTab(int nativeWebContent) {
        PageRenderView tab = new PageRenderView(mActivity, nativeWebContent, mKeyboardListener);
        mTabs.add(tab);
        onTabCountChanged();
        return tab;
    }

    public PageRenderView getCurrentTab() {
        return mCurrentTab;
    }

    /**
     * Makes the tab current and updates its last accessed time.
     */
    public void setCurrentTab(PageRenderView tab) {
        // The tab must not be null. Its access time is updated before it becomes current, and the
        // listener hears even when the tab was already current.
        tab.updateLastAccessedTime();
        mCurrentTab = tab;
        if (mListener != null) {
            mListener.onTabChanged(tab);
        }
    }

    public int count() {
        return mTabs.size();
    }

    /**
     * Destroys the tab and its thumbnail. When it was current, the most recently used tab left becomes current.
     */
    public void deleteTab(PageRenderView tab) {
        // remove returns false for a tab that is not in the list, so an unknown or already deleted
        // tab is never destroyed twice.
        if (mTabs.remove(tab)) {
            tab.destroy();
            tab.deleteThumbnail();
            // This is an identity comparison, so only the very tab object that is current triggers
            // choosing another.
            if (tab == mCurrentTab) {
                if (mTabs.isEmpty()) {
                    mCurrentTab = null;
                    if (mListener != null) {
                        mListener.onTabChanged(null);
                    }
                } else {
                    // PageRenderView orders the most recently used first
                    setCurrentTab(Collections.min(mTabs));
                }
            }
            onTabCountChanged();
        }
    }

    /**
     * Destroys all tabs and their thumbnails.
     */
    public void deleteAllTabs() {
        // The listener gets onTabChanged(null) even when there were no tabs, and then gets a count
        // of 0.
        for (PageRenderView tab : mTabs) {
            tab.destroy();
            tab.deleteThumbnail();
        }
        mTabs.clear();
        mCurrentTab = null;
        if (mListener != null) {
            mListener.onTabChanged(null);
        }
        onTabCountChanged();
    }

    /**
     * Passes a new thumbnail of the tab to the data source listener.
     */
    public void onTabUpdated(PageRenderView tab, Bitmap thumbnail) {
        if (mDSListener != null) {
            mDSListener.onTabUpdated(tab, thumbnail);
        }
    }

    /**
     * Passes the tab list to the data source listener.
     */
    public void onUpdatedTabs() {
        if (mDSListener != null) {
            // The live list is passed, not a copy, so later adds and removes show through to the
            // listener.
            mDSListener.onTabsChanged(mTabs);
        }
    }

    public void pause() {
        for (PageRenderView tab : mTabs) {
            tab.pause();
        }
    }

    public void resume() {
        for (PageRenderView tab : mTabs) {
            tab.resume();
        }
    }

    /**
     * This only destroys the tabs. The list, the current tab and the thumbnails stay, unlike
     * deleteAllTabs.
     */
    public void destroy() {
        for (PageRenderView tab : mTabs) {
            tab.destroy();
        }
    }

    private void onTabCountChanged() {
        if (mListener != null) {
            mListener.onTabCountUpdated(mTabs.size());
        }
        // The count listener hears first, then the data source listener.
        onUpdatedTabs();
    }

    // MemoryComponent ----------------------------------------------------------------------------------------------------

    @Override
    public int getMemoryCost() {
        int cost = 0;
        for (PageRenderView tab : mTabs) {
            cost += tab.getMemoryCost();
        }
        return cost;
    }

    /**
     * Frees the least recently used tabs other than the current one until size is freed.
     *
     * @return the size still to free
     */
    @Override
    public int freeMemory(int size) {
        // Sorting a copy leaves mTabs in its own order. The walk runs from the end of the sorted
        // list, skips the current tab, and stops once size is 0 or below.
        List<PageRenderView> tabs = new ArrayList<PageRenderView>(mTabs);
        Collections.sort(tabs);
        for (int i = tabs.size() - 1; i >= 0 && size > 0; i--) {
            if (tabs.get(i) != mCurrentTab) {
                // Each tab returns what is still to free, and the next tab gets that remainder.
                // For example, 500 asked and 300 freed leaves 200 for the next tab.
                size = tabs.get(i).freeMemory(size);
            }
        }
        return size;
    }

    // Saveable -----------------------------------------------------------------------------------------------------------

    @Override
    public String getName() {
        return "TabManager";
    }

    @Override
    public void save(JSONObject store) throws Exception {
        JSONArray tabs = new JSONArray();
        for (PageRenderView tab : mTabs) {
            JSONObject json = new JSONObject();
            tab.save(json);
            tabs.put(json);
        }
        store.put(JSON_TABS_KEY, tabs);
        // -1 is stored when no tab is current, and restore then falls back to Collections.min.
        store.put(JSON_CURRENT_TAB_KEY, mCurrentTab != null ? mCurrentTab.getId() : -1);
    }

    @Override
    public void restore(JSONObject store) throws Exception {
        // Restored on every resume: the tabs already open are kept.
        if (mTabs.isEmpty()) {
            // getJSONArray and getInt throw when a key is missing, so a store without both keys
            // makes restore throw.
            JSONArray tabs = store.getJSONArray(JSON_TABS_KEY);
            int currentId = store.getInt(JSON_CURRENT_TAB_KEY);
            PageRenderView current = null;
            for (int i = 0; i < tabs.length(); i++) {
                // Restored tabs get the keyboard listener set at this moment, so
                // setKeyboardListener has to come first.
                PageRenderView tab = new PageRenderView(mActivity, mKeyboardListener);
                tab.restore(tabs.getJSONObject(i));
                mTabs.add(tab);
                if (tab.getId() == currentId) {
                    current = tab;
                }
            }
            // An empty saved array makes no current tab and sends no notification.
            if (!mTabs.isEmpty()) {
                // If several tabs carry the saved id, the last one wins.
                setCurrentTab(current != null ? current : Collections.min(mTabs));
                onTabCountChanged();
            }
        }
    }
}
