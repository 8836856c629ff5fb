package org.chromium.chrome.browser.util;

import android.content.pm.ResolveInfo;

import java.util.Comparator;

/**
 * Orders the activities that can handle an intent so that the given package's own come last.
 */
public class ResolveInfoCustomComparator implements Comparator<ResolveInfo> {
    private final String mPackageName;

    public ResolveInfoCustomComparator(String packageName) {
        mPackageName = packageName;
    }

    @Override
    public int compare(ResolveInfo lhs, ResolveInfo rhs) {
        return Boolean.compare(isOwnActivity(lhs), isOwnActivity(rhs));
    }

    private boolean isOwnActivity(ResolveInfo resolveInfo) {
        return resolveInfo.activityInfo.packageName.equalsIgnoreCase(mPackageName);
    }
}
