/*
 * Decides whether a navigation is handed to another app instead of being loaded.
 * shouldIgnoreNavigation parses the URL as an intent and restricts it to browsable activities. It
 * rewrites a wtai "mc" URL into a tel: intent and launches that directly. Otherwise it queries
 * matching activities, sorts them with a comparator built from this app's package name, and
 * launches externally when the last entry belongs to another package. A true result means an
 * activity was started. A one-shot bypass flag skips the whole check for a single navigation.
 */
package org.chromium.chrome.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.nokia.xpress.utils.Log;

import java.util.Collections;
import java.util.List;

import org.chromium.chrome.browser.util.ResolveInfoCustomComparator;
import org.chromium.components.navigation_interception.InterceptNavigationDelegate;
import org.chromium.components.navigation_interception.NavigationParams;

public class InterceptNavigationDelegateImpl implements InterceptNavigationDelegate {
    private Context mContext;
    private ResolveInfoCustomComparator resolveInfoCustomComparator;
    /**
     * One-shot: when set, the next shouldIgnoreNavigation call only clears it and lets that
     * navigation load.
     */
    private boolean mActivityFilterBypass;
    private static final String TAG = "InterceptNavigationDelegateImpl";
    private static final String WTAI = "wtai";
    private static final String SCHEME_WTAI_MC = "wtai://wp/mc;";
    private static final String TEL = "tel";

    InterceptNavigationDelegateImpl(Context context) {
        mContext = context;
        resolveInfoCustomComparator = new ResolveInfoCustomComparator(context.getPackageName());
    }

    @Override
    public boolean shouldIgnoreNavigation(NavigationParams navigationParams) {
        boolean shouldIgnore = false;
        String url = navigationParams.url;
        if (isActivityFilterBypassOn()) {
            setActivityFilterBypass(false);
        } else if (url != null) {
            try {
                Intent intent = Intent.parseUri(url , Intent.URI_INTENT_SCHEME);
                // Clearing component and selector drops any explicit target named in the URI, so
                // resolution goes through intent filters that accept CATEGORY_BROWSABLE.
                intent.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
                if (WTAI.equals(intent.getScheme())) {
                    String dataString = intent.getDataString();
                    boolean checkSchemeWtaiMc = dataString.startsWith(SCHEME_WTAI_MC);
                    if (checkSchemeWtaiMc) {
                        dataString = dataString.substring(SCHEME_WTAI_MC.length());
                        dataString = TEL + ":" +dataString;
                        intent = Intent.parseUri(dataString, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null);
                        return launchIntent(intent);
                    }
                }

                List <ResolveInfo> resolveInfoList = getListOfActivitiesThatCanHandleTheIntent(intent);
                if (!resolveInfoList.isEmpty()) {
                    // shouldExternalAppHandleIntent inspects only the last element, so the
                    // comparator's ordering decides which activity counts.
                    Collections.sort(resolveInfoList, resolveInfoCustomComparator);
                    if (shouldExternalAppHandleIntent(resolveInfoList)) {
                        // True only if startActivity succeeded; a failed launch lets the browser
                        // load the URL.
                        shouldIgnore = launchIntent(intent);
                    }
                }
            } catch (Exception ex) {
                // Any exception, such as an unparsable URI, is logged and the navigation is not
                // ignored.
                Log.exception(ex);
            }
        }
        return shouldIgnore;
    }

    /**
     * Returns false instead of throwing when startActivity fails, e.g. when no activity matches.
     */
    public boolean launchIntent(Intent intent) {
        boolean launchStatus = false;
        try {
            mContext.startActivity(intent);
            launchStatus = true;
        } catch (Exception e) {
            android.util.Log.e(TAG, e.toString());
        }
        return launchStatus;
    }

    protected boolean shouldExternalAppHandleIntent(List <ResolveInfo> resolveInfoList) {
        boolean shouldExternalAppHandleIntent = false;
        if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
            // The package name comparison ignores case.
            ResolveInfo curResolveInfo = resolveInfoList.get(resolveInfoList.size() - 1);
            if (!curResolveInfo.activityInfo.packageName.equalsIgnoreCase(mContext.getPackageName())) {
                shouldExternalAppHandleIntent = true;
            }
        }
        return shouldExternalAppHandleIntent;
    }

    public List <ResolveInfo> getListOfActivitiesThatCanHandleTheIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY limits results to activities whose filters include CATEGORY_DEFAULT;
        // GET_INTENT_FILTERS fills each ResolveInfo's filter field.
        final int queryFlag =
            PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_INTENT_FILTERS;
        PackageManager pm = mContext.getPackageManager();
        return pm.queryIntentActivities(intent, queryFlag);
    }

    public void setActivityFilterBypass(boolean activityFilterBypass) {
        mActivityFilterBypass = activityFilterBypass;
    }

    public boolean isActivityFilterBypassOn() {
        return mActivityFilterBypass;
    }
}
