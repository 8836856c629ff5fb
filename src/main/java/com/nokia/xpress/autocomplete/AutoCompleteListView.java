package com.nokia.xpress.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nokia.xpress.R;
import com.nokia.xpress.autocomplete.sources.AdapterSource;
import com.nokia.xpress.autocomplete.sources.AdapterSourceForChina;
import com.nokia.xpress.autocomplete.sources.BingAdapterSource;
import com.nokia.xpress.autocomplete.sources.HistoryAdapterSource;
import com.nokia.xpress.location.CountryProvider;
import com.nokia.xpress.preferences.XpressSharedPreferences;
import com.nokia.xpress.searchengine.SearchEngineFactory;
import com.nokia.xpress.utils.Util;

/**
 * AutoCompleteListView
 * 
 * AutoCompleteListView to handle the adapter to populate the suggestions in autocomplete box
 * 
 */
public class AutoCompleteListView extends ListView implements Animation.AnimationListener {

    private AutoCompleteAdapter mAdapter;
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    private AutoCompleteListViewListener mListener;

    /**
     * AutoCompleteListView
     * 
     * @param context
     * @param attrs
     */

    public AutoCompleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The adapter and its sources are set up before the callbacks, which read mAdapter.
        initializeModelData();
        initializeControllerCallbacks();

        // Both animations report to this view. Visibility changes only in onAnimationStart and
        // onAnimationEnd.
        mFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.autocomplete_fade_in_animation);
        mFadeInAnimation.setAnimationListener(this);
        mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.autocomplete_fade_out_animation);
        mFadeOutAnimation.setAnimationListener(this);
    }

    /**
     * Model related objects
     */
    private void initializeModelData() {

        Context context = getContext();
        mAdapter = new AutoCompleteAdapter(context, R.layout.autocomplete_item,
                R.id.title_entry, R.id.url_entry, R.id.icon_entry);
        // Sources must be added before populateDefaultList, otherwise the default list would be
        // empty.
        addSources(context);
        mAdapter.populateDefaultList();
        setAdapter(mAdapter);
    }

    /**
     * Add the AdapterSource to the AutoCompleteAdapter
     * This implementation provides the AdapterSource necessary to handle the user interaction
     * 
     * 
     * @param context
     */
    private void addSources(Context context) {

    	CountryProvider provider = Util.createXpressProvider(context);
		// The country code is compared case-insensitively. History is added in both cases. No
		// search source is added here; it comes only from onAdapterSourceChanged.
		if (provider.getCountry().equalsIgnoreCase("CN")) {
			mAdapter.addSource(new AdapterSourceForChina(context));
		} else {
			mAdapter.addSource(new AdapterSource(context));
		}    	    	    	
        mAdapter.addSource(new HistoryAdapterSource(context));
    }

    /**
     * Registers the click, long click and scroll callbacks, forwarding them to the listener.
     */
    private void initializeControllerCallbacks() {

        final AutoCompleteListView completion = this;

        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String itemUrl = completion.getUrlAtPosition(position);

                if (mListener != null) {
                    mListener.onItemSelection(itemUrl);
                }
            }

        });

        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String itemUrl = completion.getUrlAtPosition(position);
                if (mListener != null) {
                    mListener.onItemLongPress(itemUrl);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true; // making a note that the given action is consumed
            }
        });

        setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only scrolls started by a touch drag are reported. Flings and settling are not.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && mListener != null) {
                    mListener.onListViewScroll();
                }
            }

        });

    }

    public void setListener(AutoCompleteListViewListener listener) {
        mListener = listener;
    }

    /**
     * @param position
     * @return url of the entry at the given position
     */
    public String getUrlAtPosition(int position) {
        // The position must be within the adapter's current item count, or getItem throws.
        AutoCompleteEntry entry = mAdapter.getItem(position);
        return entry.getUrlEntry();
    }

    public boolean isVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    /**
     * Hides the autocomplete view if it is visible.
     * 
     * @return true if the back key was handled
     */
    public boolean handleBackKey() {
        boolean handled = false;

        // Returns false when already hidden, so the caller can handle the back key itself.
        if (isVisible()) {
            hide();
            handled = true;
        }

        return handled;
    }

    public void show() {

        // Ignored while an animation runs, so repeated calls do not restart the fade. Every show
        // reloads the default list and replaces any filtered results.
        if (!isVisible() && !isAnimating()) {
            mAdapter.populateDefaultList();
            startAnimation(mFadeInAnimation);
        }
    }

    public void hide() {

        // The view stays VISIBLE until the fade-out ends. Requests are cancelled even when the
        // view is already hidden.
        if (isVisible() && !isAnimating()) {
            startAnimation(mFadeOutAnimation);
        }
        if(mAdapter!=null) {
            mAdapter.cancelRequests();
        }
    }

    private boolean isAnimating() {
        return getAnimation() != null && getAnimation().hasStarted();
    }

    public void onFilterStringChanged(CharSequence input) {
        // Input is ignored while hidden. During fade-in the view already counts as visible,
        // because visibility is set when the animation starts.
        if (isVisible()) {
            mAdapter.onFilterStringChanged(input);
        }
    }

    // ======================== AnimationListener Implementation ========================

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE is set only after the fade-out completes, so isVisible() stays true while the view
        // fades.
        if (animation == mFadeOutAnimation) {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The view is made visible at the start so the fade-in is drawn. bringToFront places it
        // above its siblings.
        if (animation == mFadeInAnimation) {
            setVisibility(View.VISIBLE);
            bringToFront();
        }
    }

    /**
     * onAdapterSourceChanged
     * 
     * Handler which will be invoked when data is source is changed(show the search source results in autocomplete when user change the search Engine)
     * 
     */
    public void onAdapterSourceChanged() {
        Context context = getContext();
        // May be null. In that case the current search source is removed and none replaces it.
        AutoCompleteAdapterSource newSource = getSearchAdapterSource(context);

        mAdapter.onAdapterSourceChanged(getContext(), newSource);
    }

    /**
     * get the suggestionsource based on search engineId
     * 
     * @param context
     * 
     * @return the search source, or null if the search engine has none
     */
    public AutoCompleteAdapterSource getSearchAdapterSource(Context context) {

        AutoCompleteAdapterSource newSource = null;
        XpressSharedPreferences sharedPreferences = XpressSharedPreferences.getInstance();
        int searchEngineId = sharedPreferences.getPreferredSearchEngineId();
        // 0: no preferred search engine
        if (searchEngineId == SearchEngineFactory.UNDEFINED_ID) {
            searchEngineId = sharedPreferences.getAppDefaultSearchEngineId();
        }
        // Only the Bing id has a source; every other id yields null.
        switch (searchEngineId) {
        // 1: Bing
        case SearchEngineFactory.BING_ID:
            newSource = new BingAdapterSource(context);
            break;
        }

        return newSource;
    }

    public void destroy() {
        // Destroys the sources only; the adapter stays set on this list.
        mAdapter.destroy();
    }
}
