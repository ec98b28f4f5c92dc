/*
 * Reports a JSON encoding failure to a Cordova callback as a JSON_EXCEPTION result with an empty
 * message.
 */
package com.lormevik.aylasdk;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class FGLCallbackContextHelper {
    public static void sendJsonExceptionResultFor(CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        callbackContext.sendPluginResult(result);
    }
}
