// Stands in for Chromium's ActivityContentVideoViewDelegate (plain stand-in: no network, no page rendering).
package org.chromium.content.browser;

import android.app.Activity;

/**
 * Hosts the full-screen video view in an activity (no video here).
 */
public class ActivityContentVideoViewDelegate {

    public ActivityContentVideoViewDelegate(Activity activity) {
    }
}
