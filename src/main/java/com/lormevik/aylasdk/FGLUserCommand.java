/*
 * Handles a Cordova plugin's account requests for the signed-in Ayla user: reading and updating
 * the profile, changing the password and deleting the account. Each public method makes one
 * FGLCallbackResponse named after the request and checks that AylaNetworkWrapper holds a session
 * manager. It then starts an asynchronous call whose listeners fill that same response and send
 * it. Profile reads and writes go through the FGLStore singleton, while the password change and
 * account deletion call AylaSessionManager directly. Most failures come back through
 * callbackContext.success with the flag false. Only a failed profile update uses
 * callbackContext.error, and JSON failures fall back to FGLCallbackContextHelper.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLUserCommand {

    private static final String TAG = "FGLUserCommand";

    /**
     * Key for the nested profile object that fetchUserProfile and updateUserProfile return.
     */
    private static final String RESPONSE_USER_PROFILE_DATA = "user";

    /**
     * Per-request boolean keys. The JS side tells success from failure by these, since most
     * failures still arrive on the success channel.
     */
    private static final String RESPONSE_FETCH_USER_PROFILE_SUCCESS = "isFetched";
    private static final String RESPONSE_UPDATE_PASSWORD_SUCCESS = "isPasswordUpdated";
    private static final String RESPONSE_DELETE_ACCOUNT_SUCCESS = "isAccountDeleted";

    /**
     * Order of the four profile fields in the updateUserProfile argument array.
     */
    private static final Integer ARGS_UPDATE_EMAIL = 0;
    private static final Integer ARGS_UPDATE_FIRST_NAME = 1;
    private static final Integer ARGS_UPDATE_LAST_NAME = 2;
    private static final Integer ARGS_UPDATE_COUNTRY = 3;
    private static final String RESPONSE_UPDATE_SUCCESS = "isUserProfileUpdated";

    /**
     * Order of the two passwords in the updatePassword argument array.
     */
    private static final Integer ARGS_UPDATE_PASSWORD_CURRENT = 0;
    private static final Integer ARGS_UPDATE_PASSWORD_NEW = 1;

    /**
     * Loads the current user's profile through FGLStore and answers with email, firstName,
     * lastName and country. It takes no arguments, and it needs an active session before the store
     * is asked.
     */
    public void fetchUserProfile(final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("fetchUserProfile");

        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        // No session: the reply goes out on the success channel with isFetched false and an
        // errorMessage, so the JS success handler must check the flag.
        if (null == sessionManager) {
            try {
                response.set(RESPONSE_FETCH_USER_PROFILE_SUCCESS, false);
                response.setErrorMessage("sessionManager is null.");
                callbackContext.success(response.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());
                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
            }
            return;
        }

        // The same response object is filled by whichever listener fires, so each call builds its
        // own response and calls cannot share one.
        FGLStore.getInstance().fetchUserProfile(new FGLStore.UserProfileSuccessListener() {
            @Override
            public void onResponse(AylaUser user) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("email", user.getEmail());
                    data.put("firstName", user.getFirstname());
                    data.put("lastName", user.getLastname());
                    // A null country becomes an empty string, so the key is always present. The
                    // update path below does not do this.
                    data.put("country", (user.getCountry() == null) ? "" : user.getCountry());

                    response.set(RESPONSE_USER_PROFILE_DATA, data);
                    response.set(RESPONSE_FETCH_USER_PROFILE_SUCCESS, true);
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
            }
        }, new FGLStore.StoreErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                // Logged at debug level only. The reply carries isFetched false with no
                // errorMessage.
                AylaLog.d(TAG, "Error sending fetchUserProfile request " + error.getMessage());
                try {
                    response.set(RESPONSE_FETCH_USER_PROFILE_SUCCESS, false);
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
            }
        });
    }

    /**
     * Sends email, first name, last name and country from args[0..3] to FGLStore as a new AylaUser
     * and answers with the profile the store returns. A missing argument at any of the four
     * positions ends in the JSON_EXCEPTION fallback before any session check or network call.
     */
    public void updateUserProfile(final JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("updateUserProfile");

        try {
            String email = args.getString(ARGS_UPDATE_EMAIL);
            String firstName = args.getString(ARGS_UPDATE_FIRST_NAME);
            String lastName = args.getString(ARGS_UPDATE_LAST_NAME);
            String country = args.getString(ARGS_UPDATE_COUNTRY);

            // All four fields are set from the arguments as given, so an empty string is sent as a
            // value, not skipped.
            AylaUser updateData = new AylaUser();
            updateData.setEmail(email);
            updateData.setFirstname(firstName);
            updateData.setLastname(lastName);
            updateData.setCountry(country);

            AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
            // Same no-session reply as fetchUserProfile, on the success channel.
            if (null == sessionManager) {
                try {
                    response.set(RESPONSE_UPDATE_SUCCESS, false);
                    response.setErrorMessage("sessionManager is null.");
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
                return;
            }

            FGLStore.getInstance().updateUserProfile(updateData, new FGLStore.UserProfileSuccessListener() {
                @Override
                public void onResponse(AylaUser user) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("email", user.getEmail());
                        data.put("firstName", user.getFirstname());
                        data.put("lastName", user.getLastname());
                        // Unlike fetchUserProfile, a null country is passed as is, and org.json
                        // removes the key when the value is null, so "country" may be absent here.
                        data.put("country", user.getCountry());

                        response.set(RESPONSE_USER_PROFILE_DATA, data);
                        response.set(RESPONSE_UPDATE_SUCCESS, true);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                    }
                }
            }, new FGLStore.StoreErrorListener() {
                @Override
                public void onErrorResponse(Exception error) {
                    AylaLog.e(TAG, "Error sending updateUserProfile request " + error.getMessage());
                    try {
                        response.set(RESPONSE_UPDATE_SUCCESS, false);
                        // The only failure in this class that uses the error channel; it carries
                        // the store error's message.
                        response.setErrorMessage(error.getMessage());
                        callbackContext.error(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            // Reached when args lacks one of the four profile fields, or when an inner JSON step
            // throws before its own handler catches it.
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Changes the signed-in user's password from args[0] to args[1] through the session manager
     * and reports isPasswordUpdated.
     */
    public void updatePassword(final JSONArray args, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("updatePassword");

        try {
            String currentPassword = args.getString(ARGS_UPDATE_PASSWORD_CURRENT);
            // Both passwords are only read from args here; they are not logged and not put in the
            // response.
            String newPassword = args.getString(ARGS_UPDATE_PASSWORD_NEW);

            AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
            if (null == sessionManager) {
                try {
                    response.set(RESPONSE_UPDATE_PASSWORD_SUCCESS, false);
                    response.setErrorMessage("sessionManager is null.");
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
                return;
            }

            // On success the SDK returns an empty body, so the reply holds only the flag.
            sessionManager.updatePassword(currentPassword, newPassword, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                    try {
                        response.set(RESPONSE_UPDATE_PASSWORD_SUCCESS, true);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    AylaLog.d(TAG, "Error sending updatePassword request " + error.getMessage());
                    try {
                        response.set(RESPONSE_UPDATE_PASSWORD_SUCCESS, false);
                        response.setErrorMessage(error.getMessage());
                        // The failure still goes to the success channel, with isPasswordUpdated
                        // false and the SDK message as errorMessage.
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Deletes the signed-in user's account through the session manager and reports
     * isAccountDeleted. On success it also stops device polling.
     */
    public void deleteAccount(final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse("deleteAccount");

        // Final so the success listener can reach the same session manager later for its device
        // manager.
        final AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        if (null == sessionManager) {
            try {
                response.set(RESPONSE_DELETE_ACCOUNT_SUCCESS, false);
                response.setErrorMessage("sessionManager is null.");
                callbackContext.success(response.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());
                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
            }
            return;
        }

        sessionManager.deleteAccount(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                AylaLog.i(TAG, "[#deleteAccount] SUCCESS.");
                try {
                    // Looked up only after the delete succeeds. If the session has no device
                    // manager, nothing needs stopping and the step is only logged.
                    AylaDeviceManager deviceMangaer = sessionManager.getDeviceManager();
                    if (null == deviceMangaer) {
                        AylaLog.i(TAG, "[#deleteAccount] Not found AylaDeviceManager.");
                    } else {
                        AylaLog.i(TAG, "[#deleteAccount] Found AylaDeviceManager. deviceManager stop polling.");
                        // Stops the device manager's polling loop once the account is gone.
                        deviceMangaer.stopPolling();
                    }

                    response.set(RESPONSE_DELETE_ACCOUNT_SUCCESS, true);
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.d(TAG, "Error sending deleteAccount request " + error.getMessage());
                try {
                    response.set(RESPONSE_DELETE_ACCOUNT_SUCCESS, false);
                    // Failures reply on the success channel with isAccountDeleted false and no
                    // errorMessage; the SDK message is only logged at debug level.
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
            }
        });
    }
}
