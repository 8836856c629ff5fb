/*
 * Non-instantiable static wrapper passing a suspend flag to native WebKit shared-timer control.
 */
package org.chromium.chrome.browser;

public class ProcessUtils {
    private ProcessUtils() { }

    public static void toggleWebKitSharedTimers(boolean suspend) {
        nativeToggleWebKitSharedTimers(suspend);
    }

    private static native void nativeToggleWebKitSharedTimers(boolean suspend);
}
