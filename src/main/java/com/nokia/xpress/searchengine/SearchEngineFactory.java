/*
 * Builds a fixed registry of five search engine descriptions when constructed, each keyed by one
 * of the id constants, and returns them by id. The constructor loads two icons per entry from
 * resources through the given context, so both the context and the country must be non-null.
 * Lookups by id return the single instance stored for that id, or null for any unregistered id.
 * createSearchEngine builds a separate instance that is never added to the registry.
 */
package com.nokia.xpress.searchengine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.nokia.xpress.R;

public class SearchEngineFactory {
    /**
     * No entry is ever stored under this id, so every lookup with it yields null.
     */
    public static final int UNDEFINED_ID = 0;
    public static final int BING_ID = 1;
    public static final int GOOGLE_ID = 2;
    public static final int YAHOO_ID = 3;
    public static final int BAIDU_ID = 4;
    public static final int YANDEX_ID = 5;

    private String mCountry;

    /**
     * Filled once in the constructor and never changed afterwards; SparseArray.get returns null
     * for a key with no entry.
     */
    private SparseArray<SearchEngine> mSearchEngines = new SparseArray<SearchEngine>();

    private Context mContext;

    /**
     * Constructor for Search Engine Factory Class
     *
     * @param context context used to get values from resources
     * @param country country code used to pick the Bing search url
     */
    public SearchEngineFactory(Context context, String country) {
        mContext = context;
        mCountry = country;

        // The country comparison ignores case, so "in" and "IN" both select the first search url
        // and any other code selects the second; a null country throws NullPointerException here.
        mSearchEngines.put(
                BING_ID, new SearchEngine(
                        "Bing",
                        mCountry.equalsIgnoreCase("IN") ? "http://m.bing.com/search/search.aspx?a=results&form=NKPBDE&mid=3206&pc=NOKMSB&q="
                                : "http://m.bing.com/search/search.aspx?a=results&form=NKPBND&mid=3207&pc=NOKMSB&q=",
                        "http://api.bing.com/osjson.aspx?query=",
                        mContext.getResources().getDrawable(R.drawable.icon_list_bing),
                        mContext.getResources().getDrawable(R.drawable.icon_search_bing),
                        BING_ID));

        mSearchEngines.put(
                GOOGLE_ID, new SearchEngine(
                        "Google",
                        "http://www.google.com/m/search?client=ms-nokia&channel=proxy&q=",
                        "http://google.com/complete/search?output=firefox&q=",
                        mContext.getResources().getDrawable(R.drawable.icon_list_google),
                        mContext.getResources().getDrawable(R.drawable.icon_search_google),
                        GOOGLE_ID));

        // This entry and the two after it pass null as the autocomplete url, so callers that read
        // it must handle null.
        mSearchEngines.put(
                YAHOO_ID, new SearchEngine(
                        "Yahoo",
                        "http://search.yahoo.com/search?p=",
                        null,
                        mContext.getResources().getDrawable(R.drawable.icon_list_yahoo),
                        mContext.getResources().getDrawable(R.drawable.icon_search_yahoo),
                        YAHOO_ID));

        mSearchEngines.put(
                BAIDU_ID, new SearchEngine(
                        "Baidu",
                        "http://wap.baidu.com/fengyun/nokia_c2a.jsp?ct=10&from=128i&word=",
                        null,
                        mContext.getResources().getDrawable(R.drawable.icon_list_baidu),
                        mContext.getResources().getDrawable(R.drawable.icon_search_baidu),
                        BAIDU_ID));

        mSearchEngines.put(
                YANDEX_ID, new SearchEngine(
                        "Yandex",
                        "http://yandex.ru/msearch?clid=163475&text=",
                        null,
                        mContext.getResources().getDrawable(R.drawable.icon_list_yandex),
                        mContext.getResources().getDrawable(R.drawable.icon_search_yandex),
                        YANDEX_ID));
    }

    /**
     * Creates a new search engine from the given values.
     *
     * @return new search engine instance
     */
    public SearchEngine createSearchEngine(String name, String searchUrl,
                                           String autoCompleteUrl, Drawable searchMenuIcon, Drawable searchIcon, int id) {
        // The result is not stored, so a later createSearchEngineById with the same id still
        // returns the registered entry.
        return new SearchEngine(name, searchUrl, autoCompleteUrl, searchMenuIcon, searchIcon, id);
    }

    /**
     * Fetches the search engine registered for the given search engine id.
     *
     * @param searchEngineId search engine id according to values in @see SearchEngineFactory
     * @return Instance of selected search engine
     */
    public SearchEngine createSearchEngineById(int searchEngineId) {
        // Despite the name, nothing is created: repeated calls with the same id return the same
        // stored instance, and an id of 0, 6 or a negative number returns null.
        return mSearchEngines.get(searchEngineId);
    }

    public Drawable getSearchIconForSearchEngineId(int searchEngineId) {
        SearchEngine engine = mSearchEngines.get(searchEngineId);
        // The null check turns an unknown id into a null icon instead of a NullPointerException.
        return engine != null ? engine.getSearchIcon() : null;
    }

    public Drawable getMenuIconForSearchEngineId(int searchEngineId) {
        // Same lookup as above, returning the menu icon instead; an unknown id gives null.
        SearchEngine engine = mSearchEngines.get(searchEngineId);
        return engine != null ? engine.getSearchMenuIcon() : null;
    }
}
