/*
 * Drives the browser's main screen: a ViewFlipper shows the live page view, the page holder with
 * the current PageRenderView tab, or the multi-tab grid. mState records which one is shown, and
 * changeState performs every switch along with its toolbar, orientation and menu side effects.
 * TabManager owns the tabs and reports changes back here, while the URL Toolbar and
 * AutoCompleteListView feed typed text into loadPage. onCreate starts native setup and binds three
 * sandbox services. onResume loads search engines, then applies the launch intent or rebuilds the
 * saved state, which is persisted as JSON through the base class hooks.
 */
package com.nokia.xpress.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nokia.xpress.Globals;
import com.nokia.xpress.R;
import com.nokia.xpress.XpressApplication;
import com.nokia.xpress.activities.keyboard_event.KeyboardStateListener;
import com.nokia.xpress.activities.keyboard_event.KeyboardStateMonitor;
import com.nokia.xpress.autocomplete.AutoCompleteListView;
import com.nokia.xpress.autocomplete.AutoCompleteListViewListener;
import com.nokia.xpress.configuration.SearchEngineConfiguration;
import com.nokia.xpress.livepage.LivePageViewListener;
import com.nokia.xpress.memory.FSManager;
import com.nokia.xpress.memory.MemoryManager;
import com.nokia.xpress.multitab.TabManager;
import com.nokia.xpress.preferences.FastlaneNotification;
import com.nokia.xpress.preferences.XpressSharedPreferences;
import com.nokia.xpress.searchengine.SearchEngine;
import com.nokia.xpress.searchengine.SearchEngineFactory;
import com.nokia.xpress.ui.components.LivePageView;
import com.nokia.xpress.ui.components.MultiTabView;
import com.nokia.xpress.ui.components.PageRenderView;
import com.nokia.xpress.ui.components.Toolbar;
import com.nokia.xpress.utils.JSONHelper;
import com.nokia.xpress.utils.Log;
import com.nokia.xpress.utils.Storage;
import com.nokia.xpress.utils.StringUtils;
import com.nokia.xpress.utils.Util;

import org.chromium.content.browser.ActivityContentVideoViewDelegate;
import org.chromium.content.browser.AndroidBrowserProcess;
import org.chromium.content.browser.ContentVideoView;
import org.chromium.content.browser.DeviceUtils;
import org.chromium.content.common.CommandLine;
import org.chromium.content.common.IChildProcessMemoryCallback;
import org.chromium.content.common.IChildProcessService;
import org.chromium.ui.gfx.ActivityNativeWindow;
import org.json.JSONObject;

/**
 * Main activity of the Browser.
 * It uses PageRenderView components for showing/rendering web pages.
 * Along with that this activity also has a LivePage view and a
 * multi tab view that shows the open tabs.
 */
public class BrowserActivity extends BaseActivity implements AutoCompleteListViewListener, Toolbar.ToolbarListener, LivePageViewListener, Animation.AnimationListener, TabManager.TabManagerListener, MultiTabView.MultiTabViewListener, PageRenderView.PageRenderViewListener, KeyboardStateListener {

    /**
     * Which of the three ViewFlipper children is displayed; the name of each value is what
     * saveActivityState writes and parseState reads back.
     */
    private enum State {
        LIVEPAGE_VIEW, MULTITABS_VIEW, BROWSER_VIEW;

        /**
         * Maps a stored name back to a value by comparing it with each constant's toString. A null
         * or unknown name keeps the LIVEPAGE_VIEW default, and LIVEPAGE_VIEW is then turned into
         * BROWSER_VIEW. For example "MULTITABS_VIEW" yields MULTITABS_VIEW, while "LIVEPAGE_VIEW",
         * an unknown name or null all yield BROWSER_VIEW.
         */
        public static State parseState( String stateString ) {
            State result = LIVEPAGE_VIEW;

            State[] values = State.values();
            for( State state : values ) {
                if( state.toString().equals( stateString ) ) {
                    result = state;
                }
            }

            // Live page view should not be restored after application relaunch.
            if( result == State.LIVEPAGE_VIEW ) {
                result = BROWSER_VIEW;
            }

            return result;
        }
    }

    /**
     * Autocomplete list status: HIDDEN, shown while the soft keyboard is down (SHOWN_NO_VKB), or
     * shown while the keyboard is up (SHOWN_VKB); updateToolbarForState turns it into the
     * toolbar's keyboard layout.
     */
    private enum AutocompleteState {
        HIDDEN, SHOWN_NO_VKB, SHOWN_VKB;


        /**
         * Same lookup as State.parseState but without any remapping; a null or unrecognized name
         * gives HIDDEN.
         */
        public static AutocompleteState parseState( String stateString ) {
            AutocompleteState result = HIDDEN;

            AutocompleteState[] values = AutocompleteState.values();
            for( AutocompleteState state : values ) {
                if( state.toString().equals( stateString ) ) {
                    result = state;
                }
            }

            return result;
        }
    }

    private final static String TAG = BrowserActivity.class.getSimpleName(); // This class's tag name.
    /**
     * Shared by every instance of this activity: onResume sets it true and onPause sets it false.
     * isActive reports it, so back handling and the shutdown receiver can tell whether the
     * activity is in the foreground.
     */
    static boolean active = false;

	public final static boolean ANIMATED_TOOLBARS = false;	
    private final static boolean LIVE_PAGE_ENABLED_DEFAULT = false;

    
    /**
     * Keys of the JSON object written by saveActivityState and read by restoreActivityState; the
     * version value selects the read format.
     */
    private static final String JSON_VERSION_KEY = "version";
    private static final String JSON_DISPLAY_MODE_KEY = "dispmode";
    private static final String JSON_AUTOCOMPLETE_MODE_KEY = "autocompletemode";
    
    /**
     * Compared with the MD5 hash of a whole typed text starting with ABOUT_SCHEME. A match opens
     * BackdoorSettingsActivity in loadPage and marks the text reserved in isTextReserved.
     */
    private static final String BACKDOOR_MD5_HASH = "14c4942da4f70d7b414c3faf06bdf46c";
    private static final String ABOUT_SCHEME = "about://";
    /**
     * Read by initializeNative only when the native CommandLine has not been set up yet in this
     * process.
     */
    private static final String COMMAND_LINE_FILE = "/data/local/tmp/chromium-testshell-command-line";

    /**
     * Null until initBrowserState or restoreActivityState sets it. changeState treats a null
     * previous state as first creation and shows the URL toolbar without animation.
     */
    private State mState = null;
    private AutocompleteState mAutocompleteState = AutocompleteState.HIDDEN;

    private FrameLayout mPageHolder; // Holds the PageRenderView.
    private TabManager mTabManager;
    private ViewFlipper mViewFlipper;
    private Toolbar mUrlToolbar;
    private LivePageView mLivePageView;
    private MultiTabView mMultiTabView;
    private RelativeLayout mTabsToolbar;
    private AutoCompleteListView mAutoCompleteListView;
    private ImageView mAddTabButton;

    /**
     * Id of the tab opened for an external launch intent, or -1 when there is none. Closing that
     * tab with back finishes the activity instead of showing the address bar.
     */
    private int mExternallyOpenedTabId = -1;

    // Attribute used to track the animation.
    // The activity listens to mTabsToolbarFadeIn & mTabsToolbarFadeOut and updates the visibility of mTabsToolbar when they end.
    private Animation mTabsToolbarFadeIn;
    private Animation mTabsToolbarFadeOut;
    /**
     * True between startAnimation on the tabs toolbar and onAnimationEnd; onAnimationEnd only
     * applies the final visibility while it is set.
     */
    private boolean mTabsToolbarIsAnimating = false;

    private KeyboardStateMonitor mKeyboardStateMonitor;

    /**
     * Refreshed from the lpv_enabled preference on every resume that has enough storage. It
     * decides where back lands when the last tab closes and which view a fresh start opens.
     */
    private boolean mLivePageViewEnabled = LIVE_PAGE_ENABLED_DEFAULT;

    /**
     * Created in onCreate and handed to PageRenderView.initialize. It also receives saved instance
     * state and activity results, and is released through PageRenderView.staticDestroy in
     * onDestroy, after which it is null.
     */
    private ActivityNativeWindow mActivityNativeWindow;

    private Object mObjectReference;

    /**
     * Whether the native browser process is initialized and the sandbox services are bound.
     */
    protected static boolean INITIALIZE_NATIVE = true;

    protected int mPreviousHeight = -1;

    // Shows the context menu when a link or an image is long pressed.
    private BroadcastReceiver mLongPressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bundle is kept in mLongPressData so that onCreateContextMenu and
            // onContextItemSelected, which run later, can read linkURL, imageSrcURL and mediaFlags
            // from it.
            mLongPressData = intent.getBundleExtra( "webContextMenuData" );

