/*
 * Thin wrappers over android.util.Log that tag messages with Globals.TAG unless a tag is passed.
 */
package com.nokia.xpress.utils;

import com.nokia.xpress.Globals;

public class Log
{
    public static void debug(String debugMessage)
    {
        android.util.Log.d(Globals.TAG, debugMessage);
    }
    public static void debug(String tag, String debugMessage)
    {
        android.util.Log.d(tag, debugMessage);
    }

    /**
     * A call with exactly two String arguments binds to the tag overload above, not to this format
     * overload.
     */
    public static void debug(String format, Object... args)
    {
        String message = String.format(format, args);
        android.util.Log.d(Globals.TAG, message);
    }

    public static void err(String errMessage)
    {
        android.util.Log.e(Globals.TAG, errMessage);
    }

    public static void exception(Throwable ex)
    {
        // A null message is logged as an empty line before the stack trace is printed.
        String message = ex.getMessage() != null ? ex.getMessage() : "";
        android.util.Log.e(Globals.TAG, message);

        // print the full stack trace
        ex.printStackTrace();
    }
}
