/*
 * Connects the Ayla device manager and its devices to a Cordova JavaScript caller. The object
 * registers as listener on the manager and on each device. It sends init results, list changes,
 * device changes and errors through the callback context stored by startSync, keeping that
 * callback open. The one-shot commands (resync, poll, save, unregister) answer on their own
 * callback context instead. FGLUpdatingPropertySet records the (dsn, property) pairs that have a
 * save or poll in flight, and responseTo reads it to decide each change's isUpdated flag. The init
 * state is recorded even before startSync, so a later startSync can report an init that already
 * finished.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerState;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.FieldChange;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * デバイスリスト同期・デバイス操作に関するコマンド
 */
public class FGLDeviceCommand implements AylaDeviceManager.DeviceManagerListener, AylaDevice.DeviceChangeListener {
    private static final String TAG = "FGLDeviceCommand";

    /**
     * Keys written into FGLCallbackResponse payloads. The JavaScript side reads results by these
     * names, so renaming one changes the plugin's reply format.
     */
    private static final String RESPONSE_IS_SYNC_STARTED = "isSyncStarted";
    private static final String RESPONSE_IS_SYNC_STOPPED = "isSyncStopped";
    private static final String RESPONSE_RESYNC_LIST_SUCCESS = "resyncIsSuccess";
    private static final String RESPONSE_POLL_DATAPOINT_SUCCESS = "pollIsSuccess";
    private static final String RESPONSE_SAVE_DATAPOINT_SUCCESS = "saveIsSuccess";
    private static final String RESPONSE_SYNC_DEVICES_DEVICES = "devices";
    private static final String RESPONSE_SYNC_DEVICES_ERRORS = "errors";
    private static final String RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS = "isInitializeCompleted";
    private static final String RESPONSE_DEVICE_MANAGER_INIT_STATE = "deviceManagerInitState";
    private static final String RESPONSE_UNREGISTER_SUCCESS = "isUnregistered";

    /**
     * Positions in the saveDatapoint args array. The force-cloud flag at index 5 is optional and
     * is read only when the array has at least six elements.
     */
    private static final Integer ARGS_SAVE_DATAPOINT_DSN = 0;
    private static final Integer ARGS_SAVE_DATAPOINT_PROP_NAME = 1;
    private static final Integer ARGS_SAVE_DATAPOINT_VALUE = 2;
    private static final Integer ARGS_SAVE_DATAPOINT_IS_DISABLE_POLLING = 3;
    private static final Integer ARGS_SAVE_DATAPOINT_VALUE_TO_NOT_STOP_POLLING = 4;
    private static final Integer ARGS_SAVE_DATAPOINT_VALUE_TO_IS_FORCE_CLOUD = 5;

    /**
     * Positions in the pollDatapoint args array; each of the three is required, because a missing
     * one makes getString throw JSONException.
     */
    private static final Integer ARGS_POLL_DATAPOINT_DSN = 0;
    private static final Integer ARGS_POLL_DATAPOINT_PROP_NAME = 1;
    private static final Integer ARGS_POLL_DATAPOINT_VALUE_TO_NOT_STOP_POLLING = 2;

    /**
     * Position of the device dsn in the unregistBy args array.
     */
    private static final Integer ARGS_DEVICE_DSN = 0;
    
    /**
     * Set by startSync and used by every listener callback and by stopSync. While it is null, the
     * listener methods return without sending anything, so events that arrive before the first
     * startSync are lost, except for the init state, which is stored separately.
     */
    private CallbackContext mContextCallback;
    /**
     * Holds the pairs with a save or poll in flight. It is filled by pollDatapoint and
     * saveDatapoint and emptied by the service reset listeners, by save errors and by responseTo.
     */
    private FGLUpdatingPropertySet mPropertySet;
    /**
     * Holds one of the DEVICE_MANAGER_INIT_STATE_* codes declared at the end of the class. It
     * starts at NONE and is overwritten by deviceManagerInitComplete or deviceManagerInitFailure.
     */
    private Integer mDeviceManagerInitState;
    
    /**
     * Registers as manager listener at construction so that an init that completes before
     * startSync still updates mDeviceManagerInitState. If there is no session manager or device
     * manager yet, no listener is added here; startSync adds it later.
     */
    public FGLDeviceCommand() {
        AylaLog.d(TAG, "FGLDeviceCommand initialized.");
        this.mPropertySet = new FGLUpdatingPropertySet();
        // The init-state constants sit at the end of the class, but static fields are initialized
        // when the class loads, before any constructor runs, so they are already set here.
        this.mDeviceManagerInitState = DEVICE_MANAGER_INIT_STATE_NONE;
        
        final AylaDeviceManager deviceManager = this.getDeviceManager();
        if (deviceManager == null) {
            return;
        }
        
        deviceManager.addListener(this);
    }
    
