package com.nokia.xpress.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nokia.xpress.Globals;
import com.nokia.xpress.R;
import com.nokia.xpress.configuration.SearchEngineConfiguration;
import com.nokia.xpress.preferences.XpressSharedPreferences;
import com.nokia.xpress.searchengine.SearchEngine;
import com.nokia.xpress.utils.Util;
import com.nokia.xpress.view.menus.CustomContextMenu;
import com.nokia.xpress.view.menus.CustomMenuEntry;
import com.nokia.xpress.view.menus.CustomMenuListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;

/**
 * Top bar holding the url editor, the search engine selector, the command
 * buttons and the progress bar.
 */

public class Toolbar extends LinearLayout implements Animation.AnimationListener {
	protected static final String TAG = "toolbar";
	private EditText mTextView;
	private ImageButton mClearUrlButton;
	private RelativeLayout mTabsButton;
	private View mModeToggleButton;
	private View mProgressBarView;
	private ClipDrawable mProgressDrawable;
	private ToolbarListener mListener;
	private boolean mProgressCompleteAnimationPending = false;
	private static final long COMPLETED_PROGRESS_TIMEOUT_MS = 200;
	/**
	 * Ends a completed load: it empties the bar, brings back refresh, hides clear and allows
	 * progress updates again.
	 */
	private Runnable mClearProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// clear the progress
			mProgressDrawable.setLevel(0);

