// Stand-in for the Loggly logging-service client library (com.loggly), written from how
// LogglyWrapper calls it. Nothing is sent anywhere: each message goes to android.util.Log with
// the tags last set.
package com.loggly;

import android.text.TextUtils;
import android.util.Log;

public class LogglyClient implements ILogglyClient {
    private static final String TAG = "Loggly";
    private String tags = "";

    public LogglyClient(String token) {
    }

    @Override
    public void setTags(String... tags) {
        this.tags = TextUtils.join(",", tags);
    }

    @Override
    public boolean log(String message) {
        Log.i(TAG, "[" + tags + "] " + message);
        return true;
    }
}
