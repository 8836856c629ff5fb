package com.nokia.xpress.utils;

import org.json.JSONObject;

public interface Saveable
{
    public static final String JSON_VERSION_KEY = "_version_";

    /**
     * Gets the object name
     *
     * @return object name
     */
    public String getName();

    /**
     * Saves the object to JSONObject
     *
     * @param object
     *            object
     * @throws Exception
     *             exception
     */
    public void save(JSONObject object) throws Exception;

    /**
     * Restores the object from JSONObject
     *
     * @param object
     *            object
     * @throws Exception
     *             exception
     */
    public void restore(JSONObject object) throws Exception;
}
