/*
 * Reads a string from a JSONArray and turns the text "null" into a Java null.
 */
package com.lormevik.aylasdk;

import org.json.JSONArray;
import org.json.JSONException;

public class FGLJSONUtil {
    public static String getStringOrNullFromArray(JSONArray args, Integer index) throws JSONException {
        String value = args.getString(index);
        return (value.equals("null")) ? null : value;
    }
}
