package com.nokia.xpress;

/**
 * Application wide constants.
 */
public class Globals {
    public static final String TAG = "Xpress";

    public static final boolean ENABLE_TESTS = false;

    // Width of the screen in portrait mode, the width the tab thumbnails are drawn for.
    public static final int PORTRAIT_WIDTH = 480;

    // Lock shared by the threads that initialize the native browser process.
    public static final Object NATIVE_INITIALIZE_SHARED_OBJECT = new Object();

    public enum AnimationType {
        NONE, FADE_IN, FADE_OUT, SLIDE_IN_FROM_BOTTOM, SLIDE_OUT_TO_BOTTOM
    }
}
