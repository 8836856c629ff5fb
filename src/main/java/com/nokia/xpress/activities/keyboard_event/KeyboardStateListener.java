/*
 * Callbacks for the keyboard showing, hiding, or about to show.
 */
package com.nokia.xpress.activities.keyboard_event;

public interface KeyboardStateListener {
    void onKeyboardUp();
    void onKeyboardDown();
    void onKeyboardAboutToGoUp();
}
