/*
 * Keeps the adapter's list of tabs in step with TabManager's callbacks and leaves the drawing of
 * each row to MultiTabView. onTabsChanged replaces the whole list and reverses the tabs' natural
 * order, so the current tab ends up at the last position. onTabUpdated finds a tab's row in that
 * list and hands it the new thumbnail. onMovedToScrapHeap empties a recycled row's image.
 */
package com.nokia.xpress.multitab;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nokia.xpress.R;
import com.nokia.xpress.ui.components.MultiTabView;
import com.nokia.xpress.ui.components.PageRenderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tabs of the multi tab view, from the least to the most recently accessed: the current tab is the last.
 */
public class MultiTabAdapter extends ArrayAdapter<PageRenderView>
        implements TabManager.TabManagerDSListener, AbsListView.RecyclerListener {

    private final MultiTabView mMultiTabView;

    public MultiTabAdapter(Context context, MultiTabView multiTabView) {
        super(context, R.layout.tab_item, new ArrayList<PageRenderView>());
        mMultiTabView = multiTabView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.tab_item, parent, false);
        }
        // Rows are recycled, so the row is laid out for this position whether it was just inflated
        // or reused from another tab.
        mMultiTabView.layoutView(position, view);
        return view;
    }

    @Override
    public void onTabsChanged(List<PageRenderView> tabs) {
        clear();
        addAll(tabs);
        // PageRenderView orders the most recently accessed first
        sort(Collections.<PageRenderView>reverseOrder());
    }

    @Override
    public void onTabUpdated(PageRenderView tab, Bitmap thumbnail) {
        // getPosition looks the tab up with equals in the current, sorted list, so the index
        // matches the row that getView laid out for it.
        mMultiTabView.setBitmap(getPosition(tab), thumbnail);
    }

    /**
     * Clearing the image when a row is scrapped drops its reference to the thumbnail bitmap until
     * the row is laid out again.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        ((ImageView) view.findViewById(R.id.tab_image)).setImageDrawable(null);
    }
}
