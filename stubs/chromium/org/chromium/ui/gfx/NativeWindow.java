// Stands in for Chromium's NativeWindow (plain stand-in: no network, no page rendering).
package org.chromium.ui.gfx;

import android.content.Context;
import android.content.Intent;

public abstract class NativeWindow {
    private final Context mContext;

    public NativeWindow(Context context) {
        mContext = context;
    }

    /**
     * Sends a broadcast through the window's context.
     */
    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    /**
     * @return the context the window was created with (the activity itself)
     */
    public Context getContext() {
        return mContext;
    }
}
