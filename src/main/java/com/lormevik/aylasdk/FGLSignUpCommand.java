/*
 * Exposes user sign-up, sign-up confirmation, confirmation-email resend, password-reset request
 * and password reset to a Cordova bridge. Each public method reads positional strings from the
 * JSONArray, builds the SDK objects, and calls the shared login manager asynchronously. Its
 * listeners answer the CallbackContext with a JSON object that carries a per-operation boolean
 * key: true through success, or false plus an error message through error. A JSONException,
 * whether raised while reading arguments or while building a reply, ends in a JSON_EXCEPTION
 * plugin result instead. No state is kept between calls; each call creates its own response
 * object, shared by its two listeners.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaEmailTemplate;
import com.aylanetworks.aylasdk.AylaLoginManager;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AuthError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLSignUpCommand {

    // Response key name
    private static final String RESPONSE_SIGNUP_SUCCESS                     = "isSignedUp";
    /**
     * Each operation reports its outcome under its own key, so a reply can be matched to the call
     * that produced it by the key present, not only by the name passed to FGLCallbackResponse.
     */
    private static final String RESPONSE_CONFIRM_SIGNUP_SUCCESS             = "isConfirmedSignUp";
    private static final String RESPONSE_RESEND_CONFIRMATION_EMAIL_SUCCESS  = "isResend";
    private static final String RESPONSE_REQUEST_PASSWORD_RESET_SUCCESS     = "isRequestPasswordReset";
    private static final String RESPONSE_RESET_PASSWORD_SUCCESS             = "isResetPassword";
    // Params key index
    private static final Integer ARGS_SIGNUP_USER_EMAIL                     = 0;
    /**
     * Indexes are positions in the args array and restart at 0 for every operation, so signUp
     * needs six entries while the other methods need one or two.
     */
    private static final Integer ARGS_SIGNUP_USER_PASSWORD                  = 1;
    private static final Integer ARGS_SIGNUP_USER_FIRST_NAME                = 2;
    private static final Integer ARGS_SIGNUP_USER_LAST_NAME                 = 3;
    private static final Integer ARGS_SIGNUP_USER_COUNTRY                   = 4;
    private static final Integer ARGS_SIGNUP_EMAIL_TEMPLATE_ID              = 5;
    private static final Integer ARGS_CONFIRM_SIGNUP_TOKEN                  = 0;
    private static final Integer ARGS_RESEND_CONFIRMATION_EMAIL_EMAIL       = 0;
    private static final Integer ARGS_RESEND_CONFIRMATION_EMAIL_TEMPLATE_ID = 1;
    private static final Integer ARGS_REQUEST_PASSWORD_RESET_EMAIL          = 0;
    private static final Integer ARGS_REQUEST_PASSWORD_RESET_TEMPLATE_ID    = 1;
    private static final Integer ARGS_RESET_PASSWORD_TOKEN                  = 0;
    private static final Integer ARGS_RESET_PASSWORD_PASSWORD               = 1;

    /**
     * Creates a new user
     * @param args[0] email [String]
     * @param args[1] password [String]
     * @param args[2] firstname [String]
     * @param args[3] lastname [String]
     * @param args[4] country [String]
     * @param args[5] emailTemplateId [String]
     */
    public void signUp(final JSONArray args, final CallbackContext callbackContext) {
        // The outer try only covers reading arguments and starting the request; a missing entry
        // makes getString throw here, so no network call is made.
        try {
            // User fields come from positions 0 to 4 and the template id from position 5; if any
            // of them is missing the whole call fails before the login manager is reached.
            final AylaUser user = buildUserFrom(args);
            final AylaEmailTemplate emailTemplate = buildEmailTemplateFrom(args.getString(ARGS_SIGNUP_EMAIL_TEMPLATE_ID));
            // Created once and captured by both listeners, so exactly one of them fills it in and
            // sends it.
            final FGLCallbackResponse response = new FGLCallbackResponse("signUp");
            // The call returns at once; the listeners run later, outside the outer try, which is
            // why each has its own JSONException handler.
            getLoginManager().signUp(user, emailTemplate, new Response.Listener<AylaUser>() {
                @Override
                public void onResponse(AylaUser newUser) {
                    try {
                        response.set(RESPONSE_SIGNUP_SUCCESS, true);

                        // Create JSON Object for new user
                        JSONObject jsonUser = new JSONObject();

                        jsonUser.put("email",           newUser.getEmail());
                        jsonUser.put("firstName",       newUser.getFirstname());
                        jsonUser.put("lastName",        newUser.getLastname());
                        jsonUser.put("country",         newUser.getCountry());

                        response.set("user", jsonUser);

                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Still answers the callback when the reply itself cannot be built, so the
                        // JavaScript side is not left waiting.
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    try {
                        response.set(RESPONSE_SIGNUP_SUCCESS, false);
                        // The message comes straight from the SDK error; unlike resetPassword, no
                        // AuthError detail is looked for here.
                        response.setErrorMessage(error.getMessage());
                        callbackContext.error(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            // Reached only for argument errors, before any request was sent.
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * @param args[0] the token of a confirmation email [String]
     */
    public void confirmSignUp(final JSONArray args, final CallbackContext callbackContext) {
        try {
            // The token is passed through unchanged; only its presence at position 0 is checked,
            // by getString.
            final String token = args.getString(ARGS_CONFIRM_SIGNUP_TOKEN);
            final FGLCallbackResponse response = new FGLCallbackResponse("confirmSignUp");
            // EmptyResponse carries no data, so success is reported only through the boolean key.
            getLoginManager().confirmSignUp(token, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse result) {
                    try {
                        response.set(RESPONSE_CONFIRM_SIGNUP_SUCCESS, true);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    try {
                        response.set(RESPONSE_CONFIRM_SIGNUP_SUCCESS, false);
                        response.setErrorMessage(error.getMessage());
                        callbackContext.error(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * @param args[0] an email address [String]
     * @param args[1] the email template id [String]
     */
    public void resendConfirmationEmail(final JSONArray args, final CallbackContext callbackContext) {
        try {
            final String email = args.getString(ARGS_RESEND_CONFIRMATION_EMAIL_EMAIL);
            // Position 1 holds just an id; buildEmailTemplateFrom wraps it without checking it.
            final AylaEmailTemplate emailTemplate = buildEmailTemplateFrom(args.getString(ARGS_RESEND_CONFIRMATION_EMAIL_TEMPLATE_ID));
            final FGLCallbackResponse response = new FGLCallbackResponse("resendConfirmationEmail");
            // Uses the same shared login manager as signUp, looked up again for this call.
            getLoginManager().resendConfirmationEmail(email, emailTemplate, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse result) {
                    try {
                        response.set(RESPONSE_RESEND_CONFIRMATION_EMAIL_SUCCESS, true);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    try {
                        response.set(RESPONSE_RESEND_CONFIRMATION_EMAIL_SUCCESS, false);
                        response.setErrorMessage(error.getMessage());
                        callbackContext.error(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * @param args[0] an email address [String]
     * @param args[1] the email template id [String]
     */
    public void requestPasswordReset(final JSONArray args, final CallbackContext callbackContext) {
        try {
            final String email = args.getString(ARGS_REQUEST_PASSWORD_RESET_EMAIL);
            // Same argument layout as resendConfirmationEmail: email at 0, template id at 1.
            final AylaEmailTemplate emailTemplate = buildEmailTemplateFrom(args.getString(ARGS_REQUEST_PASSWORD_RESET_TEMPLATE_ID));
            final FGLCallbackResponse response = new FGLCallbackResponse("requestPasswordReset");
            getLoginManager().requestPasswordReset(email, emailTemplate, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse result) {
                    try {
                        response.set(RESPONSE_REQUEST_PASSWORD_RESET_SUCCESS, true);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    try {
                        response.set(RESPONSE_REQUEST_PASSWORD_RESET_SUCCESS, false);
                        response.setErrorMessage(error.getMessage());
                        callbackContext.error(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * @param args[0] a token [String]
     * @param args[1] the new password [String]
     */
    public void resetPassword(final JSONArray args, final CallbackContext callbackContext) {
        try {
            final String token = args.getString(ARGS_RESET_PASSWORD_TOKEN);
            final String password = args.getString(ARGS_RESET_PASSWORD_PASSWORD);
            final FGLCallbackResponse response = new FGLCallbackResponse("resetPassword");
            // The SDK call takes the password first and the token second, the reverse of their
            // order in args, so swapping the local variables here would send the token as the
            // password.
            getLoginManager().resetPassword(password, token, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse result) {
                    try {
                        response.set(RESPONSE_RESET_PASSWORD_SUCCESS, true);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    try {
                        String message = error.getMessage();
                        // An AuthError's detail message replaces the generic one, so the caller
                        // gets the more specific text when the SDK provides it.
                        if (error instanceof AuthError) {
                            AuthError authError = (AuthError) error;
                            message = authError.getDetailMessage();
                        }
                        response.set(RESPONSE_RESET_PASSWORD_SUCCESS, false);
                        response.setErrorMessage(message);
                        callbackContext.error(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Fetched from the AylaNetworks singleton on every call rather than stored, so each request
     * uses whatever manager the SDK holds at that moment.
     */
    private AylaLoginManager getLoginManager() {
        return AylaNetworks.sharedInstance().getLoginManager();
    }

    /**
     * Reads the five fields in order and throws on the first missing one; values are copied as
     * given, with no format or emptiness checks.
     */
    private AylaUser buildUserFrom(JSONArray args) throws JSONException {
        String email        = args.getString(ARGS_SIGNUP_USER_EMAIL);
        String password     = args.getString(ARGS_SIGNUP_USER_PASSWORD);
        String firstName    = args.getString(ARGS_SIGNUP_USER_FIRST_NAME);
        String lastName     = args.getString(ARGS_SIGNUP_USER_LAST_NAME);
        String country      = args.getString(ARGS_SIGNUP_USER_COUNTRY);
        AylaUser user = new AylaUser();
        user.setEmail(email);
        user.setPassword(password);
        user.setFirstname(firstName);
        user.setLastname(lastName);
        user.setCountry(country);
        return user;
    }

    /**
     * The template holds only the id, and a null id cannot arrive from the callers since getString
     * throws instead of returning null.
     */
    private AylaEmailTemplate buildEmailTemplateFrom(String emailTemplateId) {
        AylaEmailTemplate template = new AylaEmailTemplate();
        template.setEmailTemplateId(emailTemplateId);
        return template;
    }

    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        // The status alone marks the failure; the message is empty, so the caller learns that JSON
        // handling failed but not which field or step.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ""));
    }

}