            if( !TextUtils.isEmpty(mLongPressData.getString("linkURL")) ||
            		!TextUtils.isEmpty(mLongPressData.getString("imageSrcURL"))) {
                // The page holder is registered only around showContextMenu, so ordinary long
                // presses on it never open this menu. The menu appears only when the event carries
                // a link or image URL.
                registerForContextMenu(mPageHolder);
                mPageHolder.showContextMenu();
                unregisterForContextMenu(mPageHolder);
            }
        }
    };

    private Bundle mLongPressData = null;

    // Opens new web content in a new tab.
	private BroadcastReceiver mAddNewContentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The native web contents handle arrives as an int under NativewebContent and is read
			// on the receiver's thread before the UI work is posted.
			mAddNewContentData = intent.getBundleExtra("AddNewContentData");
			final int webContent = mAddNewContentData.getInt("NativewebContent");
			
			// Tab creation touches views, so it is posted to the UI thread. The int argument
			// selects the loadPage(int) overload, which always opens a new tab.
			runOnUiThread(new Runnable() {                
                @Override
                public void run() {
                    loadPage(webContent);
                }
            });
			
		}
	};

	private Bundle mAddNewContentData = null;

	// Leaves the multi tabs view state and saves it when the device shuts down.
    private BroadcastReceiver mPowerDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Leaving the multi-tab state means any later save records BROWSER_VIEW instead of the
            // grid. The save is done here only when the activity is not in the foreground, and it
            // stores the activity state without the tabs.
            if ( mState == State.MULTITABS_VIEW ) {
                mState = State.BROWSER_VIEW;
                if (!isActive()) {
                    saveActivityState();
                }
            }
        }
    };

    public void setObject( Object object ) {
        mObjectReference = object;
    }


    public Object getObject() {
        return mObjectReference;
    }


    /**
     * Returns if JavaScript Modal dialogs are allowed in current state.
     * Modal dialogs are allowed only when the activity is active, in browser view and has a current tab.
     *
     * @return True if Modal Dialogs are allowed.
     */
    public boolean isJavaScriptModalDialogAllowed() {
        return isActive() && isBrowserViewState() && mTabManager.getCurrentTab() != null;
    }


    /**
     * Checks if browser view is active.
     *
     * @return True if in browser view state.
     */
    public boolean isBrowserViewState() {
        return mState == State.BROWSER_VIEW;
    }

    
    /**
     * Checks if live page view is active.
     *
     * @return True if in live page state.
     */
    public boolean isLivePageViewState() {
        return mState == State.LIVEPAGE_VIEW;
    }

    /**
     * Checks if multi tab view is active.
     *
     * @return True if in multi tab view state.
     */
    public boolean isMultiTabsViewState() {
    	return mState == State.MULTITABS_VIEW;
    }

    /**
     * Sets state to Browser View.
     */
    public void setBrowserViewState() {
        mState = State.BROWSER_VIEW;
    }

    
    /**
     * Sets state to Live Page View.
     */
    public void setLivePageViewState() {
        mState = State.LIVEPAGE_VIEW;
    }

    
    /**
     * Sets state to multi tab view.
     */
    public void setMultiTabsViewState() {
    	mState = State.MULTITABS_VIEW;
    }
    
    /**
     * Saves the activity state through the base class storage, without the tabs.
     */
    private void saveActivityState() {
        // Calls the base implementation directly, skipping the saveToStorage override below that
        // also writes the tabs through Storage.
        super.saveToStorage();
    }


    public boolean isKeyboardUp() {
        // False until onCreate has created the monitor, for example when initialization failed
        // before that point.
        return mKeyboardStateMonitor != null ? mKeyboardStateMonitor.isKeyboardUp() : false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // MemoryManager is initialized before super.onCreate. The rest of setup runs inside a try,
        // so any exception logs the failure and finishes the activity instead of leaving a
        // half-built screen.
        MemoryManager.init(this);

        super.onCreate(savedInstanceState);

        try {
            // Window features must be requested before setContentView, which is why this comes
            // first in the try.
            requestWindowFeature(30);
            
            MemoryManager.registerMemoryComponent(this);
            
            // Native startup is started before the layout is inflated; its resource extraction
            // continues on a background thread.
            initializeNative();

	        // Set the layout by inflating it.
	        View browserActivityView = getLayoutInflater().inflate( R.layout.activity_browser, null );
	        setContentView( browserActivityView );
	
	        View topLayout = getWindow().getDecorView().findViewById( android.R.id.content );
	        // The monitor watches layout changes of the content root and calls onKeyboardUp and
	        // onKeyboardDown on this activity.
	        mKeyboardStateMonitor = new KeyboardStateMonitor( topLayout );
	        mKeyboardStateMonitor.setupGlobalLayoutListener();
	        mKeyboardStateMonitor.addKeyboardStateListener( this );
	
	        mActivityNativeWindow = new ActivityNativeWindow( this );
	        // savedInstanceState is null on a fresh start; the matching save happens in
	        // onSaveInstanceState.
	        mActivityNativeWindow.restoreInstanceState( savedInstanceState );
	
	        Log.debug( "automation", "Going to initialize PageRenderView" );
	        // PageRenderView is initialized with the native window before the TabManager that
	        // creates the tabs is built.
	        PageRenderView.initialize( mActivityNativeWindow );
	
	        mTabManager = new TabManager( this );
	        // This activity receives tab changes and counts through TabManagerListener, and
	        // keyboard events from the tabs.
	        mTabManager.setTabManagerListener( this );
            mTabManager.setKeyboardListener( this );
	
	        // Gets the page holder.
	        mPageHolder = (FrameLayout) findViewById( R.id.prv_frame );
	
	        mViewFlipper = (ViewFlipper)findViewById( R.id.view_flipper );
	        mViewFlipper.requestFocus();
	
	        // Gets the live view for later use.
	        mLivePageView = (LivePageView) findViewById( R.id.live_page_view );
	        mLivePageView.setListener( this );
	
	        // Gets the multi tab view
	        mMultiTabView = (MultiTabView) findViewById(R.id.multi_tab_view);
	        // The grid view receives data-source updates straight from TabManager, while its user
	        // actions come back here through MultiTabViewListener.
	        mTabManager.setTabManagerDSListener(mMultiTabView.getTabManagerDSListener());
	        mMultiTabView.setMultiTabViewListener(this);
	
	        mTabsToolbar = (RelativeLayout)findViewById( R.id.add_tab_toolbar );
	        mAddTabButton = (ImageView)findViewById( R.id.add_tab_button );
	
	        mUrlToolbar = (Toolbar)findViewById( R.id.url_toolbar );
	        mUrlToolbar.setListener( this );
            
	        mAutoCompleteListView = (AutoCompleteListView)findViewById( R.id.autocomplete );
	        mAutoCompleteListView.setListener( this );
	
	        // Create animations for tabs toolbar.
	        mTabsToolbarFadeIn = AnimationUtils.loadAnimation( this, R.anim.fade_in_animation );
	        // Both fades report to onAnimationEnd, where the tabs toolbar's final visibility is
	        // set.
	        mTabsToolbarFadeIn.setAnimationListener( this );
	
	        mTabsToolbarFadeOut = AnimationUtils.loadAnimation( this, R.anim.fade_out_animation);
	        mTabsToolbarFadeOut.setAnimationListener( this );

            // Download completion and notification clicks both go to onDownloadManagerAction.
            // These receivers, plus the three below, are unregistered in onDestroy.
            registerReceiver( onDownloadManagerAction, new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE ) );
            registerReceiver( onDownloadManagerAction, new IntentFilter( DownloadManager.ACTION_NOTIFICATION_CLICKED ) );
            // Custom action strings: web_context_menu_event carries long-press data, and
            // AddNewContent carries native web contents for a new tab.
            registerReceiver( mLongPressReceiver, new IntentFilter( "web_context_menu_event" ) );
            registerReceiver( mAddNewContentReceiver, new IntentFilter( "AddNewContent" ) );
            registerReceiver( mPowerDownReceiver, new IntentFilter( Intent.ACTION_SHUTDOWN ) );
            
            ContentVideoView.registerContentVideoViewContextDelegate( new ActivityContentVideoViewDelegate( this ) );

            // Initialize preferences
            PreferenceManager.setDefaultValues(this, R.xml.backdoor_preferences_lpv, true);

            // Store the new version name if the application has been updated
            checkOTAUpdate();

            // Binding comes last, after receivers and views are ready, and runs on its own thread.
            bindToSandboxServices();
        }
        catch ( Exception e ) {
        	e.printStackTrace();
            Log.err( "Browser Failed to initialize, " + e.getMessage() );
            finish();
        }
    }


    /**
     * The stored version name is replaced only when StringUtils.versionCompare returns exactly 1
     * for the running version against the stored one. Any other result leaves preferences
     * untouched, and nothing is saved.
     */
    private void checkOTAUpdate() {
        // Update the stored version name when the current version is newer
        XpressSharedPreferences sharedPreferences = XpressSharedPreferences.getInstance();

        String oldVersion = sharedPreferences.getVersionName();
        String currentVersion = XpressApplication.getApplicationVersion();
        if( StringUtils.versionCompare(currentVersion, oldVersion) == 1 ) {
            sharedPreferences.setVersionName( currentVersion );
            sharedPreferences.save();
        }
    }


    private void initializeNative() throws Exception {

        // The command line is read from the file only once per process; later activity instances
        // reuse it.
        if ( !CommandLine.isInitialized() ) {
            CommandLine.initFromFile( COMMAND_LINE_FILE );
        }

        // With the wait-for-java-debugger switch present, the UI thread blocks in
        // Debug.waitForDebugger until a debugger attaches.
        if (CommandLine.getInstance().hasSwitch("wait-for-java-debugger")) {
            Log.err("Waiting for Java debugger to connect...");
            Debug.waitForDebugger();
            Log.err("Java debugger connected. Resuming execution.");
        }

        DeviceUtils.addDeviceSpecificUserAgentSwitch(this);

        // Start native browser process in the background
        if (INITIALIZE_NATIVE) {

            // Native setup is started at most once per process: when AndroidBrowserProcess already
            // reports it initialized, no task is started.
            boolean isNativeInitialized = AndroidBrowserProcess.isInitialized();
            if(!isNativeInitialized) {
                InitializeNativeAsyncTask asyncTask = new InitializeNativeAsyncTask();

                // The shared lock is held only while the task is queued. onPostExecute takes the
                // same lock around startNativeInitialization, so other code synchronizing on that
                // object does not interleave with either step.
                synchronized (Globals.NATIVE_INITIALIZE_SHARED_OBJECT) {
                    asyncTask.execute(getApplicationContext(), Integer.valueOf(-1), Globals.NATIVE_INITIALIZE_SHARED_OBJECT);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            Log.debug( "Executing BrowserActivity.onRestoreInstanceState()." );

            // Any exception from the base restore is logged and swallowed, so a bad saved bundle
            // does not crash the activity.
            super.onRestoreInstanceState( savedInstanceState );
        }
        catch( Exception e ) {
            Log.exception( e );
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        // Pairs with restoreInstanceState in onCreate.
        mActivityNativeWindow.saveInstanceState( outState );
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces what getIntent returns. The next onResume, which passes getIntent to
        // processIntent, therefore sees the new launch intent instead of the first one.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    
    /**
     * Pushes a notification for the current page when FastlaneNotification is enabled. This
     * happens only in the browser or multi-tab state, and only with a current tab that has a
     * bitmap. The title labels it, or the URL if the title is empty. Exceptions are printed and
     * swallowed, so the lifecycle methods that call this still continue.
     */
    private void publishFastlane(){
        FastlaneNotification fastlane = new FastlaneNotification();
        if( fastlane.isEnabled() ){
            
            try{
                if (mState == State.BROWSER_VIEW || mState == State.MULTITABS_VIEW) {
                    if (mTabManager != null) {
                        PageRenderView tab = mTabManager.getCurrentTab();
                        if (tab != null) {
                            String title = tab.getTitle();
                            if( TextUtils.isEmpty( title ) ) {
                                title = tab.getUrl();
                            }
                            Bitmap bitmap = tab.getBitmap();
                            if (bitmap != null) {
                                fastlane.pushNotification( this, bitmap, title, tab.getUrl());
                            }
                        }
                    }
                }
            }
            catch ( Exception ex ){
                ex.printStackTrace();
            }
            
        }
    }

    @Override
    protected void onPause() {
    	
        // Runs before the live page and the tabs are paused.
        publishFastlane();
        
        if( mLivePageView != null ) {
            mLivePageView.pause();
        }

        if( mTabManager != null ) {
            mTabManager.pause();
        }

        // The toolbar listener is detached while paused and reattached at the start of onResume,
        // so toolbar callbacks do not reach a backgrounded activity.
        mUrlToolbar.setListener( null );
        mViewFlipper.requestFocus();

        // Hide autocomplete if necessary.
        if (mState != State.MULTITABS_VIEW && mTabManager.count() > 0 && mAutoCompleteListView.isVisible() ) {
            // The list is kept open when there are no tabs or in the multi-tab view; otherwise it
            // is hidden and the state becomes HIDDEN.
            hideAutoCompleteListView(AutocompleteState.HIDDEN);
        }

        super.onPause();

        // Cleared after the base onPause, so code running during super.onPause still sees the
        // activity as active.
        active = false;
    }


    @Override
    protected void onResume() {
        super.onResume();

        active = true;

        mUrlToolbar.setListener(this);

        
        // Check that do we have enough space for continuing
        if( !isEnoughFsSpace() ) {

            // With too little free storage the rest of resume is skipped: tabs and the live page
            // are not resumed. The non-cancelable dialog offers only an exit button.
            Log.debug("Available FS space is below threshold");
            showInsufficientFsDialog();
            
        } else {
            // The live page preference is re-read here, so a change made in settings applies on
            // return.
            setLivePageViewEnabled();

            if (mLivePageView != null) {
                if (isLivePageViewEnabled()) {
                    mLivePageView.resume();
                } else {
                    // disable Live page view
                    mLivePageView.resetView();
                }
            }

            if (mTabManager != null)
                mTabManager.resume();

            // Search engine configuration is loaded again on every resume that has enough storage.
            LoadSearchEngineAsyncTask loadSearchEngineAsyncTask = new LoadSearchEngineAsyncTask();
            loadSearchEngineAsyncTask.execute();
            // processIntent returns true only when it already called initBrowserState itself. In
            // every other case, including intents that opened a URL, initBrowserState runs here.
            if (!processIntent(getIntent())) {
                initBrowserState();
            }
        }
    }

    /**
     * Applies a launch intent that carries a URL or a search query. It picks or creates the tab,
     * forces the browser view with autocomplete hidden, and remembers externally opened tabs.
     * Returns true only when neither a URL nor a search URL exists, after it has initialized the
     * state and opened the search engine menu.
     */
    private boolean processIntent( Intent intent ) {

        boolean browserStateInitialized = false;
            
        if (intent != null) {

            String launchUrl = Util.getLaunchUrl(intent);
            String searchQuery = Util.getSearchQuery(intent);

            if (!TextUtils.isEmpty(launchUrl) || !TextUtils.isEmpty(searchQuery)) {

                boolean loadInNewTab = true;
                boolean launchedByInternalIntent = false;

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // create_new_tab defaults to true, so intents without that extra always open a
                    // new tab.
                    loadInNewTab = extras.getBoolean("create_new_tab", loadInNewTab);
                    launchedByInternalIntent = Util.isLaunchedByInternalIntent(extras);
                }

                // Because onResume passes getIntent() here on every resume, the intent is handed
                // to Util.clearIntent once its URL, query and extras have been read.
                Util.clearIntent(intent);


                if (TextUtils.isEmpty(launchUrl) && !TextUtils.isEmpty(searchQuery)) {

                    final String searchUrl = mUrlToolbar.getSearchUrl();

                    if ( !TextUtils.isEmpty(searchUrl) ) {
                        // The query is URI-encoded and appended to the toolbar's search URL. For
                        // example, the query "a b" with search URL S becomes S followed by
                        // "a%20b". Without a search URL, launchUrl stays empty and the search
                        // engine menu is shown below.
                        launchUrl = searchUrl + Uri.encode(searchQuery);
                    }
                }

                // we set the opener only when it's not launched by internal intent
                final boolean setOpener = !launchedByInternalIntent;
                PageRenderView tab;

                // Computed from the intent before any tab loads. The result is passed to
                // disableInterceptNavigationDelegate on whichever tab receives the URL.
                boolean disableInterceptNavigation = Util.didNokiaXpressLaunchItself(
                        getApplicationContext(), intent);

                if (!TextUtils.isEmpty(launchUrl)) {
                    // A new tab is also forced when none exist, since there is no current tab to
                    // reuse. When reusing, the URL is loaded only if Util.allowLoadInTab accepts
                    // it, but the tab still becomes current.
                    if (loadInNewTab || 0 == mTabManager.count()) {
                        tab = mTabManager.createTab(launchUrl);
                        tab.disableInterceptNavigationDelegate(disableInterceptNavigation);
                    } else {
                        tab = mTabManager.getCurrentTab();
                        if (Util.allowLoadInTab( tab, launchUrl )) {
                            tab.disableInterceptNavigationDelegate(disableInterceptNavigation);
                            tab.loadUrl(launchUrl);
                        }
                    }

                    mTabManager.setCurrentTab(tab);

                    // Internal intents do not set the opener, so back on their tab behaves like a
                    // normal tab instead of finishing the activity.
                    if( setOpener ) {
                        mExternallyOpenedTabId = tab.getId();
                    }
                }


                // mState is set directly rather than through changeState. initBrowserState, run
                // afterwards either below or in onResume, re-enters BROWSER_VIEW through
                // initState, which clears mState first so that changeState's full setup runs.
                mAutocompleteState = AutocompleteState.HIDDEN;
                mState = State.BROWSER_VIEW;
                hideAutoCompleteListView(mAutocompleteState);

                if ( !TextUtils.isEmpty(launchUrl) || !TextUtils.isEmpty(mUrlToolbar.getSearchUrl()) ) {
                    // URL or search profile existed, nothing else to load
                    browserStateInitialized = false;
                } else {

                    // No search profile and no URL, show search engine selection menu

                    if( setOpener ) {
                        mExternallyOpenedTabId = 0;
                    }

                    initBrowserState();
                    // The query is put back in the URL field while the user picks a search engine
                    // from the menu.
                    setToolbarText(searchQuery);
                    browserStateInitialized = true;

                    // Show the menu once the toolbar has been laid out.
                    mUrlToolbar.post(new Runnable() {
						
						@Override
						public void run() {
							mUrlToolbar.showSearchEngineSelectionMenu( true );				
						}
					});
                    
                    
                }
            }
        }

        return browserStateInitialized;
    }


    /**
     * Rebuilds the views for the current mState. On a first start with no state, it uses the live
     * page when enabled and the browser view otherwise. Each path goes through initState, so even
     * an unchanged state gets changeState's full setup. It then restores the autocomplete list and
     * focus from mAutocompleteState.
     */
    private synchronized void initBrowserState() {
        if( mState == null ) {
            if( isLivePageViewEnabled() ) {
                initState( State.LIVEPAGE_VIEW );
            }
            else {
                initState( State.BROWSER_VIEW );
            }
        }
        else {
            switch (mState) {
                case LIVEPAGE_VIEW:
                    initState(State.LIVEPAGE_VIEW);
                    break;
                case BROWSER_VIEW:
                    initState(State.BROWSER_VIEW);
                    break;
                case MULTITABS_VIEW:
                    initState(State.MULTITABS_VIEW);
                    break;
                default:
                    if( isLivePageViewEnabled() ) {
                        initState( State.LIVEPAGE_VIEW );
                    }
                    else {
                        initState( State.BROWSER_VIEW );
                    }
                    break;
            }
        }

        switch( mAutocompleteState ) {
            case HIDDEN:
                break;
            case SHOWN_NO_VKB:
                setVisibilityTabsToolbar(false, Globals.AnimationType.NONE);
                mUrlToolbar.setVisibility(true, Globals.AnimationType.NONE);
                showAutoCompleteListView( mAutocompleteState );
                break;
            case SHOWN_VKB:
                setVisibilityTabsToolbar(false, Globals.AnimationType.NONE);
                mUrlToolbar.setVisibility(true, Globals.AnimationType.NONE );
                mUrlToolbar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUrlToolbar.requestFocus();
                    }
                }, 200L );
                break;
        }

        // Only with the list hidden do the page and any active video get focus; otherwise focus
        // stays with the URL field.
        if( mAutocompleteState == AutocompleteState.HIDDEN ) {
            mViewFlipper.requestFocus();
            ContentVideoView.giveFocusToVideoContentIfActive();
        }

        updateToolbarForState();
    }


    /**
     * The background is black when no tab exists and fus_background otherwise. The given state is
     * stored before the list is shown.
     */
    private void showAutoCompleteListView( AutocompleteState state ) {
        int color = Color.BLACK;
        if ( mTabManager.count() > 0 ) {
            color = getResources().getColor(R.color.fus_background);
        }
        mAutoCompleteListView.setBackgroundColor(color);

        mAutocompleteState = state;
        mAutoCompleteListView.show();
    }


    /**
     * Takes the state to store rather than forcing HIDDEN; onOpenTabsViewClick passes the current
     * value and sets HIDDEN itself afterwards.
     */
    private void hideAutoCompleteListView( AutocompleteState state ) {
        mAutocompleteState = state;
        mAutoCompleteListView.hide();
    }


    @Override
    protected void onDestroy() {
    	
        // Published once more, before the live page and the tabs are destroyed.
        publishFastlane();
        
        if (mLivePageView != null) {
            mLivePageView.destroy();
        }

        if( mTabManager != null ) {
            mTabManager.destroy();
        }

        try{
            // Each receiver is unregistered once and then nulled, so a repeated pass skips it.
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, which the catch below logs.
            if( onDownloadManagerAction != null ) {
                unregisterReceiver(onDownloadManagerAction);
                onDownloadManagerAction = null;
            }

            if( mLongPressReceiver != null ) {
                unregisterReceiver( mLongPressReceiver );
                mLongPressReceiver = null;
            }

            if( mAddNewContentReceiver != null ) {
            	unregisterReceiver( mAddNewContentReceiver );
            	mAddNewContentReceiver = null;
            }

            if( mPowerDownReceiver != null ) {
                unregisterReceiver( mPowerDownReceiver );
                mPowerDownReceiver = null;
            }

            unbindFromSandboxServices();

        }catch(IllegalArgumentException ie){
            Log.debug("IllegalArgumentException is thrown in BrowserActivity.onDestroy(). "+ie.getMessage());
            Log.exception(ie);
        }

        // Tabs are destroyed before PageRenderView.staticDestroy() is called
        PageRenderView.staticDestroy( mActivityNativeWindow );
        // Nulled so that nothing touches the native window after its static teardown.
        mActivityNativeWindow = null;
        
        if (mAutoCompleteListView != null) {
            mAutoCompleteListView.destroy();
        }
        
        MemoryManager.unregisterMemoryComponent(this);
        
        super.onDestroy();
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        mActivityNativeWindow.onActivityResult( requestCode, resultCode, data );
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back goes to the autocomplete list first. Only if the list does not consume it do the
        // per-state handlers run, and only if those do not handle it does the base onKeyUp see the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = mAutoCompleteListView.handleBackKey();
            if (handled) {
                mAutocompleteState = AutocompleteState.HIDDEN;

                // Consuming back with no tabs in the browser or multi-tab view leaves nothing to
                // show, so the activity switches to BROWSER_VIEW and finishes. In the multi-tab
                // view with tabs, the URL toolbar is hidden and the tabs toolbar is shown again.
                if (mTabManager.count() == 0 && (mState == State.BROWSER_VIEW || mState == State.MULTITABS_VIEW)) {
                    changeState(State.BROWSER_VIEW, false);
                    finish();
                }
                else if( mState == State.MULTITABS_VIEW ) {
                    mUrlToolbar.setVisibility(false, Globals.AnimationType.NONE);
                    mTabsToolbar.setVisibility(View.VISIBLE);
                    this.invalidateOptionsMenu();
                }
                // With a current tab, focus returns to the page and the toolbar's loading state is
                // refreshed from that tab.
                if (mTabManager.getCurrentTab() != null) {
                    mViewFlipper.requestFocus();
                    switchToLoadState();
                }

                updateToolbarForState();
            }
            else {
                handled = handleBackKey();
            }
        }

        if( !handled ) {
            handled = super.onKeyUp( keyCode, event );
        }

        return handled;
    }

    /**
     * Always reports back as handled. Without tabs it goes to the live page when enabled, or,
     * while active, to the address bar with the search engine list. With tabs, the grid animates
     * back toward the browser view.
     */
    private boolean handleBackKeyInMultiTabsView() {
    	if( mTabManager.count() == 0 ) {
            if( isLivePageViewEnabled() ) {
                // Go the LivePage View
                changeState(State.LIVEPAGE_VIEW, true);
            }
            else if(isActive()){
                // Go to Address bar with search engine menu
                mUrlToolbar.changeState( Toolbar.UrlState.INIT );
                setVisibilityTabsToolbar(false, Globals.AnimationType.FADE_OUT);
                showAutoCompleteListView( AutocompleteState.SHOWN_NO_VKB);
                mUrlToolbar.setVisibility(true, Globals.AnimationType.NONE);

                // allow any orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                // Refresh the options menu
                this.invalidateOptionsMenu();
            }
    	}
    	else {
            mMultiTabView.animateBackToBrowserView();
    	}

        return true;
    }



    
    /**
     * Handles back in the browser view: page history first, then closing the tab. Returns false
     * when the activity finishes or is inactive, which leaves the key to the base onKeyUp.
     */
    private boolean handleBackKeyInBrowserView() {
        int tabId = -1;
        boolean handled = false;
        PageRenderView tabToClose = mTabManager.getCurrentTab();
        if( tabToClose != null && isActive() ) {
            // Check that if the page has any history entries
            tabId = tabToClose.getId();
            // back() is true when the page could navigate its history, in which case no tab is
            // closed.
            handled = tabToClose.back();
        }

        // Go back was not handled by the page, do by window
        if ( !handled && isActive() ) {
            // Example: an app opens tab 7, so mExternallyOpenedTabId is 7. Back on tab 7 with no
            // history deletes it. Whether or not other tabs remain, the id matches, so it is reset
            // to -1 and the activity finishes, unless no tab remains and the live page is enabled.
            mTabManager.deleteTab(tabToClose);
            int tabCount = mTabManager.count();

            // Last tab closed: the URL text is cleared. Then the live page is shown if enabled, or
            // the address bar with the search engine list if the closed tab was not the externally
            // opened one; otherwise the activity finishes.
            if ( tabCount == 0 ) {

                setToolbarText("");

                if( isLivePageViewEnabled() ) {
                    // Go the LivePage View
                    changeState( State.LIVEPAGE_VIEW, true);
                    handled = true;
                } else if ( -1 != tabId && mExternallyOpenedTabId != tabId ) {
                    // Go to Address bar with search engine menu
                    showAutoCompleteListView( AutocompleteState.SHOWN_NO_VKB);
                    mUrlToolbar.setVisibility(true, Globals.AnimationType.NONE);

                    // Refresh the options menu
                    this.invalidateOptionsMenu();
                    handled = true;
                } else {
                    // The closed tab was opened from an external application, exit
                    mExternallyOpenedTabId = -1;
                    finish();
                }

                // Runs after every branch, including finish; with no current tab,
                // switchToLoadState puts the toolbar in INIT.
                switchToLoadState();

            } else {
                // The tab that TabManager made current after deleteTab replaces the closed one in
                // the page holder.
                PageRenderView tabToSwitchTo = mTabManager.getCurrentTab();

                // move to the last used tab if available
                updateBrowserView(tabToSwitchTo);
                

                if (mExternallyOpenedTabId != -1 && tabId == mExternallyOpenedTabId) {
                    // The closed tab was opened from an external application, exit
                    mExternallyOpenedTabId = -1;
                    finish();
                } else {
                    setToolbarText(tabToSwitchTo.getUrl());
                    switchToLoadState();
                    handled = true;
                }
            }
        }

        return handled;
    }

    private boolean handleBackKey() {
        boolean handled = false;

        if( mState == State.MULTITABS_VIEW ) {
            handled = handleBackKeyInMultiTabsView();
        }
        else if( mState == State.BROWSER_VIEW ) {
            handled = handleBackKeyInBrowserView();
        }

        return handled;
    }

    /**
     * A forced update always redraws the thumbnail. Otherwise it is redrawn only if the page
     * reported new content, and the redrawn flag is reset in both cases.
     */
    private void updateCurrentTabThumbnail( boolean forceUpdate) {
        PageRenderView page = mTabManager.getCurrentTab();

        if ( page != null ) {
            if (forceUpdate || page.contentWasRedrawn()) {
                page.updateThumbnail();
                page.setContentRedrawn(false);
            }
        }
    }

    public boolean isEnoughFsSpace()
    {
        // Asks FSManager whether the reserved threshold in megabytes is available. It is checked
        // on every resume, and pages report a shortage through onPageInsufficientFsSpace.
        return FSManager.isMbSpaceAvailable(getApplicationContext(), FSManager.reservedFSThresholdMegabytes);
    }

    @Override
    public void onPageInsufficientFsSpace(PageRenderView page) 
    {
        showInsufficientFsDialog();
    }

    private void showInsufficientFsDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.storage_header);
        dialogBuilder.setMessage(R.string.storage_error);
        // Not cancelable, so back cannot dismiss it; the only way out is the exit button, which
        // finishes the activity.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNeutralButton(R.string.storage_error_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onTabUpdated(PageRenderView tab, Bitmap thumbnail) {

        // Thumbnails are forwarded only while the grid is shown; in other states the update is
        // dropped.
        if( mState == State.MULTITABS_VIEW ) {
            // Update thumbnail
            mTabManager.onTabUpdated(tab, thumbnail);
        }
    }


    /**
     * Opens the multi tabs view.
     *
     * @param view View that has been provided for the callback.
     */
    public void onOpenTabsViewClick( View view ) {

        // Update the current active tab's thumbnail
        updateCurrentTabThumbnail( true );

        // When autocomplete is open, it is closed first, the screen is locked to portrait, and the
        // URL toolbar fades out for the tabs toolbar. Only then does changeState open the grid
        // with animation.
        if( mAutocompleteState != AutocompleteState.HIDDEN ) {
            hideAutoCompleteListView(mAutocompleteState);
            mViewFlipper.requestFocus();
            switchToLoadState();

            // switch to portrait always
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mUrlToolbar.setVisibility(false, Globals.AnimationType.FADE_OUT);
            setVisibilityTabsToolbar(true, Globals.AnimationType.FADE_IN);

            mAutocompleteState = AutocompleteState.HIDDEN;

            // Refresh the options menu
            if( mState == State.MULTITABS_VIEW ) {
                this.invalidateOptionsMenu();
            }
        }

        changeState( State.MULTITABS_VIEW, true );
    }


    /**
     * Creates a new tab.
     *
     * @param view
     */
    public void onCreateTabClick( View view ) {
        // Shows an empty, focused URL field. No tab exists yet: loadPage creates one when the text
        // is submitted from the multi-tab state.
        mUrlToolbar.setVisibility( true, Globals.AnimationType.NONE );
        mUrlToolbar.setText( null );
        setVisibilityTabsToolbar(false, Globals.AnimationType.NONE);
        mUrlToolbar.requestFocus();
    }


    /**
     * Refreshes the current page.
     *
     * @param v
     */
    public void onRefreshClick( View v ) {
        // Make sure that navigation requests are turned back on when page refresh is performed.
        mTabManager.getCurrentTab().disableInterceptNavigationDelegate(true);
        // Requires a current tab. The toolbar enters LOADING immediately rather than waiting for
        // progress callbacks.
        mTabManager.getCurrentTab().refresh();
        mUrlToolbar.changeState( Toolbar.UrlState.LOADING );
    }


    /**
     * Cancels current page loading.
     *
     * @param v
     */
    public void onCancelClick( View v ) {
        // Requires a current tab.
        mTabManager.getCurrentTab().stop();
    }


    /**
     * Clears url text.
     *
     * @param view
     */
    public void onClearUrlClick( View view ) {
        setToolbarText( null );
    }



    /**
     * Sets the toolbar state from the current tab's loading state.
     */
    public void switchToLoadState() {
        // Get current
        PageRenderView page = mTabManager.getCurrentTab();
        // The toolbar mirrors the current tab: LOADING or LOADED from its loading flag, and INIT
        // when there is no tab.
        if( page != null ) {
            if (page.isLoading()) {
                mUrlToolbar.changeState( Toolbar.UrlState.LOADING );
            } else {
                mUrlToolbar.changeState( Toolbar.UrlState.LOADED );
            }
        }
        else {
            mUrlToolbar.changeState(Toolbar.UrlState.INIT);
        }
    }

    /**
     * Null becomes an empty string, so callers can clear the field by passing null.
     */
    private void setToolbarText( String url ) {
        if( url == null ) {
            mUrlToolbar.setText("");
        }
        else {
            mUrlToolbar.setText(url);
        }
    }

    /**
     * Animates only when asked and in portrait. The outgoing view waits 350 ms while the incoming
     * one starts at once. A state whose view is not a child of the flipper gives index -1 and
     * leaves the display unchanged.
     */
    private void switchView(boolean animate, State newState)
    {
        // Only set animation in portrait
        int currentOrientation = this.getResources().getConfiguration().orientation;
        if (animate && currentOrientation == Configuration.ORIENTATION_PORTRAIT )
        {
            // Set animation for switching the views
            mViewFlipper.setInAnimation(this, R.anim.in_animation);
            mViewFlipper.setOutAnimation(this, R.anim.out_animation);

            // Delay the outgoing animation
            mViewFlipper.getOutAnimation().setStartOffset(350);

            // Start incoming animation immediately
            mViewFlipper.getInAnimation().setStartOffset(0);
        }
        else
        {
            // Switch view without animation
            mViewFlipper.setInAnimation(null);
            mViewFlipper.setOutAnimation(null);
        }

        int newIndex = -1;
        switch( newState ) {
            case LIVEPAGE_VIEW:
                newIndex = mViewFlipper.indexOfChild( mLivePageView );
                break;
            case BROWSER_VIEW:
                newIndex = mViewFlipper.indexOfChild( mPageHolder );
                break;
            case MULTITABS_VIEW:
                newIndex = mViewFlipper.indexOfChild( mMultiTabView );
                break;
            default:
                break;
        }

        if( newIndex != -1 ) {
            mViewFlipper.setDisplayedChild( newIndex );
        }
    }

    /**
     * Clearing mState first makes changeState treat the target as new, with no previous state. It
     * therefore runs the full setup, including showing the URL toolbar in the browser view.
     */
    private void initState(State state) {
        // Just like changeState, but without animations.
        mState = null;
        changeState(state, false);
    }

    /**
     * Does nothing when already in the requested state. Otherwise it records the new state, then
     * sets orientation, the flipper child, toolbar visibility and text, and the autocomplete list.
     * Finally it invalidates the options menu so that onPrepareOptionsMenu recomputes which items
     * are visible.
     */
    private void changeState( State state, boolean animate ) {
        if( mState != state ) {

            State prevState = mState;
            mState = state;

            // Toolbar animations are off by default
            boolean animateViews = false;

            switch( state ) {
                case LIVEPAGE_VIEW:

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    switchView( animate, State.LIVEPAGE_VIEW );

                    // Check if previous state was Open Tabs View
                    if( prevState == State.MULTITABS_VIEW ) {
                        // From the grid, the URL toolbar returns only in teaser mode; animateViews
                        // is still false here, so no fade is used.
                        if(  mLivePageView.getMode() == LivePageView.TEASER_VIEW )
                            mUrlToolbar.setVisibility(true, animateViews ? Globals.AnimationType.FADE_IN : Globals.AnimationType.NONE );

                        setVisibilityTabsToolbar(false, animateViews ? Globals.AnimationType.FADE_OUT : Globals.AnimationType.NONE );

                    }
                    else {
                        // From other states, the live-view icon switch animates only in teaser
                        // mode, and summary mode hides the URL toolbar.
                        if( mLivePageView.getMode() == LivePageView.TEASER_VIEW ) {
                            animateViews = true;
                        }
                        else {
                            animateViews = false;
                        }

                        if(  mLivePageView.getMode() == LivePageView.SUMMARY_VIEW )
                            mUrlToolbar.setVisibility(false, animateViews ? Globals.AnimationType.FADE_OUT : Globals.AnimationType.NONE );

                        setVisibilityTabsToolbar(false, Globals.AnimationType.NONE);
                    }

                    mUrlToolbar.switchToLiveViewIcon(animateViews);
                    mUrlToolbar.hideMultiTabButton();

                    mUrlToolbar.changeState( Toolbar.UrlState.LOADED );
                    hideAutoCompleteListView(AutocompleteState.HIDDEN);
                    setToolbarText(null);
                    break;
                case BROWSER_VIEW:

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    // animateViews is never set in this branch, so every toolbar change here runs
                    // without animation.
                    mUrlToolbar.switchToBrowserViewIcon(animateViews);
                    mUrlToolbar.showMultiTabButton( animateViews );

                    // The flipper animates only when coming from the live page; from the grid, or
                    // with no previous state, it switches directly.
                    switchView( prevState != null && prevState != State.MULTITABS_VIEW, State.BROWSER_VIEW );

                    // Check if previous state was Open Tabs View
                    if( prevState == State.MULTITABS_VIEW ) {

                        setVisibilityTabsToolbar(false, animateViews ? Globals.AnimationType.FADE_OUT : Globals.AnimationType.NONE);
                        mUrlToolbar.setVisibility(true, animateViews ? Globals.AnimationType.FADE_IN : Globals.AnimationType.NONE );
                    }
                    else {
                        setVisibilityTabsToolbar(false, Globals.AnimationType.NONE);

                        // Create mode, doesn't have previous state
                        if( prevState == null ) {
                            mUrlToolbar.setVisibility(true, Globals.AnimationType.NONE );
                        }
                    }

                    if ( mTabManager.count() > 0 ) {
                        setToolbarText(mTabManager.getCurrentTab().getUrl());
                    } else {
                        setToolbarText("");
                    }

                    switchToLoadState();

                    // Check if we have tabs, otherwise show the autocomplete
                    if ( mTabManager.count() == 0 && mAutocompleteState == AutocompleteState.HIDDEN) {
                        // With no tabs the autocomplete list is the only content, so it is opened
                        // in SHOWN_NO_VKB unless it was already shown.
                        showAutoCompleteListView( AutocompleteState.SHOWN_NO_VKB);
                    }

                    updateBrowserView(mTabManager.getCurrentTab());

                    break;
                case MULTITABS_VIEW:

                    // The list can still be visible while the state says HIDDEN; it is hidden here
                    // so it does not cover the grid.
                    if( mAutoCompleteListView.isVisible() && mAutocompleteState == AutocompleteState.HIDDEN ) {
                        hideAutoCompleteListView(mAutocompleteState);
                        mViewFlipper.requestFocus();
                        switchToLoadState();
                    }

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mUrlToolbar.setVisibility(false, animateViews ? Globals.AnimationType.FADE_OUT : Globals.AnimationType.NONE );
                    setVisibilityTabsToolbar(true, animateViews ? Globals.AnimationType.FADE_IN : Globals.AnimationType.NONE );

                    // Remove old text
                    setToolbarText( null );
                    switchView( false, State.MULTITABS_VIEW );

                    // Only animated entries play the grid's opening animation; the flipper itself
                    // switches without animation.
                    if( animate ) {
                        mMultiTabView.animateOpen();
                    }
                    break;
            }

            this.invalidateOptionsMenu();
        }
    }

    /**
     * NONE applies visibility at once. FADE_IN starts only from GONE and FADE_OUT only from
     * VISIBLE, and the final visibility is set in onAnimationEnd. Other animation types match no
     * case and change nothing.
     */
    private void setVisibilityTabsToolbar( boolean show, Globals.AnimationType animation ) {

        switch( animation ) {

            case NONE:
                mTabsToolbar.setVisibility( show ? View.VISIBLE : View.GONE );
                break;

            case FADE_IN:
                if( show && mTabsToolbar.getVisibility() == View.GONE ) {
                    mTabsToolbarIsAnimating = true;
                    mTabsToolbar.startAnimation( mTabsToolbarFadeIn );
                }
                break;

            case FADE_OUT:
                if( !show && mTabsToolbar.getVisibility() == View.VISIBLE ) {
                    mTabsToolbarIsAnimating = true;
                    mTabsToolbar.startAnimation(mTabsToolbarFadeOut);
                }
                break;
        }
    }



    @Override
    public void onAnimationEnd(Animation animation) {
        // Visibility is applied only for fades started by setVisibilityTabsToolbar, matched by
        // object identity; other animations are ignored.
        if( mTabsToolbarIsAnimating && animation == mTabsToolbarFadeOut ) {
            mTabsToolbar.setVisibility(View.GONE);
            mTabsToolbarIsAnimating = false;
        }
        else if( mTabsToolbarIsAnimating && animation == mTabsToolbarFadeIn ) {
            mTabsToolbar.setVisibility(View.VISIBLE);
            mTabsToolbarIsAnimating = false;
        }
    }

    @Override public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        // With no tabs the URL counts as empty, which hides the share item.
        final String url = mTabManager.count() > 0 ? mTabManager.getCurrentTab().getUrl() : "";
        final boolean keyboardIsUp = isKeyboardUp();

        // Returning false while the keyboard is up keeps Android from showing the menu at all.
        if( !keyboardIsUp ) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_share);
            if( menuItem != null ) {
                menuItem.setVisible( mState == State.BROWSER_VIEW && !TextUtils.isEmpty( url ) );
            }

            menuItem = menu.findItem(R.id.menu_close_all_tabs);
            if (menuItem != null) {
                menuItem.setVisible(mState == State.MULTITABS_VIEW && mTabManager.count() > 0
                                && mAutocompleteState == AutocompleteState.HIDDEN);
            }

            menuItem = menu.findItem(R.id.action_settings);
            if (menuItem != null) {
                // && binds tighter than ||, so settings show in the browser view in every
                // autocomplete state, and in the grid only when autocomplete is shown without the
                // keyboard.
                menuItem.setVisible( (mState == State.BROWSER_VIEW
                        || mState == State.MULTITABS_VIEW && mAutocompleteState == AutocompleteState.SHOWN_NO_VKB) );
            }

            result = super.onPrepareOptionsMenu(menu);
        }
        else {
            // Do not show the options menu while the keyboard is up
            result = false;
        }

        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.main, menu );
        return true;
    }

    public void shareUrl(String url)
    {
        // Null or empty URLs start nothing; otherwise a plain-text ACTION_SEND lets the user
        // choose a target app.
        if (!TextUtils.isEmpty( url )) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menu_item_share:

                PageRenderView currentTab = mTabManager.getCurrentTab();

                // With no current tab the selection is not consumed, and false is returned.
                if (currentTab == null) {
                    return result;
                }

                String url = currentTab.getUrl();
                shareUrl(url);
                result = true;
                break;
            case R.id.action_settings:
                Intent intent = new Intent( this, SettingsActivity.class );
                startActivity(intent);
                result = true;
                break;
            case R.id.menu_close_all_tabs:
                mTabManager.deleteAllTabs();
                result = true;
                break;
        }

        return( result );
    }

    @Override
    public void onListViewScroll() {
        // Scrolling the list hides the keyboard for the URL field, then updates the toolbar for
        // the current autocomplete state.
        mUrlToolbar.hideFirstTimeUseNotificationIfShowing();

        mUrlToolbar.setKeyboardVisibilityForUrl(false);
        updateToolbarForState();
    }

    @Override
    public void onItemSelection( String itemUrl ) {
        // Puts the chosen entry in the URL field and submits it, as if the user had typed it.
        setToolbarText( itemUrl );
        mUrlToolbar.submitText();
    }

    @Override public void onItemLongPress( String itemUrl ) {}

    @Override
    public void onTextViewTextChanged(CharSequence string, int start, int before, int count) {
        // Hide the first time use notification while typing.
        mUrlToolbar.hideFirstTimeUseNotificationIfShowing();
        notifyAdapterSources( string );
    }


    private void notifyAdapterSources( CharSequence string ) {
        mAutoCompleteListView.onFilterStringChanged( string );
    }

    
    @Override
    public void onTextViewFocusChanged(boolean hasFocus) {

        // On losing focus the field goes back to the current tab's URL, dropping any typed text,
        // and the list hides. Gaining focus shows the list in SHOWN_VKB.
        if( !hasFocus ) {
            setToolbarText( getCurrentTabUrl() );
            hideAutoCompleteListView( AutocompleteState.HIDDEN );
        }
        else {
            showAutoCompleteListView( AutocompleteState.SHOWN_VKB );
        }
    }

    @Override
    public void onTextViewSubmit(String text) {
        // Typed text is loaded as-is; loadPage decides whether it goes to a new tab.
        hideAutoCompleteListView(AutocompleteState.HIDDEN);
        loadPage(text);
    }


    // Updates the toolbar according to whether the keyboard is shown with the autocomplete list.
    private void updateToolbarForState() {

        // HIDDEN and SHOWN_NO_VKB both give the toolbar its keyboard-down layout; only SHOWN_VKB
        // uses the keyboard-up one.
        switch( mAutocompleteState ) {
            case SHOWN_NO_VKB:
            case HIDDEN:
                mUrlToolbar.onKeyboardDown();
                break;
            case SHOWN_VKB:
                mUrlToolbar.onKeyboardUp();
                break;
        }
    }


    

    /**
     * Opens the URL in the current tab, or in a new one when in the grid or with no tabs.
     * createTab is decided before changeState, because changeState sets mState to BROWSER_VIEW and
     * the grid test would then fail. A text whose hash matches opens BackdoorSettingsActivity
     * instead, after the browser view has already been entered.
     */
    private void loadPage(String url) {
        boolean createTab = false;
        if (mState == State.MULTITABS_VIEW || mTabManager.count() == 0 ) {
            createTab = true;
        }

        changeState(State.BROWSER_VIEW, true );

        if( isBackdoorUrl( url ) ) {
            Intent intent = new Intent(this, BackdoorSettingsActivity.class);
            startActivity(intent);
        }
        else {
        
	        if ( !createTab ) {
	            mTabManager.getCurrentTab().loadUrl( url );
	        }
	        else {
	            PageRenderView tab = mTabManager.createTab( url );
	            mTabManager.setCurrentTab(tab);
	        }
	
	        mUrlToolbar.changeState( Toolbar.UrlState.LOADING );
	        mViewFlipper.requestFocus();
        }
    }
    
    
    /**
     * Always opens a new current tab for native web contents from the AddNewContent broadcast and
     * keeps the URL keyboard hidden. Unlike loadPage(String), it does not change mState.
     */
    private void loadPage(int webContent) {
            
        PageRenderView tab = mTabManager.createTab( webContent );
        mTabManager.setCurrentTab(tab);
        
        mUrlToolbar.changeState( Toolbar.UrlState.LOADING );
        mUrlToolbar.setKeyboardVisibilityForUrl(false);
        mViewFlipper.requestFocus();
        
    }


    /**
     * True only for text starting with ABOUT_SCHEME whose whole MD5 hash equals BACKDOOR_MD5_HASH;
     * null gives false.
     */
    private boolean isBackdoorUrl(String url) {
        return url != null && url.startsWith( ABOUT_SCHEME ) && BACKDOOR_MD5_HASH.equals( StringUtils.getMd5Hash( url ) );
    }

    

    /**
     * Null, or text not starting with ABOUT_SCHEME, is never reserved. For other text, a hash
     * match with BACKDOOR_MD5_HASH reserves it; otherwise the view_about_pages preference, default
     * false, decides.
     */
    @Override
    public boolean isTextReserved( String text ) {
        boolean isReserved = false;

        if( text != null ) {
            if( text.startsWith( ABOUT_SCHEME ) ) {
                if( BACKDOOR_MD5_HASH.equals( StringUtils.getMd5Hash( text ) ) ) {
                    isReserved = true;
                }
                else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
                    isReserved = prefs.getBoolean( getString( R.string.view_about_pages ), false );
                }
            }
        }

        return isReserved;
    }

    /**
     * The owner id is read from the current tab before setCurrentTab makes the new tab current; in
     * the reverse order, the new tab would record itself as owner. Requires an existing current
     * tab.
     */
    private void loadUrlInNewTab( String url ) {
        changeState( State.BROWSER_VIEW, true );

        PageRenderView tab = mTabManager.createTab(url);
        tab.setLaunchedFromOwner(true);
        tab.setOwnerTabId(mTabManager.getCurrentTab().getId());
        mTabManager.setCurrentTab(tab);

        mUrlToolbar.changeState( Toolbar.UrlState.LOADING );
        mViewFlipper.requestFocus();
    }

    /**
     * Toggles between the browser and the live page with animation; in the multi-tab state the
     * button does nothing.
     */
    @Override
	public void onModeButtonSwitch() {
        switch( mState ) {
            case BROWSER_VIEW:
                changeState(State.LIVEPAGE_VIEW, true);
                break;
            case LIVEPAGE_VIEW:
                changeState(State.BROWSER_VIEW, true);
                break;
        }
    }


    /**
     * Inflates the long-press menu and makes items visible from mLongPressData. View image is
     * shown for an image without media flags, and save image only for http or https images. Open
     * in new tab is shown for any link except about:blank, and save link only for http or https
     * links. Items not set visible keep their visibility from the menu resource.
     */
    public boolean showLongPressMenu(ContextMenu menu, View v) {
        getMenuInflater().inflate(R.menu.long_press_menu, menu);

        if (mLongPressData != null) {
            if (!TextUtils.isEmpty(mLongPressData.getString("imageSrcURL")) &&
            		mLongPressData.getInt("mediaFlags") == 0 ){
                menu.findItem(R.id.longpress_view_image).setVisible(true);
                Uri uriImg  = Uri.parse( mLongPressData.getString("imageSrcURL") );
                String scheme = uriImg.getScheme();
                if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                    menu.findItem(R.id.longpress_save_image).setVisible(true);
                }
            }

            String urlLink = mLongPressData.getString("linkURL");

            if (!TextUtils.isEmpty( urlLink )) {
                if (!urlLink.equals("about:blank")) {
                    menu.findItem( R.id.longpress_open_new_tab ).setVisible(true);
                }

                Uri uriLink = Uri.parse( urlLink );
                String scheme = uriLink.getScheme();
                if (scheme.equalsIgnoreCase("http") ||
                        scheme.equalsIgnoreCase("https")) {
                    menu.findItem(R.id.longpress_save).setVisible(true);
                }
            }
        }

        return true;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        showLongPressMenu(menu, v);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = false;
        // Every action reads its URL from the bundle of the most recent long press; without one,
        // nothing is handled.
        if (mLongPressData != null) {
        	String urlToLoad;
            switch (item.getItemId()) {
            case R.id.longpress_open_new_tab:
                urlToLoad = mLongPressData.getString( "linkURL" );
                loadUrlInNewTab( urlToLoad );
                result = true;
                break;

            case R.id.longpress_view_image:
                urlToLoad = mLongPressData.getString( "imageSrcURL" );
                loadUrlInNewTab( urlToLoad );
                result = true;
                break;

            case R.id.longpress_save:
            	urlToLoad = mLongPressData.getString( "linkURL" );
                // Downloads go through the current tab, which must exist.
                mTabManager.getCurrentTab().downloadFromContextMenu( urlToLoad );
                result = true;
                break;
                
            case R.id.longpress_save_image:
            	urlToLoad = mLongPressData.getString( "imageSrcURL" );
                mTabManager.getCurrentTab().downloadFromContextMenu( urlToLoad );
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Called from LoadSearchEngineAsyncTask.onPostExecute once the configuration has loaded.
     */
    private void initializeSearchEngineAutoCompleteSource() {
        // inform autocomplete source about new search engine
        mAutoCompleteListView.onAdapterSourceChanged();
    }
    
    @Override
    public void onSearchEngineChanged(CharSequence string, int start, int before, int count) {
        // The source change is sent before the text, so the list rebuilds its search engine source
        // before filtering with the current string.
        mUrlToolbar.hideFirstTimeUseNotificationIfShowing();
        //notify sources about new entered char
        mAutoCompleteListView.onAdapterSourceChanged();
        notifyAdapterSources( string );
    }

    
    /*
    * Saves the activity state and the tabs.
    */
    @Override
    protected void saveToStorage() {
        // Stores the activity state through the base class, then the tabs through Storage;
        // restoreFromStorage reads them back in the same order.
        super.saveToStorage();
        Storage.save( this, mTabManager );
    }


    @Override
    protected void restoreFromStorage() {
        super.restoreFromStorage();
        Storage.restore( this, mTabManager );
    }


    @Override
    protected void saveActivityState( JSONObject store ) throws Exception {
        super.saveActivityState( store );

        // Version 1 is written together with the names of both enums, which restoreActivityState
        // turns back into values with parseState.
        store.put(JSON_VERSION_KEY, 1);
        store.put(JSON_DISPLAY_MODE_KEY, mState.toString());
        store.put( JSON_AUTOCOMPLETE_MODE_KEY, mAutocompleteState.toString() );
    }

    
    @Override
    protected void restoreActivityState(JSONObject store) throws Exception {
        super.restoreActivityState(store);
        
        // A missing version key makes JSONObject.getInt throw, and a version other than 1 leaves
        // both states unchanged. A restored LIVEPAGE_VIEW becomes BROWSER_VIEW through
        // State.parseState.
        int version = store.getInt( JSON_VERSION_KEY );
        switch(version) {
        case 1:
            String m = JSONHelper.getStringFromJSONObject( store, JSON_DISPLAY_MODE_KEY, null );
            mState = State.parseState(m);
            mAutocompleteState = AutocompleteState.parseState(
                    JSONHelper.getStringFromJSONObject(store, JSON_AUTOCOMPLETE_MODE_KEY, null)
                    );

            break;
        }
    }

    /**
     * Only an exact count of 16 disables the add button; any other count enables it.
     */
    @Override
    public void onTabCountUpdated(int count) {
        // No new tab can be added when 16 tabs are open
        if (count == 16) {
            mAddTabButton.setEnabled( false );
            mAddTabButton.setImageResource(R.drawable.add_new_tab_gone);
        } else {
            mAddTabButton.setEnabled( true );
            mAddTabButton.setImageResource(R.drawable.add_new_tab);
        }
       
        // inform urlToolbar about tabs count changes
        mUrlToolbar.updateTabsNumber(count);

        // User has removed last tab -> Return to default options menu
        if( count == 0)
            this.invalidateOptionsMenu();
    }

    /* implementation of the method declared in interface TabManagerListener */
    @Override
    public void onTabChanged(PageRenderView tab) {
        // Shows the tab in the page holder along with its URL; a null tab clears the text and sets
        // INIT. While the tab is loading, progress is shown only for values 1 to 99.
        updateBrowserView(tab);
        setToolbarText( tab == null ? null : tab.getUrl() );

        if( tab == null ) {
            mUrlToolbar.changeState( Toolbar.UrlState.INIT );
        }
        else {
            if ( tab.isLoading() ) {
                mUrlToolbar.changeState(Toolbar.UrlState.LOADING);

                final int progress = tab.getProgress();
                if ( progress > 0 && progress < 100 ) {
                    mUrlToolbar.setProgress( progress );
                }
            } else {
                mUrlToolbar.changeState(Toolbar.UrlState.LOADED);
            }
        }
    }

    @Override
    public void onKeyboardAboutToGoUp() {
        // Hides the URL toolbar ahead of the keyboard; onKeyboardDown shows it again.
        mUrlToolbar.setVisibility(View.GONE);
    }


    /* This method is part of the PageRenderViewListener interface. */
    @Override
    public void onPageProgressChanged( PageRenderView page, int progress ) {
        // Only the current tab's progress counts. For example, progress 0 while loading is shown
        // as 5, which falls in 1 to 99 and sets LOADING, while progress 100 sets LOADED. When the
        // keyboard is up, the view is not the browser view, or autocomplete is shown, the bar is
        // reset to 0 and the toolbar is not shown.
        if( page == mTabManager.getCurrentTab() ) {
            // Make sure that we don't show the toolbar when the keyboard is visible.
            if (mKeyboardStateMonitor.isKeyboardUp() || mState != State.BROWSER_VIEW || mAutocompleteState != AutocompleteState.HIDDEN ) {
                mUrlToolbar.setProgress( 0 );
            } else {
                mUrlToolbar.setVisibility( true, Globals.AnimationType.SLIDE_IN_FROM_BOTTOM );

                if ( page != null && page.isLoading() ) {

                    // Progress 0 is shown as 5% so the user sees that loading has started.
                    if ( progress == 0 ) {
                        progress = 5;
                    }

                    mUrlToolbar.setProgress( progress );
                    if ( progress > 0 && progress < 100 ) {
                        mUrlToolbar.changeState( Toolbar.UrlState.LOADING );
                    } else {
                        mUrlToolbar.changeState( Toolbar.UrlState.LOADED );
                    }
                } else {
                    mUrlToolbar.changeState( Toolbar.UrlState.LOADED );
                }
            }
        }
    }
    
    @Override
    public void onPageCreated( PageRenderView page ) {
        if( page.isEmptyWindow() ) {
            // A PageRenderView created without meaningful content is closed immediately.
            handleBackKeyInBrowserView();
        }
    }
    

    @Override
    public void onPageUrlChanged(PageRenderView page, String url) {
        // Only for the current tab, in the browser view with the keyboard down, does the toolbar
        // slide in with the new URL. With one tab and no back history, the options menu is also
        // refreshed.
        if( page == mTabManager.getCurrentTab() ) {
            // Make sure that we don't show the toolbar when the keyboard is visible.
            if (!mKeyboardStateMonitor.isKeyboardUp() && mState == State.BROWSER_VIEW ) {
                mUrlToolbar.setVisibility( true, Globals.AnimationType.SLIDE_IN_FROM_BOTTOM );
    
                // Update toolbar URL text.
                setToolbarText(url);
    
                if (mTabManager.count() == 1) {
                    PageRenderView currentTab = mTabManager.getCurrentTab();
                    
                    // If the only tab does not have any back history, let's
                    // update the options menu.
                    if ( !currentTab.canGoBack() ) {
                        this.invalidateOptionsMenu();
                    }
                }
            }
        }
    }


    @Override
    public void onPageScroll( PageRenderView page, int yDiff ) {
    }

    @Override
    public void onPageScrollUp(PageRenderView page) {
    }


    @Override
    public void onFullStoryClicked(String url) {
        // Full stories from the live page load like typed text, so they switch to the browser
        // view.
        loadPage(url);
    }

    @Override
    public void onLivePageScroll( int scrollDirection ) {
        mUrlToolbar.doAnimate(scrollDirection);
    }

    private void setLivePageViewEnabled() {
        // Preference key lpv_enabled, default false; the mode toggle button is shown only when it
        // is enabled.
        mLivePageViewEnabled = getLivePageViewEnabledPreference();
        Log.debug("enableLivePageView isEnabled=" + mLivePageViewEnabled );
        mUrlToolbar.setModeToggleButtonVisibility(mLivePageViewEnabled);
    }

    private boolean isLivePageViewEnabled() {
        return mLivePageViewEnabled;
    }

    private boolean getLivePageViewEnabledPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("lpv_enabled", LIVE_PAGE_ENABLED_DEFAULT);
    }

    /**
     * The holder keeps one PageRenderView at index 0. The new page is added and laid out at its
     * current size before the old one is hidden and removed. The listener moves with it, so only
     * the displayed page reports to this activity. A null page, or the page already shown, changes
     * nothing.
     */
    private void updateBrowserView( PageRenderView newPage ) {
        if (newPage != null) {
        	int count = mPageHolder.getChildCount();
        	if (count == 0) {
        		newPage.setSurfaceVisibility(View.VISIBLE);
        		mPageHolder.addView(newPage);
        		newPage.setListener(this);
        	} else {
	            PageRenderView oldCurrentTab = (PageRenderView)mPageHolder.getChildAt(0);
	            if (oldCurrentTab != newPage) {
                    newPage.setSurfaceVisibility(View.VISIBLE);
                    mPageHolder.addView(newPage);
                    newPage.layout(0, 0, newPage.getWidth(), newPage.getHeight());
                    oldCurrentTab.setSurfaceVisibility(View.INVISIBLE);
	        		mPageHolder.removeView(oldCurrentTab);
		            oldCurrentTab.setListener(null);
		            newPage.setListener(this);
	            }
        	}
        }
    }

    /**
     * Simple interface method call-backs from MultiTabView.
     */

    @Override
    public void onSelectTab(PageRenderView tab) {
        mTabManager.setCurrentTab(tab);
    }

    /**
     * Runs when the grid's select animation ends: TabManager is told the tabs were updated, then
     * the browser view is entered.
     */
    @Override
    public void onSelectTabAnimationDone() {
        mTabManager.onUpdatedTabs();
        changeState(State.BROWSER_VIEW, true);
    }

    /**
     * The tab is removed both from TabManager and from the page holder, in case it was the
     * displayed page.
     */
    @Override public void onCloseTab(PageRenderView tab) {
        mTabManager.deleteTab(tab);
        mPageHolder.removeView(tab);
    }

    @Override
    public void onCloseAll() {
        mTabManager.deleteAllTabs();
        mPageHolder.removeAllViews();
    }


    private String getCurrentTabUrl() {
        // Empty string when no tab exists.
        return mTabManager.count() > 0 ? mTabManager.getCurrentTab().getUrl() : "";
    }

    
    public TabManager getTabManager() {
        return  mTabManager;
    }

    public MultiTabView getMultiTabView() {
    	return mMultiTabView;
    }
    
    /**
     * Reads the static flag, so it reflects whichever instance was resumed or paused last.
     */
    public boolean isActive(){
        return active;
    }
    
    BroadcastReceiver onDownloadManagerAction = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A notification click opens the downloads view. Any other action is treated as
            // completion, and the finished download is looked up by its id, or -1 if the extra is
            // missing.
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                Util.showDownloadsView(context);
            } else {
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                final DownloadManager.Query query = new DownloadManager.Query();
                
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);

                if (c != null && c.moveToFirst()) {
                    int downloadStatus = 0;
                    // Only STATUS_SUCCESSFUL shows the completed message; every other status value
                    // shows the failed one.
                    switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        downloadStatus = R.string.download_completed;
                        break;
                    default:
                        downloadStatus = R.string.download_failed;
                        break;
                    }

                    try{ 
                        Toast.makeText(getBaseContext(), downloadStatus, Toast.LENGTH_SHORT).show(); 
                    }
                    catch(Resources.NotFoundException ex)  {
                        //ignore
                    }
                }
                // The cursor is closed whenever the query returned one, even when it had no rows.
                if (c != null) {
                    c.close();
                }
            }
        }
    };
    
    /**
     * One connection per sandboxed service, numbered 0 to 2; the number becomes the suffix of the
     * service class name.
     */
    private ChildProcessServiceConnection mChildProcessConnection0 = new ChildProcessServiceConnection(this, 0);
    private ChildProcessServiceConnection mChildProcessConnection1 = new ChildProcessServiceConnection(this, 1);
    private ChildProcessServiceConnection mChildProcessConnection2 = new ChildProcessServiceConnection(this, 2);

    
    /**
     * Binds one sandboxed process service and, once connected, registers mChildProcessCallback so
     * that memory signals from the child process reach MemoryManager.
     */
    private class ChildProcessServiceConnection implements ServiceConnection {
        
        private boolean mBound = false;
        private final Context mContext;
        private final int mServiceId;
        private IChildProcessService mService;
        
        public ChildProcessServiceConnection(Context context, int serviceId) {
            mContext = context;
            mServiceId = serviceId;
        }
        
        void bind() {
            Intent intent = new Intent();
            intent.setClassName(mContext, "org.chromium.content.app.SandboxedProcessService"+mServiceId);
            intent.setPackage("com.nokia.xpress");
            intent.putExtra( "com.google.android.apps.chrome.extra.native_library_name", "xpressengine" );
            // mBound holds the result of bindService, so unbind only runs after a successful bind,
            // and at most once.
            mBound = mContext.bindService( intent, this, Context.BIND_AUTO_CREATE );
        }

        void unbind() {
            if ( mBound ) {
                mContext.unbindService(this);
                mBound = false;
            }
        }
        @Override
        public void onServiceConnected(ComponentName className, IBinder service ) {

            try {
                Log.debug("== SERVICE"+mServiceId+" CONNECTED ==");
                mService = IChildProcessService.Stub.asInterface(service);
                // A RemoteException while registering the callback is printed, and the connection
                // stays bound without it.
                mService.setMemoryCallback(mChildProcessCallback);
            }
            catch ( RemoteException e ) {
                e.printStackTrace();
            }
        }

        /**
         * Disconnection is not tracked; mBound stays true, so unbind still releases the binding.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {}
    }
    
    /**
     * Reports only the tabs' memory cost, and 0 before TabManager exists.
     */
    @Override
    public int getMemoryCost() {
        int size = 0;
        if (mTabManager != null) {
            size += mTabManager.getMemoryCost();
        }
        
        return size;
    }

    /**
     * Passes the requested amount to TabManager and returns its result; without TabManager the
     * request is returned unchanged.
     */
    @Override
    public int freeMemory(int size) {
        
        if (mTabManager != null) {
            size = mTabManager.freeMemory(size);
        }
        
        return size;
    }

    /**
     * Receives trim and low-memory signals from the child processes and passes them to
     * MemoryManager, logging the sender's pid.
     */
    private IChildProcessMemoryCallback mChildProcessCallback = new IChildProcessMemoryCallback.Stub() {

        @Override
        public void onTrimMemory(int pid, int level) throws RemoteException {

            Log.debug("== onTrimMemory triggered by "+pid+" ==");
            MemoryManager.onTrimMemory(level);
        }

        @Override
        public void onLowMemory(int pid) throws RemoteException {
            
            Log.debug("== onLowMemory triggered by "+pid+" ==");
            MemoryManager.onLowMemory();
        }
    };
    
    @Override
    public void onKeyboardUp() {
        // A keyboard raised for page content rather than the URL field hides autocomplete. For the
        // URL field, the engine selection menu opens when there is no preferred engine and no
        // default, or a default that is not BING_ID. Otherwise the selected-engine toast appears
        // once, after which its preference flag is cleared.
        if( !mUrlToolbar.urlTextFieldHasFocus() ) {
            mAutocompleteState = AutocompleteState.HIDDEN;
        }
        else {
            XpressSharedPreferences sharedPreferences = XpressSharedPreferences.getInstance();
    
            SearchEngineConfiguration configuration = SearchEngineConfiguration.getInstance(getApplicationContext());
            SearchEngine preferredSearchEngine = configuration.getUserPreferredSearchEngine();
            SearchEngine defaultSearchEngine = configuration.getAppDefaultSearchEngine();
    
            boolean noPreferred = preferredSearchEngine == null;
            boolean hasDefault = (defaultSearchEngine != null);
            // Search engine id 1 is Bing
            boolean defaultIsBing = hasDefault && defaultSearchEngine.getId() == SearchEngineFactory.BING_ID;
    
            if( noPreferred && !defaultIsBing ) {
                mUrlToolbar.showSearchEngineSelectionMenu( false );
            }
            else {
                // Show the Selected search engine for the first time.
                if ( sharedPreferences.shouldShowSearchEngineToast() ){
                    mUrlToolbar.setSearchEngineToastVisibility(View.VISIBLE);
                    sharedPreferences.setShowSearchEngineToast(false);
                }
            }

            mAutocompleteState = AutocompleteState.SHOWN_VKB;
        }

        updateToolbarForState();
    }
    
    
    @Override
    public void onKeyboardDown() {
        mUrlToolbar.setVisibility( true, Globals.AnimationType.NONE );
        mUrlToolbar.hideFirstTimeUseNotificationIfShowing();
        // Only SHOWN_VKB changes, to SHOWN_NO_VKB, so a list opened with the keyboard stays open
        // without it.
        if ( mAutocompleteState == AutocompleteState.SHOWN_VKB ) {
            mAutocompleteState = AutocompleteState.SHOWN_NO_VKB;
        }

        updateToolbarForState();
        

        // The URL has lost focus, refresh the options menu.
        this.invalidateOptionsMenu();
    }
    
    
    private void bindToSandboxServices() {
        
        if(INITIALIZE_NATIVE) {

            // The bindService calls run on a separate thread, so onCreate does not wait for them;
            // each connection's mBound is set on that thread.
            Thread bindThread = new Thread()
            {
                public void run()
                {
                    mChildProcessConnection0.bind();
                    mChildProcessConnection1.bind();
                    mChildProcessConnection2.bind();
                }
            };
            
            bindThread.start();
        }
    }
    
    
    private void unbindFromSandboxServices() {
        
        // Only the connections that bound successfully are released.
        if(INITIALIZE_NATIVE) {
            mChildProcessConnection0.unbind();
            mChildProcessConnection1.unbind();
            mChildProcessConnection2.unbind();
        }
    }


    /**
     * Extracts native resources off the UI thread using the parameters passed in initializeNative;
     * on failure the exception is printed and null is returned.
     */
    private class InitializeNativeAsyncTask extends AsyncTask<Object, Object, Context> {

        @Override
        protected Context doInBackground(Object... params) {

            Context context = null;

            try {

                context = AndroidBrowserProcess.extractResources(params);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return context;
        }

        /**
         * Starts native initialization on the UI thread while holding the shared lock.
         */
        @Override
        protected void onPostExecute(Context context) {

            synchronized (Globals.NATIVE_INITIALIZE_SHARED_OBJECT) {
                AndroidBrowserProcess.startNativeInitialization(context);
            }
        }
    }


    private class LoadSearchEngineAsyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {

            // Loads the configuration singleton for the application context in the background.
            // onPostExecute, on the UI thread, then initializes the toolbar's engine and the
            // autocomplete source.
            SearchEngineConfiguration configuration = SearchEngineConfiguration.getInstance(BrowserActivity.this.getApplicationContext());
            configuration.load();
            return null;
        }

        @Override
        protected void onPostExecute(Object param) {

            mUrlToolbar.initializeSearchEngine();
            initializeSearchEngineAutoCompleteSource();
        }
    }
}
