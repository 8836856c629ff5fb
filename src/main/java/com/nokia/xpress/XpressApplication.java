package com.nokia.xpress;

import android.app.Application;
import android.content.pm.PackageManager;

import com.nokia.xpress.utils.Log;

/**
 * The application. Keeps its instance, the context of the application wide singletons.
 */
public class XpressApplication extends Application {

    private static XpressApplication mInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * @return the running application
     */
    public static XpressApplication getInstance() {
        return mInstance;
    }

    /**
     * @return the application label
     */
    public static String getApplicationName() {
        return mInstance.getApplicationInfo().loadLabel(mInstance.getPackageManager()).toString();
    }

    /**
     * @return the version name of the manifest
     */
    public static String getApplicationVersion() {
        String version = null;
        try {
            version = mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.exception(e);
        }
        return version;
    }

    /**
     * @return the identifier that marks the application's own intents, its package name
     */
    public static String getApplicationIdentifier() {
        return mInstance.getPackageName();
    }
}
