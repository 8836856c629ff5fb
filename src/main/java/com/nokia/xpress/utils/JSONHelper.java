/*
 * Reads typed values out of a JSONObject without letting lookup errors escape: each getter catches
 * any exception from the org.json accessor and falls back. The scalar and Object getters return
 * the caller's default, while the object and array getters return a fresh empty container, so
 * callers can chain further lookups without null checks.
 */
package com.nokia.xpress.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper
{
    public static String getStringFromJSONObject(JSONObject dataObj, String key, String defaultValue)
    {
        // The default is preset so it survives when the lookup throws, whether because the key is
        // absent, the value has the wrong type, or dataObj is null.
        String returnObj = defaultValue;

        try
        {
            returnObj = dataObj.getString(key);
        }
        catch (Exception e)
        {
        }

        return returnObj;
    }

    public static long getLongFromJSONObject(JSONObject dataObj, String key, long defaultValue)
    {
        long returnObj = defaultValue;

        try
        {
            returnObj = dataObj.getLong(key);
        }
        catch (Exception e)
        {
        }

        return returnObj;
    }

    public static int getIntFromJSONObject(JSONObject dataObj, String key, int defaultValue)
    {
        int returnObj = defaultValue;

        try
        {
            returnObj = dataObj.getInt(key);
        }
        catch (Exception e)
        {
        }

        return returnObj;
    }

    public static double getDoubleFromJSONObject(JSONObject dataObj, String key, double defaultValue)
    {
        double returnObj = defaultValue;

        try
        {
            returnObj = dataObj.getDouble(key);
        }
        catch (Exception e)
        {
        }

        return returnObj;
    }

    public static Object getObjectFromJSONObject(JSONObject dataObj, String key, Object defaultValue)
    {
        Object returnObj = defaultValue;

        try
        {
            // Any stored value type is accepted here, so only a missing key or a null dataObj
            // yields the default.
            returnObj = dataObj.get(key);
        }
        catch (Exception e)
        {
        }

        return returnObj;
    }

    public static JSONObject getJSONObjectFromJSONObject(JSONObject dataObj, String key)
    {
        JSONObject returnObj = null;

        try
        {
            returnObj = dataObj.getJSONObject(key);
        }
        catch (Exception e)
        {
            // Each failure gets a new empty object that is not inserted into dataObj, so filling
            // it in changes nothing in dataObj.
            returnObj = new JSONObject();
        }

        return returnObj;
    }

    public static JSONArray getJSONArrayFromJSONObject(JSONObject dataObj, String key)
    {
        JSONArray returnObj = null;

        try
        {
            returnObj = dataObj.getJSONArray(key);
        }
        catch (Exception e)
        {
            returnObj = new JSONArray();
        }

        return returnObj;
    }
}
