// Stands in for Chromium's NavigationParams (plain stand-in: no network, no page rendering).
package org.chromium.components.navigation_interception;

public class NavigationParams {
    public final String url;

    public NavigationParams(String url) {
        this.url = url;
    }
}
