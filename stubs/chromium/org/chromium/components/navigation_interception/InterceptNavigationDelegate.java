// Stands in for Chromium's InterceptNavigationDelegate (plain stand-in: no network, no page rendering).
package org.chromium.components.navigation_interception;

public interface InterceptNavigationDelegate {

    /**
     * @return true when the navigation is handled elsewhere and the tab must not load it
     */
    boolean shouldIgnoreNavigation(NavigationParams navigationParams);
}