			mRefreshButton.setVisibility(VISIBLE);
			mClearUrlButton.setVisibility(GONE);
			mProgressCompleteAnimationPending = false;
		}
	};
	private boolean mTabsButtonVisible = false;
	private boolean mModeToggleButtonVisible = false;
	private ImageButton mLiveViewButton;
	private ImageButton mBrowserViewButton;
	private String mActualUri;
	private String mDisplayedUri; // The text shown for mActualUri
	private boolean mToolbarIsAnimating = false;
	private int mActualUriSpanStart = 0;
	private int mActualUriSpanEnd = 0;
	private ForegroundColorSpan mActualUriSpan;
	private boolean mIsSecureUrl = false;
	private View mSearchEngineButton;
	private ImageButton mSearchEngineIcon; // Search bar icon
	private TextView mTabsNum;
	private String mSearchEngineUrl; // Search url the query is appended to
	private SearchEngine mSearchEngine; // to retrieve the search id and/or
							// searchengine config
	private SearchEngineConfiguration mSearchEngineConfiguration;
	private AlertDialog mSearchEngineDialog;
	private Animation mDownIn, mDownOut, mUpIn, mUpOut, mToolbarInFromBottom,
			mToolbarOutToBottom, mToolbarFadeIn, mToolbarFadeOut,
			mMultitabUpIn, mMultitabDownOut; // Animations
	private ImageButton mRefreshButton;
	private ImageButton mCancelButton;
	private ImageButton mSecureIcon;
	private static final int SHOW_REFRESH_BUTTON = 0x01;
	private static final int SHOW_CANCEL_BUTTON = 0x02;
	private static final int SHOW_CLEARURL_BUTTON = 0x04;
	private static final int SHOW_PROGRESSBAR = 0x08;

    // States of the url
    public enum UrlState {
    	/**
    	 * Each state is a bit mask of the SHOW_ flags. INIT shows none of them.
    	 */
    	INIT(0), LOADING(SHOW_CANCEL_BUTTON | SHOW_PROGRESSBAR), LOADED(
    			SHOW_REFRESH_BUTTON), TEXTENTRY(SHOW_CLEARURL_BUTTON);

    	private final int mFlags;

    	private UrlState(int flags) {
    		mFlags = flags;
    	}

    	public int getRefreshButtonVisibility() {
    		return (mFlags & SHOW_REFRESH_BUTTON) != 0 ? VISIBLE : GONE;
    	}

    	public int getCancelButtonVisibility() {
    		return (mFlags & SHOW_CANCEL_BUTTON) != 0 ? VISIBLE : GONE;
    	}

    	public int getClearUrlButtonVisibility() {
    		return (mFlags & SHOW_CLEARURL_BUTTON) != 0 ? VISIBLE : GONE;
    	}

    	public int getProgressBarVisibility() {
    		return (mFlags & SHOW_PROGRESSBAR) != 0 ? VISIBLE : GONE;
    	}
    }

    /**
	 * Public interface for toolbar clients
	 * 
	 */
	public interface ToolbarListener {
		public boolean isTextReserved(String text);
		public void onTextViewSubmit(String text);
		public void onTextViewTextChanged(CharSequence s, int start,
				int before, int count);
		public void onTextViewFocusChanged(boolean hasFocus);
		public void onSearchEngineChanged(CharSequence url, int searchEngineId,
				int startPosition, int endPosition);
		public void onModeButtonSwitch();
	}

	/**
	 * Default constructor, called when the view is inflated from a layout.<br>
	 * 
	 * @param context
	 * @param attrs
	 */
	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSearchEngineConfiguration = SearchEngineConfiguration
				.getInstance(context.getApplicationContext());
		// One span object is reused. Setting it again moves it rather than adding a second one.
		mActualUriSpan = new ForegroundColorSpan(getResources().getColor(
				R.color.toolbar_text_color_gray));
	}

	@Override
	protected void onFinishInflate() {
		// Order matters. The progress drawable, url field and command buttons must exist before
		// changeState(INIT). The configuration is loaded before initializeSearchEngine reads it.
		super.onFinishInflate();
		mProgressBarView = this.findViewById(R.id.progress);
		mProgressDrawable = (ClipDrawable) mProgressBarView.getBackground();

		initializeUrlField();
		mSearchEngineConfiguration.load();
		initializeNavigationButtons();
		initializeSearchEngine();
		initializeCommandButtons();
		initializeAnimations();
		changeState(UrlState.INIT);
	}

	/**
	 * Gives if the url editor has focus
	 * 
	 */
	public boolean urlTextFieldHasFocus() {
		return mTextView.hasFocus();
	}

	private void initializeUrlField() {
		// initialize text view
		mTextView = (EditText) findViewById(R.id.url);

		// add listeners
		mTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Accepts either the IME Go action or a hardware Enter key press. event is null
				// for IME actions.
				if (actionId == EditorInfo.IME_ACTION_GO || // Press
																	// button
																	// style
								(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
										.getAction() == KeyEvent.ACTION_DOWN)) { // Press
																					// enter
																					// style
					// The shown text of the actual uri lacks its scheme and port
					if (!mTextView.getText().toString().equals(mDisplayedUri)) {
						setText(mTextView.getText().toString());
					}
					submitText();
					handled = true;
				}
				return handled;
			}
		});

		mTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				onTextFieldFocusChange(hasFocus);
			}
		});

		// retrieve the text entered in the url editor/urlbar
		mTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (null != mListener) {
					mListener.onTextViewTextChanged(s, start, before, count);

					// Text set in code while the toolbar is not focused does not switch to
					// TEXTENTRY.
					if (hasFocus()) {
						changeState(UrlState.TEXTENTRY);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	void onTextFieldFocusChange(boolean hasFocus) {
		setKeyboardVisibilityForUrl(hasFocus);
		setSearchEngineVisibility(hasFocus);
		// The tabs button is only changed when it has no animation or that animation has already
		// started. It stays hidden while the editor has focus or while mTabsButtonVisible is
		// false.
		if (null == mTabsButton.getAnimation()
				|| mTabsButton.getAnimation().hasStarted()) {
			mTabsButton
					.setVisibility(hasFocus || !mTabsButtonVisible ? GONE
							: VISIBLE);
		}
		// The mode toggle is hidden while the editor has focus and restored from
		// mModeToggleButtonVisible otherwise.
		mModeToggleButton.setVisibility(hasFocus || !mModeToggleButtonVisible ? GONE
				: VISIBLE);
		if (null != mListener) {
			mListener.onTextViewFocusChanged(hasFocus);
		}
	}

	/**
	 * Hides the search engine bar and shows the tabs button when the keyboard
	 * goes down.
	 * 
	 */
	public void onKeyboardDown() {
		setSearchEngineVisibility(false);
		showMultiTabButton(false);
	}

	/**
	 * Shows the search engine bar and hides the tabs button when the keyboard
	 * comes up.
	 * 
	 */
	public void onKeyboardUp() {
		setSearchEngineVisibility(true);
		hideMultiTabButton();
		if (urlTextFieldHasFocus()) {
			// Clearing the flag makes the following changeState hide the secure icon.
			mIsSecureUrl = false; // hide secure icon
			changeState(UrlState.TEXTENTRY); // hide refresh button
			if (null != mTextView) {
				// All text is selected so typing replaces the current address.
				mTextView.selectAll();
			}
		}
	}

	/**
	 * Sets the first time "Switch Search Engine" notification to
	 * visible/gone/invisible depending upon the supplied value.
	 * 
	 * @param visibility
	 *            View.VISIBLE, View.GONE or View.INVISIBLE.
	 */
	public void setSearchEngineToastVisibility(int visibility) {
		TextView textLayout = (TextView) findViewById(R.id.notification_text);
		ImageView imgTip = (ImageView) findViewById(R.id.notification_touchup);
		textLayout.setVisibility(visibility);
		imgTip.setVisibility(visibility);
		// Brought to front so the tip is drawn above its siblings.
		if (visibility == View.VISIBLE)
			imgTip.bringToFront();
	}

	/**
	 * Hides the first time "Switch Search Engine" notification if it is
	 * visible.
	 */
	public void hideFirstTimeUseNotificationIfShowing() {
		if (findViewById(R.id.notification_text).getVisibility() == VISIBLE) {
			setSearchEngineToastVisibility(View.GONE);
		}
	}

	/**
	 * Initialize the URL search engine icon to the user selection or the
	 * default chosen search engine
	 */
	public void initializeSearchEngine() {
		SearchEngine engine = mSearchEngineConfiguration
				.getUserPreferredSearchEngine();

		if (engine == null) { // user preferred search engine is not set
			engine = mSearchEngineConfiguration.getAppDefaultSearchEngine();
		}

		if (engine != null) { // user preferred or default search engine is available
			setCurrentSearchEngine(engine);
		}
	}

    /**
     * Initalized the navigation buttons
     */
    private void initializeNavigationButtons() {

    	mTabsButton = (RelativeLayout) findViewById(R.id.tabs);
		mModeToggleButton = findViewById(R.id.mode_toggle_button);
		mSearchEngineButton = findViewById(R.id.searchengine_button);
		mTabsNum = (TextView) findViewById(R.id.tabs_num);
		mLiveViewButton = (ImageButton) findViewById(R.id.live_view_icon);
		mLiveViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onModeButtonSwitch();
			}
		});
		mBrowserViewButton = (ImageButton) findViewById(R.id.browser_view_icon);
		mBrowserViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onModeButtonSwitch();
			}
    	});
    }

	/**
	 * Fetches the default search engine
	 * 
	 * @return SearchEngine
	 */
	public SearchEngine getDefaultSearchEngine() {
		return mSearchEngineConfiguration.getAppDefaultSearchEngine();
	}

	/**
	 * Sets the search engine icon and update the global search engine query and
	 * ID.
	 * 
	 * @param engine
	 *            search engine to set
	 */
	public void setCurrentSearchEngine(SearchEngine engine) {
		// engine must be non-null because its icon and search url are read below.
		mSearchEngine = engine;
		mSearchEngineIcon = (ImageButton) findViewById(R.id.icon_searchengine);
		mSearchEngineIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchEngineClick();
			}
		});
		mSearchEngineIcon.setImageDrawable(engine.getSearchIcon());
		mSearchEngineUrl = engine.getSearchUrl();
	}

	/**
	 * Method to check if the search engine needs to be updated
	 * 
	 * @param engine
	 *            search engine to update
	 * @return boolean value
	 */
	public boolean isSearchEngineUpdateNeeded(SearchEngine engine) {
		// Throws on null. Returns true when no engine is set yet or the ids differ.
		boolean updateNeeded = true;

		if (engine == null) {
			throw new NullPointerException(
					"You can not set search engine to null");
		}

		if (mSearchEngine != null
				&& mSearchEngine.getId() == engine.getId()) {
			updateNeeded = false;
		}
		return updateNeeded;
	}

    /**
     * Looks up the command buttons
     */
    private void initializeCommandButtons() {
    	mCancelButton = (ImageButton) findViewById(R.id.cancel_button);
    	mClearUrlButton = (ImageButton) findViewById(R.id.clearUrl_button);
    	mRefreshButton = (ImageButton) findViewById(R.id.refresh_button);
    	mSecureIcon = (ImageButton) findViewById(R.id.secure_button);
    }

	/**
	 * Creates animations for future use.
	 * 
	 */
	private void initializeAnimations() {
		mDownOut = AnimationUtils.loadAnimation(getContext(),
				R.anim.toolbar_animation_down_out);
		mDownOut.setAnimationListener(this);
		mToolbarInFromBottom = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_in_bottom_toolbar);
		mToolbarInFromBottom.setAnimationListener(this);
		mToolbarOutToBottom = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_out_bottom_toolbar);
		mToolbarOutToBottom.setAnimationListener(this);
		mToolbarFadeIn = AnimationUtils.loadAnimation(getContext(),
				R.anim.fade_in_animation);
		mToolbarFadeIn.setAnimationListener(this);
		mToolbarFadeOut = AnimationUtils.loadAnimation(getContext(),
				R.anim.fade_out_animation);
		mToolbarFadeOut.setAnimationListener(this);
		mDownIn = AnimationUtils.loadAnimation(getContext(),
				R.anim.toolbar_animation_down_in);
		mDownIn.setAnimationListener(this);
		mUpOut = AnimationUtils.loadAnimation(getContext(),
				R.anim.toolbar_animation_up_out);
		mUpOut.setAnimationListener(this);
		mUpIn = AnimationUtils.loadAnimation(getContext(),
				R.anim.toolbar_animation_up_in);
		mUpIn.setAnimationListener(this);
		// Separate instances from mUpIn and mDownOut are needed because the animation callbacks
		// tell views apart by comparing animation objects.
		mMultitabUpIn = AnimationUtils.loadAnimation(getContext(),
				R.anim.toolbar_animation_up_in);
		mMultitabUpIn.setAnimationListener(this);
		mMultitabDownOut = AnimationUtils.loadAnimation(getContext(),
				R.anim.toolbar_animation_down_out);
		mMultitabDownOut.setAnimationListener(this);
	}

	/**
	 * Sets the toolbar visibility, using an animation if specified.<br>
	 * 
	 * @param visible
	 * @param animation
	 * 	
	 */
	public void setVisibility(boolean visible, Globals.AnimationType animation) {
		// While a toolbar animation runs, every request except FADE_OUT with visible false is
		// ignored. Each animated case starts only if the toolbar is not already in the target
		// state.
		switch (animation) {
			case NONE: {
				if (!mToolbarIsAnimating) {
					setVisibility(visible ? VISIBLE : INVISIBLE);
				}
				break;
			}
			case SLIDE_IN_FROM_BOTTOM: {
				if (!mToolbarIsAnimating && visible
						&& getVisibility() != VISIBLE) {
					mToolbarIsAnimating = true;
					startAnimation(mToolbarInFromBottom);
				}
				break;
			}
			case SLIDE_OUT_TO_BOTTOM: {
				if (!mToolbarIsAnimating && !visible
						&& getVisibility() == VISIBLE) {
					mToolbarIsAnimating = true;
					startAnimation(mToolbarOutToBottom);
				}
				break;
			}
			case FADE_IN: {
				if (!mToolbarIsAnimating && visible
						&& getVisibility() != VISIBLE) {
					mToolbarIsAnimating = true;
					startAnimation(mToolbarFadeIn);
				}
				break;
			}
			case FADE_OUT: {
				if (!mToolbarIsAnimating && !visible
						&& getVisibility() == VISIBLE) {
					mToolbarIsAnimating = true;
					startAnimation(mToolbarFadeOut);
					break;
				}
				// A fade-out request that does not start an animation hides the toolbar at once.
				if (!visible) {
					setVisibility(INVISIBLE);
				}
				break;
			}
			default: {
				break;
			}
		}

	}

	public void hideMultiTabButton() {
		mTabsButtonVisible = false;
		mTabsButton.setVisibility(GONE);
	}

	public void showMultiTabButton(boolean doAnimation) {
		mTabsButtonVisible = true;
		if (doAnimation) {
			mTabsButton.startAnimation(mMultitabUpIn);
		} else {
			mTabsButton.setVisibility(VISIBLE);
		}

	}

	public void setModeToggleButtonVisibility(boolean visibility) {
		mModeToggleButtonVisible = visibility;
		mModeToggleButton.setVisibility(visibility ? VISIBLE : GONE);
	}

	public void switchToBrowserViewIcon(boolean doAnimation) {
		if (doAnimation) {
			mLiveViewButton.startAnimation(mUpOut);
			mBrowserViewButton.startAnimation(mUpIn);
		} else {
			mLiveViewButton.setVisibility(GONE);
			mBrowserViewButton.setVisibility(VISIBLE);
		}
		// The progress drawable is the bar's background only in browser view. Live view detaches
		// it, but its level keeps updating.
		mProgressBarView.setBackground(mProgressDrawable);
	}

	public void switchToLiveViewIcon(boolean doAnimation) {
		if (doAnimation) {
			mLiveViewButton.startAnimation(mDownIn);
			mBrowserViewButton.startAnimation(mDownOut);
		} else {
			mLiveViewButton.setVisibility(VISIBLE);
			mBrowserViewButton.setVisibility(GONE);
		}
		mProgressBarView.setBackground(null);
	}

	public void clearSearchEngine() {
		SearchEngine engine = getDefaultSearchEngine();
		setCurrentSearchEngine(engine);
		// The preference is cleared after the default engine is made current.
		mSearchEngineConfiguration.setUserPreferredSearchEngine(null);
	}

	/**
	 * Gets the current text in the url editor/urlbar
	 * 
	 * @return
	 */
	public CharSequence getText() {
		// Returns the full address kept by setText, not the shortened text in the editor.
		return mActualUri;
	}

	/**
	 * Fetches the search engine url from current search engine
	 * 
	 * @return
	 */
	public String getSearchUrl() {
		return mSearchEngineUrl;
	}

	/**
	 * Fetches the current search engine ID
	 * 
	 * @return
	 */
	public int getSearchEngineId() {
		// 0 is returned while no engine is set.
		return mSearchEngine != null ? mSearchEngine.getId() : 0;
	}

	/**
	 * Sets the text in the url editor/urlbar
	 * 
	 * @param text
	 */
	public void setText(String text) {
		// Strip a trailing slash
		if (text != null && text.endsWith("/")) {
			text = text.substring(0, text.length() - 1);
		}
		mActualUri = (text == null) ? "" : text;
		Uri uri = null;
		// Check if this is valid url
		if (Patterns.WEB_URL.matcher(mActualUri).find()) {
			// It may be valid url without protocol set and also set by default
			// protocol.
			if (mActualUri.startsWith("http:")
					|| mActualUri.startsWith("https:")) {
				uri = Uri.parse(mActualUri);
			} else {
				uri = Uri.parse("http://" + mActualUri);
			}

		}
		if (uri != null) {
			StringBuilder url = new StringBuilder();
			String scheme = uri.getScheme();
			if (scheme != null && scheme.equalsIgnoreCase("https")) {
				mIsSecureUrl = true;
				mSecureIcon.setVisibility(VISIBLE);
			} else {
				mIsSecureUrl = false;
				mSecureIcon.setVisibility(GONE);
			}
			String host = uri.getHost();
			if (host != null) {
				url.append(host);
			}
			// The gray span starts after the host so only the host keeps the normal color. In the
			// example above, the shown text is "example.com/a?b=1", the span runs from 11 to 17
			// and covers "/a?b=1". Scheme, port and user info never reach the shown text.
			mActualUriSpanStart = url.length();
			String path = uri.getPath();
			if (path != null) {
				url.append(path);
			}
			String query = uri.getQuery();
			if (query != null) {
				url.append("?");
				url.append(query);
			}
			String fragment = uri.getFragment();
			if (fragment != null) {
				url.append("#");
				url.append(fragment);
			}
			mActualUriSpanEnd = url.length();
			CharSequence txt = url.toString();
			mTextView.setText(txt, TextView.BufferType.SPANNABLE);
		} else {
			// its not a valid url, show it as is.
			mTextView.setText(mActualUri, TextView.BufferType.SPANNABLE);
			mActualUriSpanStart = 0;
			mActualUriSpanEnd = 0;
			mIsSecureUrl = false;
			mSecureIcon.setVisibility(GONE);
			mTextView.setText(text);
		}
		// The editor action compares the editor text with this value to tell whether the user
		// edited the shortened display or left it as it was.
		mDisplayedUri = mTextView.getText().toString();
		// The span is applied only while the toolbar has no focus, so text being edited is shown
		// plainly.
		setDisplayText(!hasFocus());
	}

	public void setTextWithSelection(String text) {
		setText(text);
		mTextView.setSelection(mTextView.getText().length());
	}

	/*
	 * Applies or removes the text decoration on actual Uri Can cause crash if
	 * there is something overlapping on this.
	 */
	private void setDisplayText(boolean apply) {
		try {
			// The span needs a non-empty range that fits inside the current text. Otherwise, or if
			// setSpan throws, any earlier span is removed.
			if (apply && mActualUriSpanEnd > mActualUriSpanStart
					&& null != mTextView.getText()
					&& mActualUriSpanEnd <= mTextView.getText().length()) {
				mTextView.getText().setSpan(mActualUriSpan, mActualUriSpanStart,
						mActualUriSpanEnd,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				mTextView.getText().removeSpan(mActualUriSpan);
			}
		} catch (Exception e) {
			// Just in case the above check is not fool proof.
			if (null != mTextView.getText()) {
				mTextView.getText().removeSpan(mActualUriSpan);
			}
		}
	}

	/**
	 * Sets the client listener
	 * 
	 * @param listener
	 *            the client listener
	 */
	public void setListener(ToolbarListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the progress to show in the progress bar. Uses a clip of the icon.<br>
	 * @param value Current progress percentage
	 * 
	 */
	public void setProgress(int value) {
		if (!mProgressCompleteAnimationPending) {
			// The value is a percentage from 0 to 100, while a ClipDrawable level runs from 0 to
			// 10000, so 45 becomes level 4500. While the completion delay is pending, updates are
			// ignored so the bar stays full until mClearProgressRunnable empties it.
			mProgressDrawable.setLevel((int) (100.0 * value));
		}
		if (value == 100) {
			// Removing the pending runnable first means repeated calls at 100 restart the 200 ms
			// delay instead of queueing several clears.
			removeCallbacks(mClearProgressRunnable);
			postDelayed(mClearProgressRunnable, COMPLETED_PROGRESS_TIMEOUT_MS);
			mCancelButton.setVisibility(GONE); // Hide Cancel button on
			// progress for 100%
			mProgressCompleteAnimationPending = true;
		}
	}

	/**
	 * Show or hide the keyboard, with the focus on the url editor.
	 * 
	 * @param visible
	 */
	public void setKeyboardVisibilityForUrl(boolean visible) {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visible) {
			imm.showSoftInput(mTextView, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
		}
	}

	/**
	 * Shows the search engine selection context menu.
	 * 
	 * @param loadUrl
	 *            Load the URL once a search engine is selected if it is true.
	 */
	public void showSearchEngineSelectionMenu(final boolean loadUrl) {
		final Context ctx = getContext();
		// Returns early so a second menu never opens over one already showing.
		if ((mSearchEngineDialog != null) && (mSearchEngineDialog.isShowing())) {
			return;
		}

		// build the menu
		CustomContextMenu searchEngineSelectionMenu = new CustomContextMenu(
				ctx, R.layout.custommenu_entry, R.id.menu_text_entry);
		List<SearchEngine> listOfOptions = SearchEngineConfiguration
				.getInstance(ctx.getApplicationContext()).getSearchEngines();

		XpressSharedPreferences prefs = XpressSharedPreferences.getInstance();
		// An id of 0 means no preferred engine is stored, so the app default is used instead.
		// createMenu gets true as its last argument only when the resulting id is non-zero.
		int id = prefs.getPreferredSearchEngineId();
		if (id == 0) {
			id = prefs.getAppDefaultSearchEngineId();
		}

		// The engine with id 1 always sorts first. Every other comparison is settled by a coin
		// flip from a generator seeded with the current time.
		Comparator<SearchEngine> comparator = new Comparator<SearchEngine>() {
			long seed = System.nanoTime();
			private Random mRandom = new Random(seed);

			@Override
			public int compare(SearchEngine lhs, SearchEngine rhs) {
				int ret = 1;
				if (rhs.getId() == 1) {
					ret = 1;
				} else if (lhs.getId() == 1) {
					ret = -1;
				} else {
					// shuffle the two elements
					if (mRandom.nextBoolean()) {
						ret = 1;
					} else {
						ret = -1;
					}
				}
				return ret;
			}
		};

		// Shuffle the list while no default search engine is set, otherwise
		// sort it with the engine of id 1 first and the rest in random order.
		if (prefs.getAppDefaultSearchEngineId() == 0) {
			Collections.shuffle(listOfOptions);
		} else {
			Collections.sort(listOfOptions, comparator);
		}

		for (SearchEngine engine : listOfOptions) {
			searchEngineSelectionMenu.addItem(engine.getSearchMenuIcon(),
					engine.getName(), engine.getId());
		}
		mSearchEngineDialog = searchEngineSelectionMenu.createMenu(
				ctx.getString(R.string.searchengine_selector_menu_header), id,
				id != 0);

		searchEngineSelectionMenu.setListener(new CustomMenuListener() {
			@Override
			public boolean onClick(CustomMenuEntry entry) {
				// The engine is changed before submitText, so a submitted query is built with the
				// newly chosen engine's search url.
				onSelectSearchEngine(ctx, entry.getId());
				mSearchEngineDialog.dismiss();
				if (loadUrl) {
					submitText();
				}
				mSearchEngineDialog = null;
				return true;
			}

			@Override
			public void onDismiss(CustomMenuEntry entry) {
				// Dismissing the menu also applies the entry it reports.
				onSelectSearchEngine(ctx, entry.getId());
				mSearchEngineDialog = null;
			}
		});
		mSearchEngineDialog.show();
	}

	private void onSelectSearchEngine(final Context ctx, int id) {
		// stores the chosen search engine and makes it the current one
		SearchEngine selectedEngine = Util.findSearchEngineById(
				SearchEngineConfiguration.getInstance(
						ctx.getApplicationContext()).getSearchEngines(), id);
		// The preference is stored even when the same engine is chosen again.
		mSearchEngineConfiguration.setUserPreferredSearchEngine(selectedEngine);
		if (isSearchEngineUpdateNeeded(selectedEngine)) { // if case the same
			// mSearchEngine
			// is already
			// selected, no
			// need to set
			// it as the
			// current one
			setCurrentSearchEngine(selectedEngine);
			if (!mSearchEngineButton.isShown()
					|| !mSearchEngineIcon.isShown()) {
				setSearchEngineVisibility(true);
			}
			CharSequence searchText = getText();
			// The listener is told only when the engine id changed. Start and end are both the
			// text length, so for "cats" both are 4.
			mListener.onSearchEngineChanged(searchText, selectedEngine.getId(),
					searchText.length(), searchText.length());
		}
	}

	/**
	 * Handles search engine icon click
	 */
	public void onSearchEngineClick() {
		hideFirstTimeUseNotificationIfShowing();
		showSearchEngineSelectionMenu(false);
	}

	/**
	 * Show or hide the elements of search engine bar.
	 * 
	 * @param visible
	 */
	public void setSearchEngineVisibility(boolean visible) {
		// Does nothing until setCurrentSearchEngine has looked up the icon.
		if (mSearchEngineIcon != null) {
			mSearchEngineButton.setVisibility(visible ? VISIBLE : GONE);
			mSearchEngineIcon.setVisibility(visible ? VISIBLE : GONE);
		}
	}

	/**
	 * Triggers the submit event if the listener is not null <br>
	 */
	public void submitText() {
		String url = mActualUri;
		// Reserved texts go to the listener unchanged. Other text that holds no URL becomes a
		// search, so "a b" becomes mSearchEngineUrl + "a%20b".
		if (!mListener.isTextReserved(url)) {
			Matcher urlMatcher = Patterns.WEB_URL.matcher(url);
			if (!urlMatcher.find()) {
				// url is not valid, form the search url from the search
				// engine's search url and the query
				url = mSearchEngineUrl + Uri.encode(url);
			}
		}

		if (null != mListener) {
			mListener.onTextViewSubmit(url);
		}
	}

	/**
	 * Handles end of animation events
	 * 
	 * @param animation
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Toolbar animations are only finished while mToolbarIsAnimating is set. Any other
		// animation hides the view it moved out.
		if (mToolbarIsAnimating && (animation == mToolbarOutToBottom
				|| animation == mToolbarFadeOut || animation == mToolbarInFromBottom
				|| animation == mToolbarFadeIn)) {
			if (animation == mToolbarOutToBottom) {
				setVisibility(GONE);
			} else if (animation == mToolbarFadeOut) {
				setVisibility(INVISIBLE);
			} else if (animation == mToolbarInFromBottom
					|| animation == mToolbarFadeIn) {
				// Sets or restores visibility back following fade/slide
				// animations
				setVisibility(VISIBLE);
			}
			mToolbarIsAnimating = false;
		} else {
			if (animation == mDownOut) {
				mBrowserViewButton.setVisibility(GONE);
			} else if (animation == mUpOut) {
				mLiveViewButton.setVisibility(GONE);
			} else if (animation == mMultitabDownOut) {
				mTabsButton.setVisibility(GONE);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * 
	 * Handles start of animation events
	 * 
	 * @param animation
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		// The incoming view is made visible when its animation starts so the animation can be
		// seen.
		if (animation == mDownIn) {
			mLiveViewButton.setVisibility(VISIBLE);
		} else if (animation == mUpIn) {
			mBrowserViewButton.setVisibility(VISIBLE);
		} else if (animation == mMultitabUpIn) {
			mTabsButton.setVisibility(VISIBLE);
		}
	}

	/**
	 * Returns the toolbar progress from in the range 0..10000. <br>
	 * 
	 * @return Returns the actual progress in the range 0..10000.
	 */
	public int getProgress() {
		return mProgressDrawable.getLevel();
	}

	/*
	 * Change URL editor state to one of url states.
	 */
	public void changeState(UrlState status) {
		String url = mTextView.getText().toString();
		// An empty editor hides every button and the progress, whatever the requested state.
		if (TextUtils.isEmpty(url)) {
			mClearUrlButton.setVisibility(GONE); // Clear button is hidden if
			// there is no url set.
			mCancelButton.setVisibility(GONE); // Cancel button is hidden if no
							// url set.
			mRefreshButton.setVisibility(GONE);
			mIsSecureUrl = false;
			mSecureIcon.setVisibility(GONE);
			mProgressDrawable.setVisible(false, false); // Progress is hidden.
		} else if (!mProgressCompleteAnimationPending) {
			mClearUrlButton.setVisibility(status.getClearUrlButtonVisibility());
			// Refresh and cancel buttons visibility based on the url state.
			mCancelButton.setVisibility(status.getCancelButtonVisibility());
			mRefreshButton.setVisibility(status.getRefreshButtonVisibility());
			mSecureIcon.setVisibility(mIsSecureUrl ? VISIBLE : GONE);
			mProgressDrawable.setVisible(
					status.getProgressBarVisibility() == VISIBLE, false);
			// The span is removed in TEXTENTRY so text being edited is plain.
			setDisplayText(status == UrlState.TEXTENTRY ? false : true);
		}
		// INIT, LOADED and TEXTENTRY all lack SHOW_PROGRESSBAR, so entering any of them resets the
		// bar; setProgress(0) leaves the level untouched while a completion is pending.
		if (status.getProgressBarVisibility() == GONE) {
			setProgress(0);
		}
	}

	/**
	 * Carryout animation for toolbar in full screen mode
	 * 
	 * @param scrollDirection
	 *            1 slides the toolbar out to the bottom, 2 slides it back in.
	 */
	public void doAnimate(int scrollDirection) {
		// Values other than 1 and 2 are ignored.
		if (scrollDirection == 1) {
			setVisibility(false, Globals.AnimationType.SLIDE_OUT_TO_BOTTOM);
		} else if (scrollDirection == 2) {
			setVisibility(true, Globals.AnimationType.SLIDE_IN_FROM_BOTTOM);
		}
	}

	/**
	 * Update the Window number
	 * 
	 * @param nWindows
	 *            Represents the number of the windows
	 */
	public void updateTabsNumber(int nWindows) {
		// Counts of 10 or more get a smaller text size so two digits fit.
		if (nWindows < 10) {
			mTabsNum.setTextSize(14);
		} else {
			mTabsNum.setTextSize(10);
		}
		mTabsNum.setText(getTabCountLocalizedText(nWindows));
	}

	private String getTabCountLocalizedText(int nWindows) {
		String text = "";
		// Counts outside 1 to 16 give empty text.
		switch (nWindows) {
		case 1:
			text = getContext().getString(R.string.windows1);
			break;
		case 2:
			text = getContext().getString(R.string.windows2);
			break;
		case 3:
			text = getContext().getString(R.string.windows3);
			break;
		case 4:
			text = getContext().getString(R.string.windows4);
			break;
		case 5:
			text = getContext().getString(R.string.windows5);
			break;
		case 6:
			text = getContext().getString(R.string.windows6);
			break;
		case 7:
			text = getContext().getString(R.string.windows7);
			break;
		case 8:
			text = getContext().getString(R.string.windows8);
			break;
		case 9:
			text = getContext().getString(R.string.windows9);
			break;
		case 10:
			text = getContext().getString(R.string.windows10);
			break;
		case 11:
			text = getContext().getString(R.string.windows11);
			break;
		case 12:
			text = getContext().getString(R.string.windows12);
			break;
		case 13:
			text = getContext().getString(R.string.windows13);
			break;
		case 14:
			text = getContext().getString(R.string.windows14);
			break;
		case 15:
			text = getContext().getString(R.string.windows15);
			break;
		case 16:
			text = getContext().getString(R.string.windows16);
			break;
		}
		return text;
	}
}
