/*
 * Callback contract for item selections, long presses and list scrolling.
 */
package com.nokia.xpress.autocomplete;

public interface AutoCompleteListViewListener {

    public void onItemSelection(String url);

    public void onItemLongPress(String url);

    public void onListViewScroll();

}
