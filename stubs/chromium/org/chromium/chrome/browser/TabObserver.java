// Stands in for Chromium's TabObserver (plain stand-in: no network, no page rendering).
package org.chromium.chrome.browser;

public interface TabObserver {
    void onLoadProgressChanged(TabBase tab, int progress);
    void onUpdateUrl(TabBase tab, String url);
    void onDownloadStarted(TabBase tab);
    void onCloseTab(TabBase tab);
    void onTitleChanged(TabBase tab, String title);
    void onLoadBegan(TabBase tab);
    void onLoadCompleted(TabBase tab);
}
