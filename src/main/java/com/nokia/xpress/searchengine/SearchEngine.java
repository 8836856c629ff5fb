package com.nokia.xpress.searchengine;

import android.graphics.drawable.Drawable;

public class SearchEngine {
    private String mName;

    private String mSearchURL;

    private String mAutoCompleteURL;

    private Drawable mSearchMenuIcon;

    private Drawable mSearchIcon;

    private int mId;

    /**
     * Getter for Search Engine Name.
     *
     * @return search engine name
     */
    public String getName() {
        return mName;
    }

    /**
     * Getter for Search Engine SearchURL.
     *
     * @return search engine search url
     */
    public String getSearchUrl() {
        return mSearchURL;
    }

    /**
     * Getter for Search Engine AutoCompleteURL.
     *
     * @return autocomplete URL responsible for providing web suggestions for search engine
     */
    public String getAutoCompleteUrl() {
        return mAutoCompleteURL;
    }

    /**
     * Getter for Search Engine Menu Icon.
     *
     * @return menu icon of the search engine
     */
    public Drawable getSearchMenuIcon() {
        return mSearchMenuIcon;
    }

    /**
     * Getter for Search Engine Icon.
     *
     * @return icon of the selected search engine
     */
    public Drawable getSearchIcon() {
        return mSearchIcon;
    }

    /**
     * Getter for Search Engine Id. SearchIds Are Defined in @see SearchEngineFactory.
     *
     * @return search engine Id for selected search engine
     */
    public int getId() {
        return mId;
    }

    /**
     * Constructor for search engine
     *
     * @param name            search engine name
     * @param searchUrl       search url string format
     * @param autoCompleteUrl autocomplete string format
     * @param searchMenuIcon  menu search icon
     * @param searchIcon      search icon
     * @param id              searchId
     */
    public SearchEngine(String name, String searchUrl, String autoCompleteUrl, Drawable searchMenuIcon, Drawable searchIcon, int id) {
        mName = name;
        mSearchURL = searchUrl;
        mAutoCompleteURL = autoCompleteUrl;
        mSearchMenuIcon = searchMenuIcon;
        mSearchIcon = searchIcon;
        mId = id;
    }
}
