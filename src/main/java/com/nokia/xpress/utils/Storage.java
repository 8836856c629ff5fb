/*
 * Persists and reloads a Saveable's state as one JSON string in a private SharedPreferences file
 * named after its getName() plus the suffix. save has the object write into a new JSONObject and
 * stores the serialized text under one fixed key; restore reads that text back, parses it and
 * passes it to the object's restore. Both return true only when every step ran without an
 * exception.
 */
package com.nokia.xpress.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

public class Storage
{
    private static final String PREFS_DATA_KEY = "_data_";
    private static final int PREFS_SAVEMODE = Context.MODE_PRIVATE;
    private static final String PREFS_SUFFIX = ".state";

    public static boolean save(Context context, Saveable uistate)
    {
        boolean result = false;

        if ((context != null) && (uistate != null))
        {
            try
            {
                String pageName = uistate.getName();

                if (!TextUtils.isEmpty(pageName))
                {
                    // save and restore must build the same file name, or restore reads from a
                    // different file than save wrote.
                    pageName += PREFS_SUFFIX;
                    JSONObject data = new JSONObject();
                    uistate.save(data);
                    String content = data.toString();

                    SharedPreferences prefs = context.getSharedPreferences(pageName, PREFS_SAVEMODE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREFS_DATA_KEY, content);
                    // apply writes to disk asynchronously, so true means the edit was queued, not
                    // that it reached storage.
                    editor.apply();
                    result = true;
                }
            }
            catch (Exception ex)
            {

            }
        }

        return result;
    }

    public static boolean restore(Context context, Saveable uistate)
    {
        boolean result = false;

        if ((context != null) && (uistate != null))
        {
            try
            {
                String pageName = uistate.getName();

                if (!TextUtils.isEmpty(pageName))
                {
                    pageName += PREFS_SUFFIX;

                    SharedPreferences prefs = context.getSharedPreferences(pageName, PREFS_SAVEMODE);
                    String content = prefs.getString(PREFS_DATA_KEY, "");
                    // If the stored text can't be parsed, the exception is swallowed and false is
                    // returned before uistate.restore runs.
                    JSONObject data = new JSONObject(content);
                    uistate.restore(data);
                    result = true;
                }
            }
            catch (Exception ex)
            {

            }
        }

        return result;
    }
}
