package com.nokia.xpress.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * AutoCompleteAdapter
 *
 * This class handles filtered and default data population to the autocomplete
 * listview. Data is collected from the registered adapter sources and the
 * listview is notified of each change.
 *
 */
public class AutoCompleteAdapter extends ArrayAdapter<AutoCompleteEntry> implements
        AutoCompleteAdapterSource.ACAdapterSourceListener, AbsListView.RecyclerListener {

    /**
     * Maps each registered source to its latest results. A null value means the source has not
     * reported yet, and such sources are skipped when results are merged.
     */
    private final HashMap<AutoCompleteAdapterSource, ArrayList<AutoCompleteEntry>> mAdapterSources;
    /**
     * Only the keys are used, to build the default list. The values stay null because default
     * sources report through mAdapterSources like every other source.
     */
    private final HashMap<DefaultAutoCompleteAdapterSource, ArrayList<AutoCompleteEntry>> mDefaultAdapterSources;
    /**
     * Top padding of the title, passed to setPadding in pixels. It is small when a URL line is
     * shown under the title and larger when that line is empty.
     */
    private final int TITLE_PADDINGTOP_WITH_URL = 1;
    private final int TITLE_PADDINGTOP_WITHOUT_URL = 17;

    private int mResource;
    private int mTextViewResourceId;
    private int mUrlViewResourceId;
    private int mImageViewResourceId;

    /**
     * constructor
     *
     * @param context
     * @param resource
     *            resource id of the layout ( autocomplete_item.xml)
     * @param textViewResourceId
     *            resource id of title_entry textview
     * @param urlViewResourceId
     *            resource id of url_entry textview
     * @param imageViewResourceId
     *            resource id of icon_entry imageview
     */
    public AutoCompleteAdapter(Context context, int resource, int textViewResourceId, int urlViewResourceId,
            int imageViewResourceId) {
        // The adapter starts with its own empty, modifiable list, so clear() and addAll() can
        // later replace its contents.
        super(context, resource, textViewResourceId, new ArrayList<AutoCompleteEntry>());
        mAdapterSources = new HashMap<AutoCompleteAdapterSource, ArrayList<AutoCompleteEntry>>();
        mDefaultAdapterSources = new HashMap<DefaultAutoCompleteAdapterSource, ArrayList<AutoCompleteEntry>>();
        mResource = resource;
        mTextViewResourceId = textViewResourceId;
        mUrlViewResourceId = urlViewResourceId;
        mImageViewResourceId = imageViewResourceId;
    }

    /**
     * getView
     *
     * Provide a view for populating the listview
     *
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = getContext();
        View view = convertView;
        AutoCompleteEntry model = getItem(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(mResource, null);
        }

        if (model != null) {

            TextView titleTextView = (TextView) view.findViewById(mTextViewResourceId);
            TextView urlTextView = (TextView) view.findViewById(mUrlViewResourceId);

            // When the title is null, the full URL is shown as the title instead.
            if ((titleTextView != null) && (model.getTitleEntry() != null)) {
                titleTextView.setText(model.getTitleEntry());
            } else {
                titleTextView.setText(model.getUrlEntry());
            }

            String urlText = model.getDisplayableUrl();
            urlTextView.setText(urlText);

            // Null and empty displayable URLs are treated alike.
            if ((urlText != null) && (urlText.length() != 0)) {
                titleTextView.setPadding(0, TITLE_PADDINGTOP_WITH_URL, 0, 0);
            } else {
                titleTextView.setPadding(0, TITLE_PADDINGTOP_WITHOUT_URL, 0, 0);
            }

            ImageView iconImageView = (ImageView) view.findViewById(mImageViewResourceId);
            // An entry without a drawable leaves the icon view as it is.
            if ((iconImageView != null) && (model.getDrawable() != null)) {
                iconImageView.setImageDrawable(model.getDrawable());
            }
        }
        return view;
    }

    /**
     * addSource
     *
     * add a new AutoCompleteAdapterSource to the adapter.
     *
     * @param source
     *            Adapter Source
     */
    public void addSource(AutoCompleteAdapterSource source) {
        if (source != null) {
            // The null value marks "no results yet". Adding a source that is already registered
            // discards its stored results.
            mAdapterSources.put(source, null);
            source.setListener(this);
        }
    }

    /**
     * removeSource
     *
     * Removes AutoCompleteAdapterSource from the adapter.
     *
     * @param source
     *            Adapter Source
     */
    public void removeSource(AutoCompleteAdapterSource source) {
        if (source != null) {
            // The listener is detached first, so the source no longer reports into this adapter.
            source.setListener(null);
            mAdapterSources.remove(source);
        }
    }

    /**
     * add DefaultAutoCompleteAdapterSource to the adapter
     *
     * @param source
     *            DefaultAutoCompleteAdapterSource
     */
    public void addSource(DefaultAutoCompleteAdapterSource source) {
        if (source != null) {
            // A default source is kept in both maps: here for populateDefaultList, and in
            // mAdapterSources for filtering, cancelling and callbacks.
            mDefaultAdapterSources.put(source, null);
            addSource((AutoCompleteAdapterSource) source);
        }
    }

    /**
     * When the user input the url text this gets invoked and filtered list corresponding to data sources are obtained
     *
     * @param filterString
     *            text to filter the adapter sources
     */
    public void onFilterStringChanged(CharSequence filterString) {

        // Each source reports its results back through onSourceDataChanged.
        for (AutoCompleteAdapterSource source : mAdapterSources.keySet()) {
            source.onFilterStringChanged(filterString);
        }
    }

    /**
     * cancelRequests
     *
     * cancels any outstanding request in each source.
     */

    public void cancelRequests() {

        // Cancel all the source requests
        for (AutoCompleteAdapterSource source : mAdapterSources.keySet()) {
            source.cancel();
        }
    }

    /**
     * populateDefaultList
     *
     * populates the default list of autocomplete items from the default sources
     */
    public void populateDefaultList() {
        // Replaces whatever is shown, including filtered results, with the default entries. The
        // results stored per source in mAdapterSources are kept.
        clear();

        for (DefaultAutoCompleteAdapterSource source : mDefaultAdapterSources.keySet()) {
            // getDefaultList returns a copy, so adding it here leaves the source's entries
            // untouched.
            addAll(source.getDefaultList());
        }
        notifyDataSetChanged();
    }

    /**
     * onSourceDataChanged
     *
     * Handler which will be invoked when data is changed in source
     *
     * @param source
     * @param data
     */
    @Override
    public void onSourceDataChanged(AutoCompleteAdapterSource source, final ArrayList<AutoCompleteEntry> data) {

        // callback of the source
        final ArrayList<AutoCompleteEntry> aggregateDataHolder = new ArrayList<AutoCompleteEntry>();

        // map the data with key as data source
        mAdapterSources.put(source, data);

        // Collect all the data from all the sources
        for (ArrayList<AutoCompleteEntry> sourceData : mAdapterSources.values()) {
            // Sources that have not reported yet contribute nothing.
            if (sourceData != null) {
                aggregateDataHolder.addAll(sourceData);
            }
        }

        // Sort the combined sources list based on compareTo defined in
        // AutoCompleteEntry
        Collections.sort(aggregateDataHolder);

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list swap runs on the UI thread, so getContext() must be an Activity.
                // Merging and sorting happen on the calling thread. Collections.sort is stable, so
                // entries of equal priority keep their merged order. That order follows HashMap
                // iteration, not the order in which sources were added.
                clear();
                addAll(aggregateDataHolder);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * onAdapterSourceChanged
     *
     * Replaces the current search source with the new one
     *
     * @param newSource
     */
    public void onAdapterSourceChanged(Context context, AutoCompleteAdapterSource newSource) {

        // remove the old search source
        for (AutoCompleteAdapterSource source : mAdapterSources.keySet()) {
            // Only the first SEARCH_SOURCE is removed. The break is needed because removeSource
            // changes the map being iterated, and continuing the loop would throw
            // ConcurrentModificationException. A null new source is ignored by addSource, which
            // leaves no search source at all.
            if (source.getSourceType().equals(AutoCompleteAdapterSource.SourceType.SEARCH_SOURCE)) {
                removeSource(source);
                break;
            }
        }
        // add the new search source
        addSource(newSource);
    }

    /**
     * Called when a view is added to a recycler.
     *
     * Clears the icon of the recycled view so that its drawable is released.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        // The drawable is cleared when a view goes to the scrap heap, so the recycled view no
        // longer holds the icon.
        ImageView iconView = (ImageView) view.findViewById(mImageViewResourceId);
        if (iconView != null) {
            iconView.setImageDrawable(null);
        }
    }

    /**
     * Every source is destroyed, but sources stay registered and keep this adapter as their
     * listener.
     */
    public void destroy() {
        Iterator<AutoCompleteAdapterSource> iter = mAdapterSources.keySet().iterator();
        while (iter.hasNext()) {
            AutoCompleteAdapterSource source = iter.next();
            source.destroy();
        }
    }

}
