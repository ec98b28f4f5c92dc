/*
 * Serves three Cordova calls about notification settings, built on FGLStore and
 * FGLPropertyTriggerService. getSettings reads the owner contact's sms and email flags, and
 * updateOwnerContact saves the email notification flag. updatePropertyTrigger finds a device by
 * DSN and its error_code property, then hands the email template and on/off state to the trigger
 * service. All three answer asynchronously through shared helpers. These build an
 * FGLCallbackResponse named after the call, holding a boolean success key, an "error" object on
 * failure, or a JSON_EXCEPTION result when building JSON fails.
 */
package com.lormevik.aylasdk;

import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLNotificationSettingCommand {
    private static final String TAG = "FGLNotificationSettingCommand";

    /**
     * Boolean keys the script side reads: each is true on success and false alongside an error;
     * isNotUpdatePropertyTrigger appears only when no trigger was touched.
     */
    private static final String RESPONSE_GET_SETTINGS_SUCCESS = "isGotNotificationSettings";
    private static final String RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS = "isUpdatedPropertyTrigger";
    private static final String RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS_BUT_NOT_UPDATE = "isNotUpdatePropertyTrigger";
    private static final String RESPONSE_UPDATED_OWNER_CONTACT_SUCCESS = "isUpdatedOwnerContact";
    /**
     * Argument indexes per call: updateOwnerContact takes [isEnabled] and updatePropertyTrigger
     * takes [dsn, isEnabled, emailTemplateId, subject, body], which is why two constants share
     * index 0.
     */
    private static final Integer ARGS_UPDATE_OWNER_CONTACT_IS_ENABLED = 0;
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_DEVICE_DSN = 0;
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_IS_ENABLED = 1;
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_EMAIL_TEMPLATE_ID = 2;
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_EMAIL_SUBJECT = 3;
    private static final Integer ARGS_UPDATE_PROP_TRIGGER_EMAIL_BODY = 4;

    /**
     * 通知設定情報取得
     * @param callbackContext
     */
    public void getSettings(final CallbackContext callbackContext) {
        // The reply is sent only from the listener FGLStore calls, never from this method body
        // itself.
        FGLStore.getInstance().fetchOwnerContact(new FGLStore.OwnerContactSuccessListener() {
            @Override
            public void onResponse(AylaContact contact) {
                JSONObject jsonSettings = new JSONObject();
                try {
                    // settings is {sms, email}, taken from the contact's notification flags.
                    jsonSettings.put("sms", contact.getWantsSmsNotification());
                    jsonSettings.put("email", contact.getWantsEmailNotification());

                    FGLCallbackResponse pluginResponse = new FGLCallbackResponse("getNotificationSettings");
                    pluginResponse.set(RESPONSE_GET_SETTINGS_SUCCESS, true);
                    pluginResponse.set("settings", jsonSettings);
                    callbackContext.success(pluginResponse.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendJsonExceptionResult(callbackContext);
                }
            }
        }, new FGLStore.StoreErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                sendErrorResult("getNotificationSettings", RESPONSE_GET_SETTINGS_SUCCESS, error, callbackContext);
            }
        });
    }

    public void updateOwnerContact(JSONArray args, final CallbackContext callbackContext) {
        try {
            // A missing or non-boolean first argument throws JSONException and ends in a
            // JSON_EXCEPTION result without touching the store.
            Boolean isEnabled = args.getBoolean(ARGS_UPDATE_OWNER_CONTACT_IS_ENABLED);

            FGLStore.getInstance().saveEmailNotificationOwnerContact(isEnabled,
                new FGLStore.OwnerContactSavedListener() {
                    @Override
                    public void onResponse(AylaContact contact) {
                        sendSuccessResult("updateOwnerContact", RESPONSE_UPDATED_OWNER_CONTACT_SUCCESS, callbackContext);
                    }
                }, new FGLStore.StoreErrorListener() {
                    @Override
                    public void onErrorResponse(Exception error) {
                        sendErrorResult("updateOwnerContact", RESPONSE_UPDATED_OWNER_CONTACT_SUCCESS, error, callbackContext);
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    public void updatePropertyTrigger(JSONArray args, final CallbackContext callbackContext) {
        try {
            String deviceDSN = args.getString(ARGS_UPDATE_PROP_TRIGGER_DEVICE_DSN);
            Boolean isEnabled = args.getBoolean(ARGS_UPDATE_PROP_TRIGGER_IS_ENABLED);
            String emailTemplateId = args.getString(ARGS_UPDATE_PROP_TRIGGER_EMAIL_TEMPLATE_ID);
            String subject = args.getString(ARGS_UPDATE_PROP_TRIGGER_EMAIL_SUBJECT);
            // All five arguments are read before any lookup, so a short args array fails here with
            // a JSON_EXCEPTION result.
            String body = args.getString(ARGS_UPDATE_PROP_TRIGGER_EMAIL_BODY);

            AylaDevice device = AylaNetworkWrapper.deviceWithDSN(deviceDSN);
            // A missing device or error_code property is reported as success with
            // isNotUpdatePropertyTrigger true, not as an error, so the script side can tell that
            // nothing was changed.
            if (device == null) {
                this.sendSuccessResultButNotUpdated("updatePropertyTrigger", callbackContext);
                return;
            }
            AylaProperty errorCodeProperty = device.getProperty("error_code");
            if (errorCodeProperty == null) {
                this.sendSuccessResultButNotUpdated("updatePropertyTrigger", callbackContext);
                return;
            }

            // The service receives the device, property, template text and both listeners up
            // front; the enabled state is passed only to update.
            FGLPropertyTriggerService triggerService =
                new FGLPropertyTriggerService(device, errorCodeProperty, emailTemplateId, subject, body,
                    new FGLPropertyTriggerService.TriggerSavedListener() {
                        @Override
                        public void onResponse() {
                            sendSuccessResult("updatePropertyTrigger", RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS, callbackContext);
                        }
                    }, new FGLPropertyTriggerService.TriggerErrorListener() {
                        @Override
                        public void onErrorResponse(Exception error) {
                            sendErrorResult("updatePropertyTrigger", RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS, error, callbackContext);
                        }
                    });
            triggerService.update(isEnabled);

        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        // Status JSON_EXCEPTION with an empty message, used wherever a reply could not be built.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ""));
    }

    /**
     * A JSONException from the store or service is reported as JSON_EXCEPTION. Any other error is
     * treated as an AylaError and sent under "error" with resKey false, for example
     * {isUpdatedOwnerContact: false, error: {...}}.
     */
    private void sendErrorResult(String methodName, String resKey, Exception error, CallbackContext callbackContext) {
        AylaLog.e(TAG, error.getMessage());

        if (error instanceof JSONException) {
            sendJsonExceptionResult(callbackContext);
            return;
        }

        FGLCallbackResponse pluginResponse = new FGLCallbackResponse(methodName);
        AylaErrorWrapper errorWrapper = new AylaErrorWrapper((AylaError)error);
        try {
            pluginResponse.set(resKey, false);
            pluginResponse.set("error", errorWrapper.toResponse());
            callbackContext.error(pluginResponse.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * The reply is just {resKey: true} inside the FGLCallbackResponse for methodName.
     */
    private void sendSuccessResult(String methodName, String resKey, CallbackContext callbackContext) {
        FGLCallbackResponse pluginResponse = new FGLCallbackResponse(methodName);
        try {
            pluginResponse.set(resKey, true);
            callbackContext.success(pluginResponse.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Sets both isUpdatedPropertyTrigger and isNotUpdatePropertyTrigger to true whatever
     * methodName is, so it only fits updatePropertyTrigger.
     */
    private void sendSuccessResultButNotUpdated(String methodName, CallbackContext callbackContext) {
        FGLCallbackResponse pluginResponse = new FGLCallbackResponse(methodName);
        try {
            pluginResponse.set(RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS, true);
            pluginResponse.set(RESPONSE_UPDATED_PROP_TRIGGER_SUCCESS_BUT_NOT_UPDATE, true);
            callbackContext.success(pluginResponse.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }
}
