package com.lormevik.aylasdk;

import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ServerError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an AylaError into the JSON object the callbacks send to the page:
 * {"type": error type, "message": message, "detailMessage": server message or null,
 * "statusCode": HTTP status (server errors only)}.
 */
public class AylaErrorWrapper {
    private AylaError mError;

    public AylaErrorWrapper(AylaError error) {
        this.mError = error;
    }

    public JSONObject toResponse() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("type", String.valueOf(mError.getErrorType()));
        response.put("message", mError.getMessage());
        response.put("detailMessage", mError.getDetailMessage());
        if (mError instanceof ServerError) {
            response.put("statusCode", ((ServerError) mError).getServerResponseCode());
        }

        return response;
    }
}
