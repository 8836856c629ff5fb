// Stands in for Chromium's AndroidBrowserProcess (plain stand-in: no network, no page rendering).
package org.chromium.content.browser;

import android.content.Context;

/**
 * Starts the engine's browser process. Here there are no resources to extract and no library
 * to load: starting only marks the process initialised.
 */
public class AndroidBrowserProcess {
    private static boolean sInitialized;

    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * @return the context given first in params
     */
    public static Context extractResources(Object... params) {
        return (Context) params[0];
    }

    /**
     * Marks the browser process initialised.
     */
    public static void startNativeInitialization(Context context) {
        sInitialized = true;
    }
}
