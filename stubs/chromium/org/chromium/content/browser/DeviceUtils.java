// Stands in for Chromium's DeviceUtils (plain stand-in: no network, no page rendering).
package org.chromium.content.browser;

import android.content.Context;

public class DeviceUtils {

    /**
     * Adds the device's user-agent switch. Nothing is fetched here, so there is no user agent to set.
     */
    public static void addDeviceSpecificUserAgentSwitch(Context context) {
    }
}
