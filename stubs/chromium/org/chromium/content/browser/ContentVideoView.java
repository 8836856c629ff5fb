// Stands in for Chromium's ContentVideoView (plain stand-in: no network, no page rendering).
package org.chromium.content.browser;

/**
 * The full-screen video view. Pages here play no video, so there is none to show or focus.
 */
public class ContentVideoView {

    /**
     * Registers the delegate that would host the video view.
     */
    public static void registerContentVideoViewContextDelegate(ActivityContentVideoViewDelegate delegate) {
    }

    /**
     * Gives focus to the playing video, if any (never here).
     */
    public static void giveFocusToVideoContentIfActive() {
    }
}
