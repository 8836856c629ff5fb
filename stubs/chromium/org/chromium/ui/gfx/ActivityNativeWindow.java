// Stands in for Chromium's ActivityNativeWindow (plain stand-in: no network, no page rendering).
package org.chromium.ui.gfx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The window of an activity. The real one keeps the intents its file choosers wait for;
 * no page here opens one, so there is no state to keep.
 */
public class ActivityNativeWindow extends NativeWindow {

    public ActivityNativeWindow(Activity activity) {
        super(activity);
    }

    /**
     * Restores the pending intents (none here).
     */
    public void restoreInstanceState(Bundle bundle) {
    }

    /**
     * Saves the pending intents (none here).
     */
    public void saveInstanceState(Bundle bundle) {
    }

    /**
     * Hands an activity result to the waiting file chooser (none here).
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
