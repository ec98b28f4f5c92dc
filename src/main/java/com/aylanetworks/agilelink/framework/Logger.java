package com.aylanetworks.agilelink.framework;

import com.aylanetworks.aylasdk.AylaLog;

/**
 * The app's log calls, kept with the SDK's log.
 */
public class Logger {

    public static void logDebug(String tag, String message) {
        AylaLog.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        AylaLog.w(tag, message);
    }

    public static void logError(String tag, String message) {
        AylaLog.e(tag, message);
    }
}
