package com.nokia.xpress.preferences;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nokia.xpress.R;
import com.nokia.xpress.XpressApplication;
import com.nokia.xpress.activities.BrowserActivity;

/**
 * Shows the current page on Fastlane, the phone's notification feed.
 */
public class FastlaneNotification {

    private static final int NOTIFICATION_ID = 1;
    private static final boolean ENABLED_DEFAULT = true;

    /**
     * @return true when the user lets the browser show its page on Fastlane
     */
    public boolean isEnabled() {
        Context context = XpressApplication.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.show_on_fastlane), ENABLED_DEFAULT);
    }

    /**
     * Stores the user's "Show on Fastlane" setting.
     */
    public void setEnabled(boolean enabled) {
        Context context = XpressApplication.getInstance();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.show_on_fastlane), enabled).apply();
    }

    /**
     * Posts the page as the browser's notification, replacing the previous one.
     * Tapping it opens the URL in the browser.
     */
    public void pushNotification(Context context, Bitmap thumbnail, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, BrowserActivity.class);
        intent.putExtra("com.android.browser.application_id", XpressApplication.getApplicationIdentifier());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.launcher_browser_fastlane)
                .setLargeIcon(thumbnail)
                .setContentTitle(title)
                .setContentText(url)
                .setContentIntent(contentIntent)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