    /** 
     * デバイスリスト同期をスタートする。
     * 
     * @param callbackContext
     */
    public void startSync(CallbackContext callbackContext) {
        // Stored before the manager check, so later events and stopSync use this context. When the
        // manager is missing, though, this call returns with no reply sent.
        this.mContextCallback = callbackContext;
        
        final AylaDeviceManager deviceManager = this.getDeviceManager();
        if (deviceManager == null) {
            return;
        }
        
        // Re-registers this object as the manager listener. Removing it first means repeated
        // startSync calls, or the constructor's earlier registration, don't rely on whether it is
        // already registered.
        deviceManager.removeListener(this);
        deviceManager.addListener(this);
        
        // Uses the startSyncDevice event name while init has not finished (state NONE). When init
        // already completed or failed, the name becomes syncDevices, so the caller gets the init
        // result at once instead of waiting for a listener event that has already fired.
        FGLCallbackResponse response = new FGLCallbackResponse("startSyncDevice");
        try {
            AylaLog.d(TAG, "DeviceManagerInitState: " + this.mDeviceManagerInitState);
            JSONArray jsonDevices = new JSONArray();
            JSONObject jsonErrors = new JSONObject();

            // Init finished, with or without device errors. getRespondifyDevicesFor builds the
            // device list and also restarts each device's LAN session and device listener.
            if (this.mDeviceManagerInitState.equals(DEVICE_MANAGER_INIT_STATE_COMPLETE) || this.mDeviceManagerInitState.equals(DEVICE_MANAGER_INIT_STATE_COMPLETE_WITH_ERROR)) {
                AylaLog.d(TAG, "DeviceMangaer is already initialized.");
                response = new FGLCallbackResponse("syncDevices");
                response.set(RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS, true);
                jsonDevices = this.getRespondifyDevicesFor(deviceManager);

                if (this.mDeviceManagerInitState.equals(DEVICE_MANAGER_INIT_STATE_COMPLETE_WITH_ERROR)) {
                    // The per-device errors from deviceManagerInitComplete are not kept, so only a
                    // placeholder entry under "any" tells the caller that some error occurred.
                    jsonErrors.put("any", "has Any error.");
                }
            } else if (this.mDeviceManagerInitState.equals(DEVICE_MANAGER_INIT_STATE_FAILURE)) {
                AylaLog.d(TAG, "DeviceManager init is fail.");
                response = new FGLCallbackResponse("syncDevices");
                response.set(RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS, false);
            }
            
            response.set(RESPONSE_IS_SYNC_STARTED, true);
            // Sends the raw code. For example, 1101 means init completed with device errors, and
            // 1000 means init has not finished.
            response.set(RESPONSE_DEVICE_MANAGER_INIT_STATE, this.mDeviceManagerInitState.intValue());
            response.set(RESPONSE_SYNC_DEVICES_DEVICES, jsonDevices);
            response.set(RESPONSE_SYNC_DEVICES_ERRORS, jsonErrors);
            
            PluginResult result = new PluginResult(Status.OK, response.toJSON());
            // The callback is kept open so that later listener events can reuse this same context.
            result.setKeepCallback(true);
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            // keepCallback is true, so the sync channel stays usable even after this reply failed
            // to serialize.
            this.sendJsonExceptionResult(this.mContextCallback, true);
        }
    }

    /**
     * デバイスリスト同期をストップする。
     * リスナーを解除するため、以降各イベントは返ってこなくなる。
     */
    public void stopSync() {
        final FGLCallbackResponse response;
        // Goes to the wrapper directly, skipping the session-manager check in getDeviceManager, so
        // listeners are detached whenever a device manager exists.
        final AylaDeviceManager deviceManager = AylaNetworkWrapper.getDeviceMangaer();
        if (deviceManager != null) {
            deviceManager.removeListener(this);
            final List<AylaDevice> devices = deviceManager.getDevices();
            // Device listeners are added per device, by getRespondifyDevicesFor, by
            // deviceListChanged and after a failed unregister, so each one has to be removed here
            // too.
            for (AylaDevice device : devices) {
                device.removeListener(this);
            }
        }

        try {
            response = new FGLCallbackResponse("stopSyncDevice");
            response.set(RESPONSE_IS_SYNC_STOPPED, true);

            final PluginResult result = new PluginResult(Status.OK, response.toJSON());
            // keepCallback false closes the channel opened by startSync; events are sent again
            // only after another startSync.
            result.setKeepCallback(false);
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            this.sendJsonExceptionResult(this.mContextCallback, false);
        }
    }
    
