/*
 * Sends log lines to Loggly through one shared client built from a token constant. Each d call
 * first sets the tags to a fixed app tag plus the caller's tag, then logs the message wrapped in a
 * rawlogmessage template.
 */
package com.belnonex.cooljitsu.Utils;

import com.loggly.ILogglyClient;
import com.loggly.LogglyClient;

import java.util.Arrays;

public class LogglyWrapper {

    /*
     * Your Loggly token.
     */
    private static final String LOGGLY_TOKEN = "YOUR_LOGGLY_TOKEN";

    private static ILogglyClient logglyClient = new LogglyClient(LOGGLY_TOKEN);

    public static void d(String tag, String message)
    {
        logglyClient.setTags("com.example.aircon", tag);
        logglyClient.log(String.format("{rawlogmessage:%s}", message));
    }

    public static void d(String tag, String message, Throwable throwable)
    {
        logglyClient.setTags("com.example.aircon", tag);
        // The stack trace elements are rendered as an array string; throwable must be non-null.
        logglyClient.log(String.format("{rawlogmessage:%1s, error:%2s}", message, Arrays.toString(throwable.getStackTrace())));
    }


}
