package com.nokia.xpress.autocomplete;

/**
 * A site offered in the autocomplete list before anything is typed.
 */
public class TopSite {

    private final String mTitle;
    private final String mUrl;
    /**
     * Android resource id of the icon. The constructor does not check title or url, so either may
     * be null.
     */
    private final int mIconResId;

    public TopSite(String title, String url, int iconResId) {
        mTitle = title;
        mUrl = url;
        mIconResId = iconResId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * @return resource id of the site's icon
     */
    public int getIconResId() {
        return mIconResId;
    }
}
