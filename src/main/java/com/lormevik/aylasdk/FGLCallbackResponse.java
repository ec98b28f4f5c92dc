/*
 * Builds the reply sent back to Cordova, wrapping a data object filled key by key as {"from":
 * name, "data": {...}}.
 */
package com.lormevik.aylasdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLCallbackResponse {
    private String mFrom;
    private JSONObject mData;

    public FGLCallbackResponse(String from) {
        mFrom = from;
        mData = new JSONObject();
    }

    /**
     * Setting the same key twice keeps only the last value, since JSONObject.put replaces it.
     */
    public void set(String key, String value) throws JSONException {
        mData.put(key, value);
    }

    public void set(String key, Boolean value) throws JSONException {
        mData.put(key, value);
    }

    public void set(String key, int value) throws JSONException {
        mData.put(key, value);
    }

    public void set(String key, JSONObject value) throws JSONException {
        mData.put(key, value);
    }

    public void set(String key, JSONArray value) throws JSONException {
        mData.put(key, value);
    }

    public void setErrorMessage(String message) throws JSONException {
        set("errorMessage", message);
    }

    /**
     * Each call builds a new outer object but embeds the same mData instance, so a later set also
     * shows up in objects already returned.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("from", mFrom);
        response.put("data", mData);
        return response;
    }
}
