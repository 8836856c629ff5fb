/*
 * Gives every PageRenderViewListener callback an empty body, so a subclass overrides only the
 * events it needs and ignores the rest.
 */
package com.nokia.xpress.ui.components;

import android.graphics.Bitmap;

public class PageRenderViewListenerAdapter implements PageRenderView.PageRenderViewListener {

    @Override
    public void onPageCreated(PageRenderView page) {}

    @Override
    public void onPageProgressChanged(PageRenderView page, int progress) {}

    @Override
    public void onPageUrlChanged(PageRenderView page, String url) {}

    @Override
    public void onPageScrollUp(PageRenderView page) {
    }

    @Override
    public void onPageScroll(PageRenderView page, int yDiff) {
    }

    @Override
    public void onPageInsufficientFsSpace(PageRenderView page) {}

    @Override
    public void onTabUpdated(PageRenderView tab, Bitmap thumbnail) {}

}