    /**
     * デバイスリストを再同期する。
     * 
     * @param callbackContext
     */
    public void resyncList(CallbackContext callbackContext) {
        // One-shot reply on the given context: error with resyncIsSuccess false when there is no
        // manager, otherwise success right after fetchDevices returns.
        FGLCallbackResponse response = new FGLCallbackResponse("resyncDevices");
        try {
            final AylaDeviceManager deviceManager = this.getDeviceManager();
            if (deviceManager == null) {
                response.set(RESPONSE_RESYNC_LIST_SUCCESS, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
                return;
            }
            
            // Any additions or removals that follow from the fetch reach JavaScript through
            // deviceListChanged on the sync callback, not through this reply.
            deviceManager.fetchDevices();
            response.set(RESPONSE_RESYNC_LIST_SUCCESS, true);
            callbackContext.success(response.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            // Uses the shared helper here, while the other commands use sendJsonExceptionResult.
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }
    
    /**
     * データポイントをポーリングする。
     * 
     * @param args
     * @param callbackContext
     */
    public void pollDatapoint(JSONArray args, CallbackContext callbackContext) {
        // Each failure path (no manager, unknown dsn, unknown property) answers with error and
        // pollIsSuccess false, before anything is added to mPropertySet.
        try {
            final AylaDeviceManager deviceManager = this.getDeviceManager();
            if (deviceManager == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("pollDatapoint");
                response.set(RESPONSE_POLL_DATAPOINT_SUCCESS, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
                return;
            }
            
            AylaLog.d(TAG, args.toString());
            final String dsn = args.getString(ARGS_POLL_DATAPOINT_DSN);
            final String propertyName = args.getString(ARGS_POLL_DATAPOINT_PROP_NAME);
            // A missing third element throws JSONException, and the outer catch answers with a
            // JSON_EXCEPTION result.
            final String valueToNotStopPolling = args.getString(ARGS_POLL_DATAPOINT_VALUE_TO_NOT_STOP_POLLING);
            AylaLog.d(TAG, "valueToNotStopPolling: " + valueToNotStopPolling);
            final AylaDevice device = deviceManager.deviceWithDSN(dsn);
            if (device == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("pollDatapoint");
                response.set(RESPONSE_POLL_DATAPOINT_SUCCESS, false);
                response.setErrorMessage("device is not found -- dsn: " + dsn);
                callbackContext.error(response.toJSON());
                return;
            }
            
            final AylaProperty property = device.getProperty(propertyName);
            if (property == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("pollDatapoint");
                response.set(RESPONSE_POLL_DATAPOINT_SUCCESS, false);
                response.setErrorMessage("property is not found -- property name: " + propertyName);
                callbackContext.error(response.toJSON());
                return;
            }
    
            // Marks the pair as in flight before the poll starts. Until a removal happens,
            // responseTo reports isUpdated false for non-echo or datapoint-less property changes
            // on this device.
            this.mPropertySet.addBy(dsn, propertyName);
            FGLAylaDatapointService.DatapointOptions options = new FGLAylaDatapointService.DatapointOptions();
            // The poll command always polls; only saveDatapoint lets the caller turn polling off.
            options.isDisablePolling = false;
            options.valueToNotStopPolling = valueToNotStopPolling;
            
            // Here the success and error listeners only log. The caller sees the outcome through
            // deviceChanged events on the sync callback.
            final FGLAylaDatapointService service = new FGLAylaDatapointService(
                    property,
                    options,
                    new FGLAylaDatapointService.SuccessListener() {
                        @Override
                        public void onResponse(AylaDatapoint datapoint) {
                            AylaLog.d(TAG, "[SUCCESS] FINISH poll datapoint.");
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            AylaLog.e(TAG, "[ERROR] CANNOT poll datapoint.");
                            AylaLog.e(TAG, error.getMessage());
                        }
                    },
                    new FGLAylaDatapointService.ResetPropertySetListener() {
                        @Override
                        public void onResponse() {
                            AylaLog.d(TAG, "RESET property set.");
                            // The reset callback removes only this pair, so other pending
                            // properties of the same device stay tracked.
                            FGLDeviceCommand.this.mPropertySet.removeBy(dsn, propertyName);
                        }
                    });
            
            service.pollBy();

            // Replies with NO_RESULT right after the poll starts; the poll's outcome is never
            // delivered on this context.
            PluginResult result = new PluginResult(Status.NO_RESULT);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            this.sendJsonExceptionResult(callbackContext, false);
        }
    }
    
    /**
     * データポイント送信
     * 
     * @param args
     * @param callbackContext
     */
    public void saveDatapoint(JSONArray args, CallbackContext callbackContext) {
        try {
            final AylaDeviceManager deviceManager = this.getDeviceManager();
            if (deviceManager == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("saveDatapoint");
                response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
                return;
            }
            
            AylaLog.d(TAG, args.toString());
            final String dsn = args.getString(ARGS_SAVE_DATAPOINT_DSN);
            final String propertyName = args.getString(ARGS_SAVE_DATAPOINT_PROP_NAME);
            final String value = args.getString(ARGS_SAVE_DATAPOINT_VALUE);
            // org.json's getBoolean accepts a boolean or the strings "true" and "false" (any
            // case); any other value throws JSONException.
            final Boolean isDisablePolling = args.getBoolean(ARGS_SAVE_DATAPOINT_IS_DISABLE_POLLING);
            final String valueToNotStopPolling = args.getString(ARGS_SAVE_DATAPOINT_VALUE_TO_NOT_STOP_POLLING);
            AylaLog.d(TAG, "isDisablePolling: " + isDisablePolling);
            AylaLog.d(TAG, "valueToNotStopPolling: " + valueToNotStopPolling);
            
            final AylaDevice device = deviceManager.deviceWithDSN(dsn);
            if (device == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("saveDatapoint");
                response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, false);
                response.setErrorMessage("device is not found -- dsn: " + dsn);
                callbackContext.error(response.toJSON());
                return;
            }
    
            final AylaProperty property = device.getProperty(propertyName);
            if (property == null) {
                FGLCallbackResponse response = new FGLCallbackResponse("saveDatapoint");
                response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, false);
                response.setErrorMessage("property is not found -- property name: " + propertyName);
                callbackContext.error(response.toJSON());
                return;
            }
    
            // With polling disabled, the pair is never tracked, so this save does not hold back
            // isUpdated for the device in responseTo.
            if (! isDisablePolling) {
                this.mPropertySet.addBy(dsn, propertyName);
            }
            
            FGLAylaDatapointService.DatapointOptions options = new FGLAylaDatapointService.DatapointOptions();
            options.isDisablePolling = isDisablePolling;
            options.valueToNotStopPolling = valueToNotStopPolling;
            // For example, args of length 6 read index 5 as the force-cloud flag, while length 5
            // leaves isForceCloud at the DatapointOptions default.
            if (args.length() > ARGS_SAVE_DATAPOINT_VALUE_TO_IS_FORCE_CLOUD) {
                options.isForceCloud = args.getBoolean(ARGS_SAVE_DATAPOINT_VALUE_TO_IS_FORCE_CLOUD);
                AylaLog.d(TAG, "isForceCloud option set. " + options.isForceCloud);
            }
            
            // Unlike pollDatapoint, the success and error listeners here answer on this call's
            // context, and no reply is sent before saveWith completes.
            final FGLAylaDatapointService service = new FGLAylaDatapointService(
                    property,
                    options,
                    new FGLAylaDatapointService.SuccessListener() {
                        @Override
                        public void onResponse(AylaDatapoint datapoint) {
                            AylaLog.d(TAG, "[SUCCESS] CREATED datapoint.");
                            try {
                                FGLCallbackResponse response = new FGLCallbackResponse(
                                        "saveDatapoint");
                                response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, true);
                                // Returns the stored value together with the echo flag, shaped by
                                // jsonifyDatapointFor.
                                response.set("datapoint", FGLDeviceCommand.this.jsonifyDatapointFor(datapoint));
                                callbackContext.success(response.toJSON());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FGLDeviceCommand.this.sendJsonExceptionResult(callbackContext, false);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            AylaLog.e(TAG, "[ERROR] CANNOT create datapoint.");
                            AylaLog.e(TAG, error.getMessage());
                            // A failed save clears its pair, so the device is not left marked as
                            // updating and later changes can report isUpdated true.
                            FGLDeviceCommand.this.mPropertySet.removeBy(dsn, propertyName);
                            AylaErrorWrapper wrapper = new AylaErrorWrapper(error);
                            try {
                                FGLCallbackResponse response = new FGLCallbackResponse(
                                        "saveDatapoint");
                                response.set(RESPONSE_SAVE_DATAPOINT_SUCCESS, false);
                                response.set("error", wrapper.toResponse());
                                callbackContext.error(response.toJSON());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FGLDeviceCommand.this.sendJsonExceptionResult(callbackContext, false);
                            }
                        }
                    }, new FGLAylaDatapointService.ResetPropertySetListener() {
                        @Override
                        public void onResponse() {
                            AylaLog.d(TAG, "RESET property set.");
                            FGLDeviceCommand.this.mPropertySet.removeBy(dsn, propertyName);
                        }
                    });
            
            // Starts the save asynchronously through the service; the reply comes from one of the
            // listeners above.
            service.saveWith(value);
        } catch (JSONException e) {
            e.printStackTrace();
            this.sendJsonExceptionResult(callbackContext, false);
        }
    }

    /**
     * 対象デバイスをユーザーから登録解除する
     * 
     */
    public void unregistBy(JSONArray args, CallbackContext callbackContext) {
        try {
            FGLCallbackResponse response = new FGLCallbackResponse("unregistDeviceBy");
            // The dsn is read before the manager check, so a missing dsn ends in a JSON_EXCEPTION
            // result rather than an error reply.
            final String dsn = args.getString(ARGS_DEVICE_DSN);
            final AylaDeviceManager deviceManager = this.getDeviceManager();
            if (deviceManager == null) {
                response.set(RESPONSE_UNREGISTER_SUCCESS, false);
                response.setErrorMessage("deviceManager is null.");
                callbackContext.error(response.toJSON());
                return;
            }
            final AylaDevice device = deviceManager.deviceWithDSN(dsn);
            // An unknown dsn is answered as a successful unregister, with isUnregistered true.
            if (device == null) {
                AylaLog.i(TAG, "[#unregistBy] FINISH: Target device is not found.");
                try {
                    response.set(RESPONSE_UNREGISTER_SUCCESS, true);
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    this.sendJsonExceptionResult(callbackContext, false);
                }
                return;
            }
            
            AylaLog.i(TAG, "[#unregistBy] Target device remove listener.");
            // The device listener is detached before the request, so no deviceChanged events are
            // sent for this device while it unregisters. The error listener adds it back.
            device.removeListener(this);
            // Both listeners write into the same response object created above, and each sends
            // exactly one reply on callbackContext.
            device.unregister(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                    AylaLog.i(TAG, "[#unregistBy] SUCCESS. Target device stop polling and stop LAN session.");
                    // Once the unregister succeeds, local polling and the LAN session for the
                    // device are stopped as well.
                    device.stopPolling();
                    device.stopLanSession();
                    try {
                        response.set(RESPONSE_UNREGISTER_SUCCESS, true);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLDeviceCommand.this.sendJsonExceptionResult(callbackContext, false);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    AylaLog.e(TAG, "[#unregistBy] Fail. Target device add listener again.");
                    device.addListener(FGLDeviceCommand.this);

                    try {
                        response.set(RESPONSE_UNREGISTER_SUCCESS, false);
                        callbackContext.error(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLDeviceCommand.this.sendJsonExceptionResult(callbackContext, false);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            this.sendJsonExceptionResult(callbackContext, false);
        }
    }

    /**
     * 同期用のコールバックコンテキストが存在するかチェックする。
     * 
     * @return true: 対象のコンテキストを持っていること、false: 対象のコンテキストを持っていないこと
     */
    private boolean isExistsCallbackContext() {
        // Guards every listener callback, because events can arrive before startSync has stored a
        // context.
        if (this.mContextCallback == null) {
            AylaLog.d(TAG, "callbackContext is null.");
            return false;
        }
        
        return true;
    }
    
    /**
     * AylaDeviceManager インスタンスを取得する。
     * 
     * @return セッションマネージャまたはデバイスマネージャが存在しない場合は null
     */
    private AylaDeviceManager getDeviceManager() {
        // Requires a session manager before it returns the device manager, so every caller treats
        // a missing session the same as a missing manager.
        if (AylaNetworkWrapper.getSessionManager() == null) {
            AylaLog.d(TAG, "session manager is null.");
            return null;
        }
        
        final AylaDeviceManager deviceManager = AylaNetworkWrapper.getDeviceMangaer();
        if (deviceManager == null) {
            AylaLog.d(TAG, "device manager is null.");
            return null;
        }
        
        return deviceManager;
    }
    
    /**
     * Datapoint を jsonify する。
     * 
     * {
     *   value: 値,
     *   echo: Boolean
     * }
     * 
     * @param datapoint
     * @return
     * @throws JSONException 
     */
    private JSONObject jsonifyDatapointFor(AylaDatapoint datapoint) throws JSONException {
        // Reduces a datapoint to its value and echo flag for the saveDatapoint success reply.
        JSONObject json = new JSONObject();
        json.put("value", datapoint.getValue());
        json.put("echo", datapoint.isEcho());
        
        return json;
    }

    /**
     * JSONException 例外時のコールバックを実行する
     * 
     * @param callbackContext
     * @param keepCallback
     */
    private void sendJsonExceptionResult(CallbackContext callbackContext, boolean keepCallback) {
        // Sends an empty JSON_EXCEPTION result. keepCallback decides whether the context can still
        // carry more results: true for the sync channel, false for one-shot commands.
        PluginResult result = new PluginResult(Status.JSON_EXCEPTION, "");
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }
    
    /**
     * 各デバイスの LAN セッションとリスナーを張り直し、デバイスリストを返す
     * 
     * @param deviceManager
     * @return
     * @throws JSONException 
     */
    private JSONArray getRespondifyDevicesFor(AylaDeviceManager deviceManager) throws JSONException {
        // Called on every startSync after init, and on init completion. It rewires each device as
        // a side effect, so calling it twice does not leave stale LAN sessions.
        JSONArray devices = new JSONArray();
        if (deviceManager == null) {
            AylaLog.d(TAG, "return empty device list -- AylaDeviceManager is null.");
            return devices;
        }
        
        final List<AylaDevice> deviceList = deviceManager.getDevices();
        for (AylaDevice device : deviceList) {
            // The listener is removed before it is added, and the LAN session is stopped before it
            // is restarted on the manager's LAN server, so repeated calls re-establish one session
            // and one registration instead of stacking them.
            device.removeListener(this);
            device.stopLanSession();
            device.startLanSession(deviceManager.getLanServer());
            device.addListener(this);
        }
        // Serializes the manager's current device list with DeviceWrapper, one object per device
        // in list order.
        return DeviceWrapper.jsonifyForList(deviceManager.getDevices());
    }
    
    /**
     * @see com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerListener#deviceManagerInitComplete(java.util.Map)
     * 
     * デバイスマネージャの初期化が完了した際にコールされる。
     * @param deviceNodeMap エラーがある場合は、エラーを持ったデバイスのマップ
     */
    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> deviceNodeMap) {
        AylaLog.d(TAG, "RUN deviceManagerInitComplete");
        // Recorded before the context check so that a later startSync can report it. For example,
        // an empty map gives 1100, and a map with one failing device gives 1101.
        this.mDeviceManagerInitState = deviceNodeMap.isEmpty() ? DEVICE_MANAGER_INIT_STATE_COMPLETE : DEVICE_MANAGER_INIT_STATE_COMPLETE_WITH_ERROR;

        if (! this.isExistsCallbackContext()) {
            return;
        }
        
        final AylaDeviceManager deviceManager = this.getDeviceManager();
        if (deviceManager == null) {
            // デバイスマネージャが取得できない
            return;
        }
        
        try {
            // デバイスリスト情報
            JSONArray jsonDevices = this.getRespondifyDevicesFor(deviceManager);
            
            // エラーマップ
            JSONObject errorMap = new JSONObject();
            // Copies every entry into errorMap under the SDK's key, converting each AylaError with
            // AylaErrorWrapper. An empty map gives an empty errors object.
            Iterator<Entry<String, AylaError>> iterator = deviceNodeMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, AylaError> entry = iterator.next();
                AylaErrorWrapper wrapper = new AylaErrorWrapper(entry.getValue());
                errorMap.put(entry.getKey(), wrapper.toResponse());
            }

            // レスポンス
            FGLCallbackResponse response = new FGLCallbackResponse("syncDevices");
            // isInitializeCompleted is true even when some devices failed; errorMap tells which
            // ones.
            response.set(RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS, true);
            response.set(RESPONSE_SYNC_DEVICES_DEVICES, jsonDevices);
            response.set(RESPONSE_SYNC_DEVICES_ERRORS, errorMap);

            PluginResult result = new PluginResult(Status.OK, response.toJSON());
            result.setKeepCallback(true);
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
        }
    }

    /**
     * @see com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerListener#deviceManagerInitFailure(com.aylanetworks.aylasdk.error.AylaError, com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerState)
     * 
     * デバイスマネージャの初期化に失敗した際にコールされる。
     */
    @Override
    public void deviceManagerInitFailure(AylaError error, DeviceManagerState status) {
        AylaLog.d(TAG, "RUN deviceManagerInitFailure");
        // Recorded before the context check, so startSync can later report code 1200 with
        // isInitializeCompleted false.
        this.mDeviceManagerInitState = DEVICE_MANAGER_INIT_STATE_FAILURE;
        
        if (! this.isExistsCallbackContext()) {
            return;
        }
        
        try {
            FGLCallbackResponse response = new FGLCallbackResponse("syncDevices");
            response.set(RESPONSE_SYNC_DEVICES_IS_INIT_COMPLETE_SUCCESS, false);
            AylaErrorWrapper wrapper = new AylaErrorWrapper(error);
            response.set("error", wrapper.toResponse());
            // Adds the name of the manager state at failure alongside the wrapped error.
            response.set("status", status.name());

            PluginResult result = new PluginResult(Status.ERROR, response.toJSON());
            // keepCallback false closes the sync channel, so the caller has to call startSync
            // again to receive further events.
            result.setKeepCallback(false);
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            this.sendJsonExceptionResult(this.mContextCallback, false);
        }
    }

    /**
     * @see com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerListener#deviceListChanged(com.aylanetworks.aylasdk.change.ListChange)
     * 
     * デバイスリストに変更があった際にコールされる。
     */
    @Override
    public void deviceListChanged(ListChange listChange) {
        AylaLog.d(TAG, "RUN deviceListChanged");
        if (! this.isExistsCallbackContext()) {
            return;
        }

        final AylaDeviceManager deviceManager = this.getDeviceManager();
        if (deviceManager == null) {
            return;
        }
        
        // listChange が null の場合はスキップする。
        if (listChange == null) {
            AylaLog.d(TAG, "SKIP: change is null.");
            return;
        }
        
        try {
            JSONArray jsonAddedDevices = new JSONArray();
            // The unchecked cast relies on the manager's list changes carrying AylaDevice items.
            if (! (listChange.getAddedItems() == null || listChange.getAddedItems().isEmpty()) ) {
                @SuppressWarnings("unchecked")
                List<AylaDevice> addedList = (List<AylaDevice>) listChange.getAddedItems();
                
                for (AylaDevice addedDevice : addedList) {
                    // Added devices get a LAN session and this listener, as in
                    // getRespondifyDevicesFor, but without the prior removal, because they have
                    // not been wired yet.
                    addedDevice.startLanSession(deviceManager.getLanServer());
                    addedDevice.addListener(this);
                }
                
                jsonAddedDevices = DeviceWrapper.jsonifyForList(addedList);
            }
            
            JSONArray jsonRemovedDsns = new JSONArray();
            if (! (listChange.getRemovedIdentifiers() == null || listChange.getRemovedIdentifiers().isEmpty())) {
                // Removed devices are reported only by identifier, copied one by one into a JSON
                // array.
                Set<String> removedDsns = listChange.getRemovedIdentifiers();
                Iterator<String> iterator = removedDsns.iterator();
                while (iterator.hasNext()) {
                    jsonRemovedDsns.put(iterator.next());
                }
            }
            
            // 追加・削除のどちらもない場合は通知しない。
            if (jsonAddedDevices.length() == 0 && jsonRemovedDsns.length() == 0) {
                AylaLog.d(TAG, "SKIP: addedItems and removeIdentifilers are empty.");
                return;
            }
    
            FGLCallbackResponse response = new FGLCallbackResponse("deviceListChanged");
            response.set("addedDevices", jsonAddedDevices);
            response.set("removedDsns", jsonRemovedDsns);

            PluginResult result = new PluginResult(Status.OK, response.toJSON());
            result.setKeepCallback(true);
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
        }
    }

    /**
     * @see com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerListener#deviceManagerError(com.aylanetworks.aylasdk.error.AylaError)
     * 
     * デバイスマネージャ(DeviceManager)上でエラーが発生した場合に通知する。
     */
    @Override
    public void deviceManagerError(AylaError error) {
        // Manager errors are sent with status ERROR but keep the callback open, so the sync
        // channel keeps working afterward.
        AylaLog.d(TAG, "RUN deviceManagerError");
        if (! this.isExistsCallbackContext()) {
            return;
        }
        
        try {
            FGLCallbackResponse response = new FGLCallbackResponse("deviceManagerError");
            AylaErrorWrapper wrapper = new AylaErrorWrapper(error);
            response.set("error", wrapper.toResponse());

            final PluginResult result = new PluginResult(Status.ERROR, response.toJSON());
            result.setKeepCallback(true);
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
        }
    }

    /**
     * @see com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerListener#deviceManagerStateChanged(com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerState, com.aylanetworks.aylasdk.AylaDeviceManager.DeviceManagerState)
     * 
     * デバイスマネージャの状態が変化した際にコールされる。
     */
    @Override
    public void deviceManagerStateChanged(DeviceManagerState oldState, DeviceManagerState newState) {
        // State transitions are only logged; nothing is sent to JavaScript.
        AylaLog.d(TAG, "RUN deviceManagerStateChanged");
        AylaLog.d(TAG, "oldState: " + oldState + " / newState: " + newState);
    }
    
    /**
     * @see com.aylanetworks.aylasdk.AylaDevice.DeviceChangeListener#deviceChanged(com.aylanetworks.aylasdk.AylaDevice, com.aylanetworks.aylasdk.change.Change)
     * 
     * AylaDevice オブジェクトに何かしら変更があった場合にコールされる。
     * 変更内容は引数の change から取得し、change.getType() で種別を判定する。
     */
    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        AylaLog.d(TAG, "RUN deviceChanged");
        // getType is called before the context check, so a null change would throw here even when
        // sync has not started.
        AylaLog.d(TAG, "change: " + change.getType().name());
        if (! this.isExistsCallbackContext()) {
            return;
        }

        try {
            // responseTo returns null for change types other than Property or Field, and for
            // changes without changed field names; such changes are not reported.
            JSONObject jsonChange = this.responseTo(device, change);
            if (jsonChange == null) {
                // skip
                return;
            }
            
            FGLCallbackResponse response = new FGLCallbackResponse("deviceChanged");
            response.set("change", jsonChange);
            
            AylaLog.d(TAG, "" + device.getDsn());
            AylaLog.d(TAG, response.toJSON().toString());
            // The device snapshot, with all its properties, is added after the logging, so the
            // logged JSON shows only the change part.
            DeviceWrapper deviceWrapper = new DeviceWrapper(device);
            response.set("device", deviceWrapper.toResponse());
                        
            PluginResult result = new PluginResult(Status.OK, response.toJSON());
            result.setKeepCallback(true);
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
        }
    }
    
    /**
     * このクラスで取り扱う変更かを判定する
     * @param change
     * @return true: 変更されたフィールドを持つプロパティまたはフィールドの変更
     */
    private boolean isDeviceChangeFor(Change change) {
        // Only Property and Field changes qualify, and only when they name at least one changed
        // field. List or other change types are skipped.
        Set<String> changedFieldNames;
        if (change.getType() == Change.ChangeType.Property) {
            changedFieldNames = ((PropertyChange) change).getChangedFieldNames();
        } else if (change.getType() == Change.ChangeType.Field) {
            changedFieldNames = ((FieldChange) change).getChangedFieldNames();
        } else {
            AylaLog.d(TAG, "SKIP: change type is not property or field.");
            return false;
        }
        
        if (changedFieldNames == null || changedFieldNames.isEmpty()) {
            AylaLog.d(TAG, "SKIP: all fields are not change.");
            return false;
        }
        
        return true;
    }
    
    /**
     * change: AylaDevice#ChangeListener による 変更をレスポンス用の JSON に変換する。
     * 
     * json
     *   {
     *     fieldNames: [fieldName, ...]
     *     type: field または property
     *     propertyName: プロパティ名 / null
     *     dataSource: データソースの整数値 (property のみ)
     *     isUpdated: 更新完了かどうか
     *   }
     */
    private JSONObject responseTo(AylaDevice device, Change change) throws JSONException {
        // Decides isUpdated for the JavaScript side. A field change is always updated. A property
        // change is updated when it came from LAN, when it is an echo, or when its device has no
        // pending pair. Pending is checked per device: if dsn A has "power" pending, a non-echo
        // cloud change of "mode" on A gives isUpdated false.
        if (! this.isDeviceChangeFor(change)) {
            return null;
        }

        // The cast also covers property changes, because the later cast back to PropertyChange
        // relies on property changes being FieldChange instances.
        final FieldChange fieldChange = (FieldChange)change;
        JSONObject response = new JSONObject();
        
        // json fieldNames
        {
            JSONArray jsonChangedFieldNames = new JSONArray();
            Set<String> changedFieldNames = fieldChange.getChangedFieldNames();
            if (changedFieldNames != null) {
                // JSONArray built from the set's elements; element order follows the set's
                // iteration order.
                jsonChangedFieldNames = new JSONArray(changedFieldNames);
            }
            
            response.put("fieldNames", jsonChangedFieldNames);
        }
        
        
        // type / propertyName / isUpdated
        {
            if (fieldChange.getType() == Change.ChangeType.Field) {
                response.put("type", "field");
                // Android's JSONObject.put with a null value removes the key, so field changes
                // carry no propertyName key at all.
                response.put("propertyName", null);
                response.put("isUpdated", true);
                return response;
            }

            final PropertyChange propertyChange = (PropertyChange)fieldChange;
            response.put("type", "property");

            final String propertyName = propertyChange.getPropertyName();
            response.put("propertyName", propertyName);
            
            final AylaProperty property = device.getProperty(propertyName);
            // Sends the source as a flag value from integerFromDataSource; for example, LAN
            // becomes 2 and CLOUD becomes 1.
            response.put("dataSource", this.integerFromDataSource(property.getLastUpdateSource()));
            if (property.getLastUpdateSource().equals(AylaDevice.DataSource.LAN)) {
                AylaLog.d(TAG, "[[[deviceChanged]]] UPDATED. -- DataSource is LAN.");
                // LAN から更新された場合は更新完了とする。
                this.mPropertySet.removeBy(device.getDsn(), propertyName);
                response.put("isUpdated", true);
                return response;
            }
            
            final AylaDatapoint datapoint = propertyChange.getDatapoint();
            if (datapoint == null) {
                // 更新中のプロパティがある場合
                if (this.mPropertySet.isExistBy(device.getDsn())) {
                    // 待機継続する。
                    AylaLog.d(TAG, "[[[deviceChanged]]] NOT Update. -- Datapoint is null / target device's any properties is updating.");
                    response.put("isUpdated", false);
                    return response;
                }

                AylaLog.d(TAG, "[[[deviceChanged]]] UPDATED. -- Datapoint is null / target device is NOT updating.");
                response.put("isUpdated", true);
                return response;
            }
            
            // A non-echo datapoint is held back while the device has a pending pair. Otherwise it
            // is reported as updated, as data that arrived from the cloud.
            if (! datapoint.isEcho()) {
                // 待機継続する。
                if (this.mPropertySet.isExistBy(device.getDsn())) {
                    AylaLog.d(TAG, "[[[deviceChanged]]] NOT Update. -- Datapoint:: value " + datapoint.getValue() + " / isEcho: " + String.valueOf(datapoint.isEcho() + " / datasource: " + property.getLastUpdateSource()));
                    response.put("isUpdated", false);
                    return response;
                }
                
                // cloud 側から送られてきたデータ
                AylaLog.d(TAG, "[[[deviceChanged]]] UPDATED. -- Datapoint:: value " + datapoint.getValue() + " / isEcho: " + String.valueOf(datapoint.isEcho() + " / datasource: " + property.getLastUpdateSource()));
                response.put("isUpdated", true);
                return response;
            }
            
            AylaLog.d(TAG, "[[[deviceChanged]]] UPDATED. -- Datapoint:: value " + datapoint.getValue() + " / isEcho: " + String.valueOf(datapoint.isEcho() + " / datasource: " + property.getLastUpdateSource()));
            // An echoed datapoint confirms the write, so its pair is cleared. The device stays
            // pending if other properties of it are still tracked.
            this.mPropertySet.removeBy(device.getDsn(), propertyName);
            response.put("isUpdated",true);
            return response;
        }
    }
    
    /**
     * AylaDevice#DataSource から 整数値を生成する。
     * 
     * @param src
     * @return
     */
    private Integer integerFromDataSource(AylaDevice.DataSource src) {
        // Maps each source to a flag: CLOUD 1, LAN 2, DSS 4, CACHED 16. The value 8 is never
        // produced, and any other source gives 0.
        if (src.equals(AylaDevice.DataSource.CLOUD)) {
            return 1;
        }
        
        if (src.equals(AylaDevice.DataSource.LAN)) {
            return 1 << 1;
        }
        
        if (src.equals(AylaDevice.DataSource.DSS)) {
            return 1 << 2;
        }
        
        if (src.equals(AylaDevice.DataSource.CACHED)) {
            return 1 << 4;
        }
        
        return 0; // いずれにも該当しない場合
    }
    
    /**
     * @see com.aylanetworks.aylasdk.AylaDevice.DeviceChangeListener#deviceError(AylaDevice, com.aylanetworks.aylasdk.error.AylaError)
     * 
     * デバイスでエラーが発生した際にコールされる。
     */
    @Override
    public void deviceError(AylaDevice device, AylaError error) {
        // Device errors are sent with status ERROR together with the device snapshot, and the
        // callback is kept open.
        AylaLog.d(TAG, "RUN deviceError");

        if (! this.isExistsCallbackContext()) {
            return;
        }
        
        try {
            FGLCallbackResponse response = new FGLCallbackResponse("deviceError");
            AylaErrorWrapper wrapper = new AylaErrorWrapper(error);
            response.set("error", wrapper.toResponse());

            DeviceWrapper deviceWrapper = new DeviceWrapper(device);
            response.set("device", deviceWrapper.toResponse());
            
            PluginResult result = new PluginResult(Status.ERROR, response.toJSON());
            result.setKeepCallback(true);
            this.mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
        }
    }

    /**
     * LAN mode changes and their errors are only logged; nothing is sent to JavaScript.
     */
    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error) {
        AylaLog.d(TAG, "RUN deviceLanStateChanged");
        AylaLog.d(TAG, "device: " + device.toString());
        AylaLog.d(TAG, "lanModeEnabled: " + lanModeEnabled);
        if (error != null) {
            AylaLog.d(TAG, "error: " + error.toString());
        }
    }

    /**
     * Maps each dsn to the set of property names with a write or poll in flight. removeBy(dsn,
     * name) deletes a dsn once its set becomes empty, so no dsn ever maps to an empty set. That is
     * why isExistBy(dsn) alone means "this device has a pending property".
     */
    public static class FGLUpdatingPropertySet {
        private Map<String, HashSet<String>> mMap;

        public FGLUpdatingPropertySet() {
            this.mMap = new HashMap<String, HashSet<String>>();
        }
        
        public boolean isExistBy(String dsn) {
            return this.mMap.containsKey(dsn);
        }
        
        /**
         * Returns the stored set itself, not a copy, so a caller that changes it changes the
         * tracker. An unknown dsn gives null.
         */
        public HashSet<String> fetchBy(String dsn) {
            if (! this.mMap.containsKey(dsn)) {
                return null;
            }
            
            return this.mMap.get(dsn);
        }
        
        /**
         * Drops every pending property of the device at once.
         */
        public void removeBy(String dsn) {
            this.mMap.remove(dsn);
        }
        
        /**
         * False both for an unknown dsn and for a known dsn without that property.
         */
        public boolean isExistBy(String dsn, String propertyName) {
            final HashSet<String> propertySet = this.fetchBy(dsn);
            if (propertySet == null) {
                return false;
            }
            
            return propertySet.contains(propertyName);
        }
        
        /**
         * Creates the set on first use for a dsn. Adding the same pair twice leaves a single
         * entry, so one removal clears it.
         */
        public void addBy(String dsn, String propertyName) {
            HashSet<String> propertySet = this.fetchBy(dsn);
            if (propertySet == null) {
                propertySet = new HashSet<String>();
                this.mMap.put(dsn, propertySet);
            }
            
            propertySet.add(propertyName);
        }
        
        /**
         * For example, {A:[power, mode]} minus (A, power) leaves {A:[mode]}, and then minus (A,
         * mode) leaves {}, so isExistBy(A) becomes false. An unknown dsn is a no-op.
         */
        public void removeBy(String dsn, String propertyName) {
            HashSet<String> propertySet = this.fetchBy(dsn);
            if (propertySet == null) {
                return;
            }
            
            propertySet.remove(propertyName);
            if (propertySet.size() == 0) {
                this.removeBy(dsn);
            }
        }
        
        @Override
        public String toString() {
            return this.mMap.toString();
        }
    }
    
    /**
     * Turns an AylaDevice into the JSON shape sent to JavaScript, with snake_case keys and the
     * properties keyed by name.
     */
    private static class DeviceWrapper {
        private AylaDevice mDevice;
        
        /**
         * デバイスリスト(list<AylaDevice>) を Cordova のレスポンス用に formatify したオブジェクトを生成する。
         * @param list
         * @return
         * @throws JSONException 
         */
        public static JSONArray jsonifyForList(List<AylaDevice> list) throws JSONException {
            // Keeps list order; an empty list gives an empty array.
            JSONArray jsonDevices = new JSONArray();
            for (AylaDevice device : list) {
                DeviceWrapper wrapper = new DeviceWrapper(device);
                jsonDevices.put(wrapper.toResponse());
            }
            
            return jsonDevices;
        }
                

        public DeviceWrapper(AylaDevice device) {
            this.mDevice = device;
        }
        
        /**
         * AylaDevice を Cordova のレスポンス用に変換する
         * @return
         * @throws JSONException 
         */
        public JSONObject toResponse() throws JSONException {
            JSONObject response = new JSONObject();
            response.put("dsn", mDevice.getDsn());
            response.put("oem_model", mDevice.getOemModel());
            response.put("mac", mDevice.getMac());
            response.put("sw_version", mDevice.getSwVersion());
            response.put("connection_status", mDevice.getConnectionStatus());
            response.put("connection_at", mDevice.getConnectedAt());
            response.put("device_name", mDevice.getDeviceName());
            // Properties are nested as an object keyed by property name, not as an array.
            response.put("properties", this.getJsonifyProperties());
            
            return response;
        }
        
        private JSONObject getJsonifyProperties() throws JSONException {
            JSONObject jsonProperties = new JSONObject();
            
            final List<AylaProperty> properties = mDevice.getProperties();
            // If two properties share a name, the later one replaces the earlier under the same
            // key.
            for (AylaProperty property : properties) {
                final String name = property.getName();
                JSONObject jsonProperty = new JSONObject();
                jsonProperty.put("name", name);
                
                // A failing getter is logged and the key is put with null; on Android that leaves
                // acked_at absent rather than JSON null.
                try {
                    jsonProperty.put("acked_at", property.getAckedAt());
                } catch (Exception e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    jsonProperty.put("acked_at", null);
                }
                
                jsonProperty.put("ack_status", property.getAckStatus());
                jsonProperty.put("ack_message", property.getAckMessage());
                jsonProperty.put("base_type", property.getBaseType());
                jsonProperty.put("display_name", property.getDisplayName());
                
                try {
                    // Same fallback as acked_at: on failure, data_updated_at is left out of the
                    // property object.
                    jsonProperty.put("data_updated_at", property.getDataUpdatedAt());
                } catch (Exception e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    jsonProperty.put("data_updated_at", null);
                }
                
                jsonProperty.put("type", property.getType());
                jsonProperty.put("value", property.getValue());
                jsonProperty.put("is_ack_enabled", property.isAckEnabled());

                jsonProperties.put(name, jsonProperty); 
            }
            
            return jsonProperties;
        }
    }

    // ****************************************
    // デバイスマネージャ初期化ステータス
    // ****************************************
    private static final Integer DEVICE_MANAGER_INIT_STATE_NONE = 1000;
    /**
     * These codes are sent raw as deviceManagerInitState. They are compared with equals because
     * values like 1000 lie outside the Integer cache, so == would compare object references.
     */
    private static final Integer DEVICE_MANAGER_INIT_STATE_COMPLETE = 1100;
    private static final Integer DEVICE_MANAGER_INIT_STATE_COMPLETE_WITH_ERROR = 1101;
    private static final Integer DEVICE_MANAGER_INIT_STATE_FAILURE = 1200;
}
