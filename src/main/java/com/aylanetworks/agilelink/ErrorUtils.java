package com.aylanetworks.agilelink;

import android.content.Context;
import android.text.TextUtils;

import com.aylanetworks.aylasdk.error.AylaError;

/**
 * Turns an SDK error into a message for the user.
 */
public class ErrorUtils {

    /**
     * The error's detail message, or the default string when the error has none.
     */
    public static String getUserMessage(Context context, AylaError error, int defaultStringResId) {
        String message = (error != null) ? error.getDetailMessage() : null;
        if (TextUtils.isEmpty(message)) {
            message = context.getString(defaultStringResId);
        }
        return message;
    }
}
