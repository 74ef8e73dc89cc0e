/*
 * Builds a JSON object that describes one user action, with four setters that each store a string
 * under a fixed key of readable words. Every setter writes through putOptionalField, so they all
 * share the same null and error handling.
 */
package com.dorderia;

import internal.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DorderiaActionMetaData extends JSONObject
{
    public final static String KEY_ACTION_TYPE = "Action Type";

    public final static String KEY_ACTION_DETAILS = "Action Details";

    public final static String KEY_ACTION_METRIC = "Action Metric";

    public final static String KEY_ACTION_LENGTH = "Action Length";

	/*
	 Convenience Methods
	 */

    private void putOptionalField(String key, String value)
    {
        // putOpt skips a null value, so calling a setter with null leaves any earlier entry for
        // that key as it was, and a JSONException is only logged, never passed to the caller.
        try
        {
            putOpt(key, value);
        }

        catch (JSONException e)
        {
            LogUtils.log("Value for Field " + key + " is a non-finite number.");
        }
    }

    public void setActionType(String value)
    {
        putOptionalField(KEY_ACTION_TYPE, value);
    }

    public void setActionDetails(String value)
    {
        putOptionalField(KEY_ACTION_DETAILS, value);
    }

    public void setActionMetric(String value)
    {
        putOptionalField(KEY_ACTION_METRIC, value);
    }

    public void setActionLength(String value)
    {
        putOptionalField(KEY_ACTION_LENGTH, value);
    }
}
