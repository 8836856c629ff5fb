/*
 * Base activity that ties persistence to the lifecycle. On pause it writes a per-activity JSON
 * state through Storage and then saves the shared preferences. On resume it restores the
 * preferences first and then that state. Subclasses persist their own data by overriding
 * saveActivityState and restoreActivityState, which the inner ActivityState adapter forwards to.
 * That state is named by the subclass's simple class name.
 */
package com.nokia.xpress.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.nokia.xpress.Globals;
import com.nokia.xpress.memory.MemoryComponent;
import com.nokia.xpress.preferences.XpressSharedPreferences;
import com.nokia.xpress.utils.Log;
import com.nokia.xpress.utils.Saveable;
import com.nokia.xpress.utils.Storage;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.chromium.base.ChromiumActivity;
import org.json.JSONObject;

public abstract class BaseActivity extends ChromiumActivity
	implements MemoryComponent {

	// Member scope -------------------------------------------------------------------------------------------------------

	private final ActivityState mActivityState;

	// Construction -------------------------------------------------------------------------------------------------------

	public BaseActivity() {
		// A single adapter is built per activity instance, so every save and restore goes through
		// the same object bound to this activity.
		mActivityState = new ActivityState(this);
	}

	// Overrides --------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstance) {
		Log.debug("onCreate");
		super.onCreate(savedInstance);
		// Loading preferences here lets subclass code that runs after super.onCreate read them;
		// with onResume, a fresh start restores them twice.
		XpressSharedPreferences.getInstance().restore();
	}

	@Override
	protected void onStart() {
		Log.debug("onStart");
		super.onStart();

		// Only in test builds: the window shows over the lock screen and dismisses the keyguard,
		// so automated tests can drive a locked device.
		if(Globals.ENABLE_TESTS) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}

	@Override
	protected void onPause() {
		// Whenever we might be "killed", make sure to save everything to storage
		saveToStorage();
		// Activity state is written before preferences and before super.onPause, and onResume
		// restores in the same order.
		XpressSharedPreferences.getInstance().save();
		Log.debug("onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.debug("onResume");
		super.onResume();
		XpressSharedPreferences.getInstance().restore();
		restoreFromStorage();
	}

	@Override
	protected void onStop() {
		Log.debug("onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.debug("onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		Log.debug("onRestart");
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.debug("onNewIntent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.debug("onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	// MemoryComponent ----------------------------------------------------------------------------------------------------
	@Override
	public int getMemoryCost() {
		// Reports that this activity holds no memory worth freeing.
		return 0;
	}

	@Override
	public int freeMemory(int bytesToFree) {
		// Releases nothing and hands back the requested amount unchanged.
		return bytesToFree;
	}

	// Protected scope --------------------------------------------------------------------------------------------------

	@OverridingMethodsMustInvokeSuper
	protected void saveToStorage() {
		Storage.save(this, mActivityState);
	}

	@OverridingMethodsMustInvokeSuper
	protected void restoreFromStorage() {
		Storage.restore(this, mActivityState);
	}

	/**
	 * Empty hook: subclasses write their fields into store here. The annotation requires overrides
	 * to call super, which today adds nothing.
	 */
	@OverridingMethodsMustInvokeSuper
	protected void saveActivityState(JSONObject store)
		throws Exception {
	}

	@OverridingMethodsMustInvokeSuper
	protected void restoreActivityState(JSONObject store)
		throws Exception {
	}

	// Private scope ------------------------------------------------------------------------------------------------------
	private final class ActivityState implements Saveable {

		// Member scope -------------------------------------------------------------------------------------------------------

		private final BaseActivity mBaseActivity;

		// Construction -------------------------------------------------------------------------------------------------------

		private ActivityState(BaseActivity baseActivity) {
			mBaseActivity = baseActivity;
		}

		// Saveable -------------------------------------------------------------------------------------------------------

		@Override
		public void save(JSONObject store)
			throws Exception {
			saveActivityState(store);
		}

		@Override
		public void restore(JSONObject store)
			throws Exception {
			restoreActivityState(store);
		}

		@Override
		public String getName() {
			// Uses the runtime subclass, so a subclass named FooActivity is stored as
			// "FooActivity". Two subclasses with the same simple name in different packages would
			// share one name.
			return mBaseActivity.getClass().getSimpleName();
		}
	}
}
