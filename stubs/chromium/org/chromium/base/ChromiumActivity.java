// Stands in for Chromium's ChromiumActivity (plain stand-in: no network, no page rendering).
package org.chromium.base;

import android.app.Activity;

public class ChromiumActivity extends Activity {
}
