/*
 * Bridges page-side Cordova calls to the Ayla cloud SDK for account sign-in and sign-up, device
 * registration and refresh, Wi-Fi setup, schedules, time zones, notifications, profile and log
 * e-mail. `execute` maps each action string to a handler; most handlers run on Cordova's thread
 * pool and reply through the `CallbackContext` they were given. Signing in, from the cache or with
 * a password, creates `mDeviceCommand` and registers this plugin as a session listener. The sync,
 * datapoint and unregister actions need that object first. Registration listeners store the new
 * device in `mRegistedNewDevice`, which `refreshDevice` and `getRegistedNewDeviceDSN` read and
 * `exitDeviceRegist` clears. `refreshDeviceBy` refreshes are held per DSN in a pool guarded by the
 * map's own lock.
 */
package com.lormevik.aylasdk;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.core.content.pm.PackageInfoCompat;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaConnectivity;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.auth.CachedAuthProvider;
import com.aylanetworks.aylasdk.auth.UsernameAuthProvider;
import com.aylanetworks.aylasdk.error.AuthError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.util.SystemInfoUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLAylaSDKPlugin extends CordovaPlugin implements AylaSessionManager.SessionManagerListener {

    /**
     * Log tag for `LOG` calls. `onRequestPermissionResult` repeats the same text inline, so a
     * rename must update both places.
     */
    private static final String TAG = "CordovaFGLAylaSDKPlugin";

    /**
     * Session name passed to both sign-in paths, so the password and cached sign-ins open a
     * session under the same name.
     */
    static final String SESSION_NAME = "FGLair";
    /**
     * One active `refreshDeviceBy` command per DSN. Pool tasks can run at the same time, so every
     * read and write synchronizes on this map. An entry stays until `exitRefreshDeviceBy` removes
     * it.
     */
    private Map<String, FGLDeviceRefreshCommand> mRefreshCommandPool = new HashMap<>();
    // Device Singleton
    private FGLDeviceCommand mDeviceCommand;

    // Device Regist
    private FGLDeviceCandidateRegistCommand mRegistCommand;
    /**
     * Refresh command for the device just registered. `refreshDevice` replaces it, and
     * `exitDeviceRegist` destroys it and sets it back to null.
     */
    private FGLDeviceRefreshCommand mRefreshCommand;
    /**
     * Device reported by the last successful automatic or manual registration. It stays set until
     * `exitDeviceRegist` clears it, and is null before any registration finishes.
     */
    private AylaDevice mRegistedNewDevice;
    /**
     * Page callback held open by `addSessionListenerCallback`. `sessionClosed` sends events
     * through it only when it is non-null.
     */
    private CallbackContext mSessionListenerCallbackContext;

    /**
     * Set to true on a successful sign-in and back to false only by `sessionClosed` with no error.
     * `signOut` does not change it itself.
     */
    private boolean mIsSignedIn = false;

    /**
     * Manual Wi-Fi connection command, created lazily by `getManualConnectCommand` and then kept
     * for the plugin's lifetime.
     */
    private FGLDeviceManualConnectCommand mManualConnectCommand;

    @Override
    protected void pluginInitialize() {
        LOG.d(TAG, "pluginInitialize ----------->");
    }

    public void onPause(boolean multitasking) {
        LOG.d(TAG, "onPause ----------->");
    }

    public void onResume(boolean multitasking) {
        LOG.d(TAG, "onResume --------->");
        if(mIsSignedIn) {

        }
    }

    /**
     * Destroying the plugin pauses the shared `AylaNetworks` instance. The plugin's own `onPause`
     * only logs.
     */
    public void onDestroy() {
        LOG.d(TAG, "onDestroy ---------->");

        AylaNetworks.sharedInstance().onPause();
    }

    // definition

    private static final String ACTION_RESET_SDK = "resetSDK";
    /**
     * Index into the `resetSDK` arguments. The `Integer` constants are unboxed when passed to
     * `JSONArray.getString`.
     */
    private static final Integer ARGS_SET_SDK_SETTINGS_REGION = 0;

    private static final String ACTION_CURRENT_AND_PREFERRED_LOCALE_NAMES = "currentAndPreferredLocaleNames";

    private static final String ACTION_IS_FIRST_START_UP = "isFirstStartUp";

    private static final String ACTION_GET_TIME_FORMAT = "getTimeFormat";

    private static final String ACTION_IS_WIFI_ENABLED = "isWifiEnabled";

    private static final String ACTION_FETCH_DEVICE_CANDIDATE = "fetchDeviceCandidate";
    private static final String ACTION_REGIST_DEVICE_CANDIDATE = "registDeviceCandidate";
    private static final String ACTION_REFRESH_DEVICE = "refreshDevice";
    private static final String ACTION_EXIT_DEVICE_REGIST = "exitDeviceRegist";
    private static final String ACTION_REFRESH_DEVICE_BY = "refreshDeviceBy";
    private static final String ACTION_EXIT_REFRESH_DEVICE_BY = "exitRefreshDeviceBy";

    private static final String ACTION_GET_REGISTED_NEW_DEVICE_DSN = "getRegistedNewDeviceDSN";
    /**
     * Positional argument layout for `refreshDevice`: template id, subject, body at indices 0 to
     * 2.
     */
    private static final Integer ARGS_REFRESH_EMAIL_TEMPLATE_ID = 0;
    private static final Integer ARGS_REFRESH_EMAIL_SUBJECT = 1;
    private static final Integer ARGS_REFRESH_EMAIL_BODY = 2;

    /**
     * `refreshDeviceBy` takes the DSN first, so the three e-mail fields shift up by one compared
     * with `refreshDevice`.
     */
    private static final Integer ARGS_REFRESH_BY_DSN = 0;
    private static final Integer ARGS_REFRESH_BY_EMAIL_TEMPLATE_ID = 1;
    private static final Integer ARGS_REFRESH_BY_EMAIL_SUBJECT = 2;
    private static final Integer ARGS_REFRESH_BY_EMAIL_BODY = 3;

    private static final String ACTION_GET_DEVICE_ACCESS_POINTS = "getDeviceAccessPoints";
    private static final String ACTION_CONNECT_DEVICE_ACCESS_POINT = "connectDeviceAccessPoint";
    private static final String ACTION_CHECK_LOCATION_PERMISSION = "checkLocationPermission";
    private static final String ACTION_GET_ROUTER_ACCESS_POINTS = "getRouterAccessPoints";
    private static final String ACTION_CONNECT_ROUTER_ACCESS_POINT = "connectRouterAccessPoint";

    private static final String ACTION_FETCH_MANUAL_DEVICE_CANDIDATE ="fetchManualDeviceCandidate";
    private static final String ACTION_REGIST_MANUAL_DEVICE_CANDIDATE ="registManualDeviceCandidate";
    /**
     * Action string sent by the page to end manual registration. It must match the page-side name
     * exactly.
     */
    private static final String ACTION_EXIT_MANUAL_DEVICCE_REGIST = "exitManualDeviceExit";

    private static final String ACTION_SIGN_IN_FROM_CACHE = "signInFromCache";

    // sign in
    private static final String ACTION_SIGN_IN = "signIn";
    /**
     * Sign-in arguments arrive as `[email, password]`.
     */
    private static final Integer ARGS_SIGN_IN_EMAIL = 0;
    private static final Integer ARGS_SIGN_IN_PASSWORD = 1;

    // sign out
    private static final String ACTION_SIGN_OUT = "signOut";

    // sign up
    private static final String ACTION_SIGNUP = "signUp";
    private static final String ACTION_CONFIRM_SIGNUP = "confirmSignUp";
    private static final String ACTION_RESEND_CONFIRMATION_EMAIL = "resendConfirmationEmail";
    private static final String ACTION_REQUEST_PASSWORD_RESET = "requestPasswordReset";
    private static final String ACTION_RESET_PASSWORD = "resetPassword";

    private static final String ACTION_START_SYNC_DEVICES = "startSyncDevices";
    private static final String ACTION_STOP_SYNC_DEVICES = "stopSyncDevices";

    private static final String ACTION_RESYNC_DEVICES = "resyncDevices";
    private static final String ACTION_SAVE_DATAPOINT = "saveDatapoint";

    private static final String ACTION_POLL_DATAPOINT = "pollDatapoint";

    private static final String ACTION_GET_TIME_ZONES = "getTimeZones";
    private static final String ACTION_GET_TIME_ZONE_BY = "getTimeZoneBy";
    private static final String ACTION_UPDATE_TIME_ZONE_BY = "updateTimeZoneBy";

    private static final String ACTION_FETCH_FOR_OTA_AUTO_BY = "fetchForOTAAutoBy";
    private static final String ACTION_UPDATE_FOR_OTA_AUTO_BY = "updateForOTAAutoBy";

    private static final String ACTION_GET_LATEST_ERROR_HISTORY_BY = "getLatestErrorHistoryBy";

    private static final String ACTION_GET_NOTIFICATION_SETTINGS = "getNotificationSettings";
    private static final String ACTION_UPDATE_NOTIFICATION_SETTINGS = "updateNotificationSettings";
    private static final String ACTION_UPDATE_NOTIFICATION_TRIGGER = "updateNotificationTrigger";

    private static final String ACTION_STOP_DEVICES_POLLING = "stopDevicesPolling";
    private static final String ACTION_START_DEVICES_POLLING = "startDevicesPolling";

    private static final String ACTION_GET_ACTIVE_WEEKLY_SCHDULES_BY = "getActiveWeeklySchedulesBy";
    private static final String ACTION_GET_WEEKLY_SCHEDULE_ACTIONS_BY = "getWeeklyScheduleActionsBy";
    private static final String ACTION_UPDATE_SCHEDULE_BY = "updateWeeklyScheduleBy";
    private static final String ACTION_CREATE_SCHEDULE_BY = "createWeeklyScheduleBy";
    private static final String ACTION_DELETE_SCHEDULE_BY = "deleteWeeklyScheduleBy";
    private static final String ACTION_DELETE_SCHEDULES_BY = "deleteWeeklySchedulesBy";

    private static final String ACTION_GET_OLN_SCHEDULE_BY = "getOutdoorLowNoiseScheduleBy";
    private static final String ACTION_UPDATE_OLN_SCHEDULE_BY = "updateOutdoorLowNoiseScheduleBy";
    private static final String ACTION_UNREGIST_DEVICE_BY = "unregistDeviceBy";

    private static final String ACTION_FETCH_USER_PROFILE = "fetchUserProfile";
    private static final String ACTION_UPDATE_USER_PROFILE = "updateUserProfile";

    private static final String ACTION_UPDATE_PASSWORD = "updatePassword";
    private static final String ACTION_DELETE_ACCOUNT = "deleteAccount";

    private static final String ACTION_EDIT_AYLA_LOG_MAIL = "editAylaLogMail";

    // response data key
    private static final String RESPONSE_SIGNED_IN_SUCCESS = "isSignedIn";
    /**
     * The three sign-out flags are always set together. `(true, false, false)` means there was no
     * session. `(false, true, true)` means shutdown succeeded. `(false, true, false)` means the
     * shutdown request failed.
     */
    private static final String RESPONSE_SIGN_OUT_ALREADY = "isAlreadySignedOut";
    private static final String RESPONSE_SIGN_OUT_RUN = "isRunSignOut";
    private static final String RESPONSE_SIGN_OUT_SUCCESS = "isSignOutSuccess";

    /**
     * Key used in permission replies. It is false on denial and true once both location
     * permissions are held.
     */
    private static final String RESPONSE_IS_PERMISSION_GRANT = "isPermissionGrant";
    private static final String RESPONSE_IS_WIFI_ENABLED = "isWifiEnabled";

    // request code
    private static final int METHOD_CODE_CHECK_LOCATION_PERMISSION = 1;

    // permission
    private static final String[] PERMISSION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Callback for the pending location-permission check. It is stored before the check runs
     * because `onRequestPermissionResult` replies through this field, not through the original
     * call.
     */
    private CallbackContext mPermissionCallbackContext;


    /**
     * Dispatches on the action string. Branches that end without their own `return` fall through
     * to the final `return true`, so only unknown actions return false. A few actions run directly
     * on the calling thread; the rest are handed to the thread pool and return before any reply is
     * sent.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(ACTION_RESET_SDK)) {
            this.cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    resetSDK(args, callbackContext);
                }
            });

            return true;
        } else if(action.equals(ACTION_CURRENT_AND_PREFERRED_LOCALE_NAMES)) {

            // Runs on the calling thread; the locale helper replies through the callback.
            FGLLocale.currentAndPreferredLocaleNames(callbackContext);

            return true;
        } else if(action.equals(ACTION_IS_FIRST_START_UP)) {

            // Built from the Cordova context each call and answered synchronously on the calling
            // thread.
            FGLFirstStartUpCommand firstStartUpCommand = new FGLFirstStartUpCommand(cordova.getContext());
            firstStartUpCommand.confirmFirstStartUp(callbackContext);

            return true;
        } else if(action.equals(ACTION_GET_TIME_FORMAT)) {
            // Runs inline and then falls through to the shared `return true` at the end.
            getTimeFormat(callbackContext);
        }else if (action.equals("addSessionListenerCallback")) {
            // Keeps the page callback open so `sessionClosed` can push events to it later.
            addSessionListenerCallback(callbackContext);
            return true;
        } else if(action.equals(ACTION_SIGNUP)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Sign-up, confirmation and password-reset actions each build a fresh
                    // `FGLSignUpCommand`, so no state carries between these calls.
                    new FGLSignUpCommand().signUp(args, callbackContext);
                }
            });

            return true;
        } else if (action.equals(ACTION_CONFIRM_SIGNUP)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLSignUpCommand().confirmSignUp(args, callbackContext);
                }
            });

            return true;
        } else if (action.equals(ACTION_RESEND_CONFIRMATION_EMAIL)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLSignUpCommand().resendConfirmationEmail(args, callbackContext);
                }
            });

            return true;
        } else if (action.equals(ACTION_REQUEST_PASSWORD_RESET)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLSignUpCommand().requestPasswordReset(args, callbackContext);
                }
            });

            return true;
        } else if (action.equals(ACTION_RESET_PASSWORD)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLSignUpCommand().resetPassword(args, callbackContext);
                }
            });

            return true;

        } else if (action.equals(ACTION_IS_WIFI_ENABLED)) {
            isWifiEnabled(callbackContext);
            return true;
        } else if (action.equals(ACTION_FETCH_DEVICE_CANDIDATE)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Each fetch replaces any earlier registration command, so a later register
                    // call works on the candidate from this latest fetch.
                    mRegistCommand = new FGLDeviceCandidateRegistCommand();
                    mRegistCommand.fetchCandidate(callbackContext);
                }
            });
            return true;
        } else if(action.equals(ACTION_REGIST_DEVICE_CANDIDATE)) {

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    // If no fetch came first, a fresh command is made so registration can still
                    // run.
                    if(mRegistCommand == null)
                        mRegistCommand = new FGLDeviceCandidateRegistCommand();

                    mRegistCommand.registCandidate(callbackContext, new FGLDeviceCandidateRegistCommand.DeviceRegistedListener() {
                        @Override
                        public void deviceRegisted(AylaDevice newDevice) {
                            // Saves the registered device so the follow-up `refreshDevice` and
                            // `getRegistedNewDeviceDSN` actions can use it.
                            mRegistedNewDevice = newDevice;
                        }
                    });
                }
            });

            return true;
        } else if (action.equals(ACTION_REFRESH_DEVICE)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    refreshDevice(args, callbackContext);
                }
            });
            return true;
        } else if(action.equals(ACTION_EXIT_DEVICE_REGIST)) {
            // Runs on the calling thread and only clears registration state held in fields.
            exitDeviceRegist(callbackContext);
        } else if (action.equals(ACTION_REFRESH_DEVICE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    refreshDeviceBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_EXIT_REFRESH_DEVICE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    exitRefreshDeviceBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_GET_REGISTED_NEW_DEVICE_DSN)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getRegistedNewDeviceDSN(callbackContext);
                }
            });
        } else if(action.equals(ACTION_CHECK_LOCATION_PERMISSION)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Stored before the check because a permission prompt answers asynchronously
                    // through `onRequestPermissionResult`, which reads this field.
                    mPermissionCallbackContext = callbackContext;
                    checkLocationPermission();
                }
            });
        } else if(action.equals(ACTION_GET_DEVICE_ACCESS_POINTS)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // All manual-connect actions go through the one shared command, so
                    // access-point scans, connections and candidate registration see the same
                    // state.
                    getManualConnectCommand().getDeviceAccessPoints(cordova.getContext(), args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_CONNECT_DEVICE_ACCESS_POINT)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // `setWifiInfoFrom` returns the command, so the connect call is chained on the
                    // same shared instance.
                    getManualConnectCommand().setWifiInfoFrom(cordova).connectDeviceAccessPoint(cordova.getContext(), args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_GET_ROUTER_ACCESS_POINTS)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getManualConnectCommand().getRouterAccessPoints(cordova.getContext(), callbackContext);
                }
            });
        } else if(action.equals(ACTION_CONNECT_ROUTER_ACCESS_POINT)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Connecting to the router needs location permission and the latest location
                    // fix, so this goes through the permission check first.
                    connectRouterAccessPointIfGotLatestLocation(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_FETCH_MANUAL_DEVICE_CANDIDATE)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getManualConnectCommand().setWifiInfoFrom(cordova).fetchCandidate(callbackContext);
                }
            });
        } else if(action.equals(ACTION_REGIST_MANUAL_DEVICE_CANDIDATE)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getManualConnectCommand().registCandidate(callbackContext, new FGLDeviceCandidateRegistCommand.DeviceRegistedListener() {
                        @Override
                        public void deviceRegisted(AylaDevice aylaDevice) {
                            // Manual registration stores its device in the same field as automatic
                            // registration, so the refresh and DSN actions treat both the same
                            // way.
                            mRegistedNewDevice = aylaDevice;
                        }
                    });
                }
            });
        } else if(action.equals(ACTION_EXIT_MANUAL_DEVICCE_REGIST)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getManualConnectCommand().onDestroy(callbackContext);
                }
            });
        } else if(action.equals(ACTION_START_SYNC_DEVICES)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Copies the field to a local first. A concurrent `stopSyncDevices` can then
                    // null the field without the null check and the call seeing different values.
                    // With no sign-in yet, nothing runs and no reply is sent.
                    FGLDeviceCommand deviceCommand = mDeviceCommand;
                    if(deviceCommand != null)
                        deviceCommand.startSync(callbackContext);
                }
            });
        } else if(action.equals(ACTION_STOP_SYNC_DEVICES)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    FGLDeviceCommand deviceCommand = mDeviceCommand;
                    if(deviceCommand != null) {
                        // Stops syncing, then drops the command. Sync, datapoint and unregister
                        // actions do nothing until the next successful sign-in creates a new one.
                        deviceCommand.stopSync();
                        mDeviceCommand = null;
                    }
                }
            });
        } else if(action.equals(ACTION_RESYNC_DEVICES)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    FGLDeviceCommand deviceCommand = mDeviceCommand;
                    if(deviceCommand != null) {
                        deviceCommand.resyncList(callbackContext);
                    }
                }
            });
        } else if(action.equals(ACTION_SAVE_DATAPOINT)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    FGLDeviceCommand deviceCommand = mDeviceCommand;
                    if(deviceCommand != null) {
                        deviceCommand.saveDatapoint(args, callbackContext);
                    }
                }
            });
        } else if(action.equals(ACTION_POLL_DATAPOINT)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    FGLDeviceCommand deviceCommand = mDeviceCommand;
                    if(deviceCommand != null) {
                        deviceCommand.pollDatapoint(args, callbackContext);
                    }
                }
            });
        } else if(action.equals(ACTION_GET_TIME_ZONES)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Time-zone, schedule, error-history, notification and user actions each build
                    // a new command object per call, so they rely on no state held in this plugin.
                    new FGLTimeZoneCommand().timeZones(callbackContext);
                }
            });
        } else if(action.equals(ACTION_GET_TIME_ZONE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLTimeZoneCommand().getBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_UPDATE_TIME_ZONE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLTimeZoneCommand().updateBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_FETCH_FOR_OTA_AUTO_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().fetchForOTAAutoBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_UPDATE_FOR_OTA_AUTO_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().updateForOTAAutoBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_GET_LATEST_ERROR_HISTORY_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLErrorCodeHistoryCommand().getLatestHistory(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_GET_NOTIFICATION_SETTINGS)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLNotificationSettingCommand().getSettings(callbackContext);
                }
            });
        } else if(action.equals(ACTION_UPDATE_NOTIFICATION_SETTINGS)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLNotificationSettingCommand().updateOwnerContact(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_UPDATE_NOTIFICATION_TRIGGER)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLNotificationSettingCommand().updatePropertyTrigger(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_STOP_DEVICES_POLLING)) {
            // Runs on the calling thread; success is sent as soon as `stopPolling` returns.
            AylaNetworkWrapper.getDeviceMangaer().stopPolling();
            callbackContext.success();
        } else if(action.equals(ACTION_START_DEVICES_POLLING)) {
            // Runs on the calling thread; success is sent as soon as `startPolling` returns.
            AylaNetworkWrapper.getDeviceMangaer().startPolling();
            callbackContext.success();
        } else if(action.equals(ACTION_GET_ACTIVE_WEEKLY_SCHDULES_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().fetchActiveWeeklyAllBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_GET_WEEKLY_SCHEDULE_ACTIONS_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().fetchWeeklyActionsBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_UPDATE_SCHEDULE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().updateBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_CREATE_SCHEDULE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().createBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_DELETE_SCHEDULE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().deleteBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_DELETE_SCHEDULES_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().deleteWeeklyAllBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_GET_OLN_SCHEDULE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().fetchForOutdoorLowNoiseBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_UPDATE_OLN_SCHEDULE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLScheduleCommand().updateForOutdoorLowNoiseBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_UNREGIST_DEVICE_BY)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    FGLDeviceCommand deviceCommand = mDeviceCommand;
                    // Unregistering a device goes through the signed-in device command and does
                    // nothing if there is none.
                    if(deviceCommand != null)
                        deviceCommand.unregistBy(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_FETCH_USER_PROFILE)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLUserCommand().fetchUserProfile(callbackContext);
                }
            });
        } else if(action.equals(ACTION_UPDATE_USER_PROFILE)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLUserCommand().updateUserProfile(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_UPDATE_PASSWORD)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLUserCommand().updatePassword(args, callbackContext);
                }
            });
        } else if(action.equals(ACTION_DELETE_ACCOUNT)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    new FGLUserCommand().deleteAccount(callbackContext);
                }
            });
        } else if(action.equals(ACTION_SIGN_IN_FROM_CACHE)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    signInFromCache(callbackContext);
                }
            });
        } else if(action.equals(ACTION_SIGN_IN)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    signIn(args, callbackContext);
                }
            });
        } else if (action.equals(ACTION_SIGN_OUT)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    signOut(callbackContext);
                }
            });
        } else if(action.equals(ACTION_EDIT_AYLA_LOG_MAIL)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    editAylaLogMail(callbackContext);
                }
            });
        } else {
            // Returning false lets Cordova report the action as unknown to the page.
            return false;
        }
        return true;
    }

    /**
     * Reads the device's 12/24-hour setting. It replies with a `getTimeFormat` response whose
     * `data` holds that flag and a pattern: "HH:mm" when the setting is 24-hour, for example
     * 14:05, and "hh:mm A" otherwise.
     */
    private void getTimeFormat(CallbackContext callbackContext) {
        // Boxed result; it is unboxed again for the ternary and `booleanValue()` below.
        Boolean is24HourFormat = DateFormat.is24HourFormat(cordova.getContext());
        String format = is24HourFormat ? "HH:mm" : "hh:mm A";

        JSONObject data = new JSONObject();
        try {
            data.put("is24HourFormat", is24HourFormat.booleanValue());
            data.put("format", format);

            AylaLog.d(TAG, data.toString());

            FGLCallbackResponse response = new FGLCallbackResponse("getTimeFormat");
            response.set("data", data);

            callbackContext.success(response.toJSON());
        } catch(JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Builds an `AylaConnectivity` on the application context each call and returns its current
     * Wi-Fi state under `isWifiEnabled`.
     */
    private void isWifiEnabled(CallbackContext callbackContext) {
        AylaConnectivity mAylaConnectivity = new AylaConnectivity(cordova.getActivity().getApplicationContext());
        FGLCallbackResponse response = new FGLCallbackResponse("isWifiEnabled");

        try {
            response.set("isWifiEnabled", mAylaConnectivity.isWifiEnabled());
            callbackContext.success(response.toJSON());
        } catch(JSONException e) {
            e.printStackTrace();
            // A JSON failure is reported with the `JSON_EXCEPTION` status and an empty message,
            // not through the helper used elsewhere.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ""));
        }
    }

    // SDK Reset
    private void resetSDK(JSONArray args, CallbackContext callbackContext) {
        // Any failure, including a missing argument, is printed and reported to the page as an
        // error.
        try {
            // The string at argument index 0 is handed to `AylaNetworkWrapper.resetSDK` along with
            // the application context.
            String dsnRegex = args.getString(ARGS_SET_SDK_SETTINGS_REGION);
            AylaNetworkWrapper.resetSDK(cordova.getActivity().getApplicationContext(), dsnRegex);

            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Editional Method
     */

    private void connectRouterAccessPointIfGotLatestLocation(JSONArray args, CallbackContext callbackContext) {

        // Both coarse and fine location must be granted. This path only reports a denial. It does
        // not prompt; prompting is done by `checkLocationPermission`.
        if(!hasPermissionsBy(PERMISSION)) {
            FGLCallbackResponse response = new FGLCallbackResponse("connectRouterAccessPoint");
            try {
                response.set(RESPONSE_IS_PERMISSION_GRANT, false);
                response.setErrorMessage("Permission Denied.");

                callbackContext.error(response.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ""));
            }

            return;
        }

        // The latest known location is read from the system location service and passed into the
        // router connection.
        LocationManager manager = (LocationManager)cordova.getActivity().getSystemService(cordova.getContext().LOCATION_SERVICE);
        FGLLocation getLatestLocation = FGLLocation.getLatestLocation(manager);

        FGLDeviceManualConnectCommand command = getManualConnectCommand();
        command.connectRouterAccessPoint(cordova.getContext(), getLatestLocation, args, callbackContext);
    }

    /**
     * With both permissions held, it replies success at once. Otherwise it asks the system.
     * `onRequestPermissionResult` then reports a denial, or calls this method again, which now
     * finds the permissions and replies success. `mPermissionCallbackContext` must be set before
     * the call.
     */
    private void checkLocationPermission() {
        if(hasPermissionsBy(PERMISSION)) {
            try {
                FGLCallbackResponse response = new FGLCallbackResponse("checkLocationPermission");
                response.set(RESPONSE_IS_PERMISSION_GRANT, true);

                mPermissionCallbackContext.success(response.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
                PluginResult pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
                mPermissionCallbackContext.sendPluginResult(pluginResult);
            }
        } else {
            PermissionHelper.requestPermissions(this, METHOD_CODE_CHECK_LOCATION_PERMISSION, PERMISSION);
        }
    }

    /**
     * Creates the command on first use and returns the same instance afterwards, so state from
     * earlier manual-connect steps carries into later ones.
     */
    private FGLDeviceManualConnectCommand getManualConnectCommand() {
        if(mManualConnectCommand != null)
            return mManualConnectCommand;
        else {
            mManualConnectCommand = new FGLDeviceManualConnectCommand(cordova);
            return mManualConnectCommand;
        }
    }

    /**
     * Stops and forgets the refresh for one DSN. An unknown DSN is ignored. Either way the reply
     * is `NO_RESULT`, so the page's callback is not completed.
     */
    private void exitRefreshDeviceBy(JSONArray args, CallbackContext callbackContext) {
        try {
            String dsn = args.getString(ARGS_REFRESH_BY_DSN);

            synchronized (mRefreshCommandPool) {
                // Destroy and remove happen under the same lock as `refreshDeviceBy`, so a new
                // refresh cannot slip in between them.
                if(mRefreshCommandPool.containsKey(dsn)) {
                    mRefreshCommandPool.get(dsn).onDestroy();
                    mRefreshCommandPool.remove(dsn);
                }
            }

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Starts a refresh for the device with the given DSN, at most one per DSN. A repeat call while
     * one is pooled replies `isBusy` true and starts nothing. Otherwise the new command receives
     * this callback and sends the result itself.
     */
    private void refreshDeviceBy(JSONArray args, CallbackContext callbackContext) {
        try {
            String dsn = args.getString(ARGS_REFRESH_BY_DSN);
            String emailTemplateId = args.getString(ARGS_REFRESH_BY_EMAIL_TEMPLATE_ID);
            String emailSubject = args.getString(ARGS_REFRESH_BY_EMAIL_SUBJECT);
            String emailBody = args.getString(ARGS_REFRESH_BY_EMAIL_BODY);

            // Unknown DSNs are rejected before the pool is touched.
            AylaDevice device = AylaNetworkWrapper.deviceWithDSN(dsn);
            // An unknown DSN ends here with an error on the callback.
            if(device == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("refreshDeviceBy");
                response.setErrorMessage("Device not found.");
                callbackContext.error(response.toJSON());
                return;
            }

            synchronized (mRefreshCommandPool) {
                if(mRefreshCommandPool.containsKey(dsn)) {
                    FGLCallbackResponse response = new FGLCallbackResponse("refreshDeviceBy");
                    response.set("isBusy", true);
                    callbackContext.success(response.toJSON());
                } else {
                    FGLDeviceRefreshCommand refreshCommand = new FGLDeviceRefreshCommand(device, emailTemplateId, emailSubject, emailBody, callbackContext);
                    // The command is pooled before `refresh()` starts, inside the lock, so a
                    // second call for the same DSN already sees it and gets the busy reply.
                    mRefreshCommandPool.put(dsn, refreshCommand);

                    refreshCommand.refresh();
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Replies with the DSN of the last registered device, or with an error reply when none has
     * been registered or the state was cleared by `exitDeviceRegist`.
     */
    private void getRegistedNewDeviceDSN(CallbackContext callbackContext) {
        FGLCallbackResponse response = new FGLCallbackResponse("getRegistedNewDeviceDSN");

        try {
            if(mRegistedNewDevice == null) {
                response.set("dsn", "");
                callbackContext.error(response.toJSON());
                return;
            }

            response.set("dsn", mRegistedNewDevice.getDsn());
            callbackContext.success(response.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Device Refresh
     */
    private void refreshDevice(JSONArray args, CallbackContext callbackContext) {
        // Refreshes the device saved by the last registration, with the e-mail details passed in.
        // If no registration has finished, the command receives a null device. The new command
        // replaces the previous `mRefreshCommand` reference, and that earlier command is not
        // destroyed here.
        try {
            String emailTemplateId = args.getString(ARGS_REFRESH_EMAIL_TEMPLATE_ID);
            String emailSubject = args.getString(ARGS_REFRESH_EMAIL_SUBJECT);
            String emailBody = args.getString(ARGS_REFRESH_EMAIL_BODY);

            mRefreshCommand = new FGLDeviceRefreshCommand(mRegistedNewDevice, emailTemplateId, emailSubject, emailBody, callbackContext);
            mRefreshCommand.refresh();
        } catch(JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Clears all three pieces of registration state, destroying the refresh command before
     * dropping it. It replies `NO_RESULT`, leaving the page's callback uncompleted.
     */
    private void exitDeviceRegist(CallbackContext callbackContext) {
        if(mRegistCommand != null) {
            mRegistCommand = null;
        }

        if(mRefreshCommand != null) {
            mRefreshCommand.onDestroy();
            mRefreshCommand = null;
        }

        if(mRegistedNewDevice != null) {
            mRegistedNewDevice = null;
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
    }

    /**
     * Looks a string resource up by name at run time in the app's own package. This lets the value
     * come from the host app's resources rather than from the plugin.
     */
    private String getConfigString(Context context, String key) {
        return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }

    /**
     * Builds an e-mail for sending the SDK log and opens a mail app. For example, app name "Air"
     * with version "2.1" and code 15 gives subject "Air : 2.1 Log File", and the body line "App
     * Version: 2.1 (15)". A missing mail app or a null intent is only logged, and the page still
     * gets success.
     */
    private void editAylaLogMail(CallbackContext callbackContext) {
        // The recipient comes from a string resource named fgl_ayla_log_send_to. If that resource
        // is absent, the lookup yields id 0 and getString throws. The outer catch then sends an
        // error.
        try {
            Context context = cordova.getContext();

            String emailRecipient = getConfigString(context, "fgl_ayla_log_send_to");
            String appName = getAppName(context);
            String appVersion = getAppVersionName(context);
            String appVersionCode = getAppVersionCode(context);

            // Unlike the subject, `appInfo` is formatted with the default-locale overload; both
            // only join strings.
            String emailSubject = String.format(Locale.getDefault(), "%s : %s Log File", appName, appVersion);
            String appInfo = String.format("%s (%s)", appVersion, appVersionCode);

            StringBuilder emailTextBody = new StringBuilder();
            emailTextBody.append("\nAndroid API Version: " + Build.VERSION.SDK_INT);
            emailTextBody.append("\nOS Version: " + SystemInfoUtils.getOSVersion());
            emailTextBody.append("\nApp Version: " + appInfo);

            String[] to = {emailRecipient};
            Intent emailIntent = AylaLog.getEmailIntent(context, to, emailSubject, emailTextBody.toString());

            if(emailIntent != null) {
                try {
                    cordova.getActivity().startActivity(emailIntent);
                }catch(ActivityNotFoundException e) {
                    AylaLog.e(TAG, "No e-mail client found for sending logs");
                }
            } else {
                AylaLog.e(TAG, "emailIntent is null, email account may not be set up");
            }

            callbackContext.success();

        } catch (Exception e) {
            e.printStackTrace();
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Returns the installed version name, or "--" if the app's own package cannot be found.
     */
    private String getAppVersionName(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "--";
        }
    }

    /**
     * Returns the app label from the package manager, falling back to "FGLair" if the package
     * cannot be found. The label is cast to `String`, so a styled label would fail the cast.
     */
    private String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appName = "FGLair";
        }
        return appName;
    }

    /**
     * `PackageInfoCompat` gives the long version code on every API level. The result is returned
     * as text, or "--" if the package lookup fails.
     */
    private String getAppVersionCode(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(PackageInfoCompat.getLongVersionCode(pInfo));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "--";
        }
    }

    /**
     * Session Common Method
     */
    private void signInFromCache(CallbackContext callbackContext) {

        // Tries to sign in with an authorization cached by an earlier sign-in. With none stored,
        // it replies an error with `isSignedIn` false and never contacts the server.
        final FGLCallbackResponse response = new FGLCallbackResponse("signInFromCache");

        // Fetches the wrapper's session manager before the cache lookup; the returned value is not
        // kept.
        AylaNetworkWrapper.getSessionManager();
        // Look for a cached authorization
        CachedAuthProvider authProvider = CachedAuthProvider.getCachedProvider(cordova.getContext());

        if (authProvider == null) {
            LOG.e(TAG, "cached provider is not found.");
            try {
                response.set(RESPONSE_SIGNED_IN_SUCCESS, false);
                response.setErrorMessage("cached provider is not found.");
                callbackContext.error(response.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
                LOG.e(TAG, e.getMessage());
                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
            }
            return;
        }

        // Cached authorization found!
        AylaNetworks.sharedInstance().getLoginManager().signIn(
                authProvider,
                SESSION_NAME,
                new Response.Listener<AylaAuthorization>() {
                    @Override
                    public void onResponse(AylaAuthorization authorization) {
                        LOG.d(TAG, "success from cache.");
                        // The store is reset and the authorization cached again before
                        // `signInComplete` installs the session listener and the device command.
                        FGLStore.getInstance().reset();
                        // Cache the authorization once again
                        CachedAuthProvider.cacheAuthorization(cordova.getContext(), authorization);
                        signInComplete(response, callbackContext);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        // Cloud or auth failures arrive here; the reply carries the SDK's message
                        // with `isSignedIn` false.
                        LOG.e(TAG, error.getMessage());
                        try {
                            response.set(RESPONSE_SIGNED_IN_SUCCESS, false);
                            response.setErrorMessage(error.getMessage());
                            callbackContext.error(response.toJSON());
                        } catch(JSONException e) {
                            e.printStackTrace();
                            LOG.e(TAG, e.getMessage());
                            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                        }
                    }
                });
    }

    /**
     * Finishes a cached sign-in. With a session manager present, it registers this plugin as
     * listener, creates the device command, marks the plugin signed in and replies success.
     * Without one, it pauses the SDK and replies an error.
     */
    private void signInComplete(FGLCallbackResponse response, CallbackContext callbackContext) {
        // There is a valid SessionManager, sign-in succeeded.
        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();

        if (sessionManager != null) {
            // Watch for session expiration on this SessionManager
            sessionManager.addListener(this);

            mDeviceCommand = new FGLDeviceCommand();

            mIsSignedIn = true;

            try {
                response.set(RESPONSE_SIGNED_IN_SUCCESS, true);
                callbackContext.success(response.toJSON());
            } catch(JSONException e) {
                e.printStackTrace();
                LOG.e(TAG, e.getMessage());
                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
            }
        } else {
            // Authentication failed
            AylaNetworks.sharedInstance().onPause();

            try {
                response.set(RESPONSE_SIGNED_IN_SUCCESS, false);
                response.setErrorMessage("Cannot complete sign in.");
                callbackContext.error(response.toJSON());
            } catch(JSONException e) {
                e.printStackTrace();
                LOG.e(TAG, e.getMessage());
                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
            }
        }
    }

    /**
     * Sign In
     */
    private void signIn(final JSONArray args, final CallbackContext callbackContext) {

        // Signs in with e-mail and password. On success it resets the store, caches the
        // authorization, registers for session events and creates the device command before
        // replying `isSignedIn` true. A missing argument is caught below and reported as a JSON
        // error.
        final FGLCallbackResponse response = new FGLCallbackResponse("signIn");

        try {
            String email = args.getString(ARGS_SIGN_IN_EMAIL);
            String pass = args.getString(ARGS_SIGN_IN_PASSWORD);

            // Sign in with a username/password.
            UsernameAuthProvider usernameAuthProvider =
                    new UsernameAuthProvider(email, pass);

            AylaNetworks.sharedInstance().getLoginManager().signIn(
                    usernameAuthProvider,
                    SESSION_NAME,
                    new Response.Listener<AylaAuthorization>() {
                        @Override
                        public void onResponse(AylaAuthorization response2) {
                            LOG.d(TAG, response2.toString());
                            FGLStore.getInstance().reset();

                            // Store auth info in cache
                            CachedAuthProvider.cacheAuthorization(cordova.getContext(), response2);

                            // Now that we have signed in, grab the SessionManager. The sessionManager
                            // represents the user's session and has info about the user's account
                            AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();

                            // Watch for session expiration from this point forward
                            sessionManager.addListener(FGLAylaSDKPlugin.this);

                            mDeviceCommand = new FGLDeviceCommand();

                            mIsSignedIn = true;

                            // Owner contact details are fetched only for a session that was not
                            // restored from cache. The listeners given here do nothing, so the
                            // reply below does not wait for the fetch.
                            if(!sessionManager.isCachedSession()) {
                                FGLStore.getInstance().fetchOwnerContact(new FGLStore.OwnerContactSuccessListener() {
                                    @Override
                                    public void onResponse(AylaContact contact) {

                                    }
                                }, new FGLStore.StoreErrorListener() {
                                    @Override
                                    public void onErrorResponse(Exception error) {

                                    }
                                });
                            }

                            try {
                                response.set(RESPONSE_SIGNED_IN_SUCCESS, true);
                                callbackContext.success(response.toJSON());
                            } catch(JSONException e) {
                                e.printStackTrace();
                                LOG.e(TAG, e.getMessage());
                                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            LOG.e(TAG, error.getErrorType().toString());
                            LOG.e(TAG, error.getMessage());
                            LOG.e(TAG, error.getStackTrace().toString());

                            try {
                                response.set(RESPONSE_SIGNED_IN_SUCCESS, false);
                                String errorMsg = error.getMessage();
                                // For auth errors, the detailed message replaces the generic one,
                                // so the page can show the server's reason.
                                if(error instanceof AuthError) {
                                    errorMsg = ((AuthError)error).getDetailMessage();
                                }

                                response.setErrorMessage(errorMsg);
                                callbackContext.error(response.toJSON());
                            } catch(JSONException e) {
                                e.printStackTrace();
                                LOG.e(TAG, e.getMessage());
                                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                            }
                        }
                    }
            );
        } catch(JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    /**
     * Sign Out
     */
    private void signOut(final CallbackContext callbackContext) {

        // Shuts down the current session. All three outcomes, including a failed shutdown request,
        // go back through `success` with the flag combination telling them apart. Only a JSON
        // failure takes the error path.
        final FGLCallbackResponse response = new FGLCallbackResponse("signOut");

        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        if (sessionManager == null) {
            try {
                response.set(RESPONSE_SIGN_OUT_ALREADY, true);
                response.set(RESPONSE_SIGN_OUT_RUN, false);
                response.set(RESPONSE_SIGN_OUT_SUCCESS, false);
                callbackContext.success(response.toJSON());
            } catch(JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());
                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
            }
        } else {

            // Cached authorization and `mIsSignedIn` are not touched here; `sessionClosed` with no
            // error is where they are cleared.
            sessionManager.shutDown(
                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                        @Override
                        public void onResponse(AylaAPIRequest.EmptyResponse response1) {
                            try {
                                response.set(RESPONSE_SIGN_OUT_ALREADY, false);
                                response.set(RESPONSE_SIGN_OUT_RUN, true);
                                response.set(RESPONSE_SIGN_OUT_SUCCESS, true);
                                callbackContext.success(response.toJSON());
                            } catch(JSONException e) {
                                e.printStackTrace();
                                AylaLog.e(TAG, e.getMessage());
                                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            AylaLog.e(TAG, "Error sending sign-out request " + error.getMessage());
                            try {
                                response.set(RESPONSE_SIGN_OUT_ALREADY, false);
                                response.set(RESPONSE_SIGN_OUT_RUN, true);
                                response.set(RESPONSE_SIGN_OUT_SUCCESS, false);
                                callbackContext.success(response.toJSON());
                            } catch(JSONException e) {
                                e.printStackTrace();
                                AylaLog.e(TAG, e.getMessage());
                                FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Session Listener
     */
    private void addSessionListenerCallback(CallbackContext callbackContext) {
        // Stores the callback and sends `NO_RESULT` with keep-callback set, so the page callback
        // stays open for later session events.
        LOG.d(TAG, "addSessionListenerCallback ----->");

        mSessionListenerCallbackContext = callbackContext;
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        mSessionListenerCallbackContext.sendPluginResult(pluginResult);
    }

    @Override
    public void sessionClosed(final String sessionManagerName, AylaError aylaError) {
        LOG.d(TAG, "Session: " + sessionManagerName + " closed: " + aylaError);

        JSONObject data = new JSONObject();
        JSONObject res = new JSONObject();
        try {
            data.put("from", "sessionClosed");

            if (aylaError == null) {
                CachedAuthProvider.clearCachedAuthorization(cordova.getContext());
                mIsSignedIn = false;

                res.put("isSignedOut", true);
                data.put("data", res);

                // `success` sends a result without keep-callback, so this event closes the page
                // callback. The page has to call `addSessionListenerCallback` again to hear later
                // events.
                if (mSessionListenerCallbackContext != null)
                    mSessionListenerCallbackContext.success(data);
            } else {
                res.put("isSignedOut", false);
                data.put("data", res);

                if (mSessionListenerCallbackContext != null)
                    mSessionListenerCallbackContext.success(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mSessionListenerCallbackContext != null)
                mSessionListenerCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    /**
     * Called by the session manager when the authorization is refreshed; it only logs the session
     * name.
     */
    public void authorizationRefreshed(final String sessionName, final AylaAuthorization authorization) {
        LOG.d(TAG, "Authorization refereshed for session " + sessionName);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                AylaLog.e("CordovaFGLAylaSDKPlugin", "Permission Denied.");
                FGLCallbackResponse response = new FGLCallbackResponse("onRequestPermissionResult");

                try {
                    response.set(RESPONSE_IS_PERMISSION_GRANT, false);
                    response.setErrorMessage("Permission Denied.");

                    mPermissionCallbackContext.error(response.toJSON());

                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
                    mPermissionCallbackContext.sendPluginResult(pluginResult);
                }

                return;
            }
        }

        // Only the location-permission request code is handled; other codes get no reply.
        switch (requestCode) {
            case METHOD_CODE_CHECK_LOCATION_PERMISSION: {
                AylaLog.d("CordovaFGLAylaSDKPlugin", "retry checkLocationPermission.");
                checkLocationPermission();
                break;
            }
        }
    }

    /**
     * True only when every listed permission is held; it stops at the first missing one. An empty
     * array gives true.
     */
    private boolean hasPermissionsBy(String[] permissions) {
        boolean result = true;
        for (String perm : permissions) {
            if (!PermissionHelper.hasPermission(this, perm)) {
                result = false;
                break;
            }
        }
        return result;
    }
}
