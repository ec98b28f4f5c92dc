/*
 * Runs a chained reset of one Ayla device and reports one outcome to a Cordova callback. refresh()
 * registers this object as a device listener, stops polling and writes "1" to the refresh
 * property. deviceChanged then waits for a cloud-sourced refresh value other than "1" and starts
 * the chain: device_name is written, then building_name, then an error_code trigger is created.
 * Each write step retries itself every 10 seconds on a main-looper Handler and sends an ERROR
 * result with its own status code once its counter is used up. The trigger step reports OK with
 * status 1004 even when it fails, and onDestroy cancels pending retries, restarts polling and
 * removes the listener.
 */
package com.lormevik.aylasdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * 家電更新処理用クラス。
 */
public class FGLDeviceRefreshCommand implements AylaDevice.DeviceChangeListener {
    // リトライ待ち時間ミリ秒
    private final static int NEXT_RETRY_WAITING_MS = 10000;
    // 最大リトライ回数
    private final static int API_RETRY_COUNT_MAX   = 8;

    // ログ用TAG
    private static final String TAG = "FGLDeviceRefreshCommand";
    // レスポンスのステータスキー
    private static final String RESPONSE_STATUS_CODE = "status";
    // 更新（初期）エラー
    private static final int RESPONSE_STATUS_CODE_UPDATE_REFRESH_PROP_START_ERROR = 1001;
    // デバイス名物理リセットエラー
    private static final int RESPONSE_STATUS_CODE_RESET_DEVICE_NAME_PROP_START_ERROR = 1002;
    // グループ名物理リセットエラー
    private static final int RESPONSE_STATUS_CODE_RESET_GROUP_NAME_PROP_START_ERROR = 1003;
    // 処理正常終了
    private static final int RESPONSE_STATUS_CODE_ALL_FINISH = 1004;
    // プロパティ名：デバイス名
    private static final String PROPERTY_NAME_DEVICE_NAME = "device_name";
    // プロパティ名：グループ名
    private static final String PROPERTY_NAME_GROUP_NAME = "building_name";
    // プロパティ名：更新
    private static final String PROPERTY_NAME_REFRESH = "refresh";
    // プロパティ名：エラーコード
    private static final String PROPERTY_NAME_ERROR_CODE = "error_code";
    // デフォルトグループ名
    private static final String DEFAULT_GROUP_NAME = "NoGroup";

    // 対象のAylaDevice
    private AylaDevice mDevice;

    // リトライ用Handler
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    // レスポンス用CallbackContext
    private CallbackContext mContextCallback;

    // リトライカウント #updateRefreshProperty
    private int mRetriedCountForRefresh = 0;
    // リトライカウント #resetDeviceNameProperty
    private int mRetriedCountForDeviceName = 0;
    // リトライカウント #resetGroupNameProperty
    private int mRetriedCountForBuildingName = 0;
    // 更新待ちフラグ。書き込みと読み込みで更新
    private Boolean mRefreshPropertyIsUpdating = false;
    /**
     * Passed unchanged to FGLPropertyTriggerService when the error_code trigger is created at the
     * end of the chain.
     */
    private String mEmailTemplateId;
    private String mEmailSubject;
    private String mEmailBody;

    /**
     * コンストラクタ
     */
    public FGLDeviceRefreshCommand(AylaDevice target, String emailTemplateId, String emailSubject, String emailBody, CallbackContext callback) {
        // 処理結果
        mContextCallback = callback;
        // The device is kept for the whole command: deviceChanged compares incoming DSNs against
        // it and every step reads properties from it.
        mDevice = target;
        mEmailTemplateId = emailTemplateId;
        mEmailSubject = emailSubject;
        mEmailBody = emailBody;
    }

    // -------------------------------------------------------------------------
    //
    // 【更新処理】
    // 1) 装置のポーリングをストップする
    // 2)「1」を refresh プロパティにセットし、値の変化を待つ
    // 3) device_name プロパティをデフォルトデバイス名にリセットする
    // 4) building_name プロパティを NoGroup にリセットする
    // 5) error_code プロパティのトリガを作成する
    //
    // -------------------------------------------------------------------------
    /**
     * 物理リセット
     */
    public void refresh() {
        // Clearing the flag first means a change event that arrives before updateRefreshProperty
        // runs cannot start the device_name step early.
        mRefreshPropertyIsUpdating = false;

        // リトライカウント更新
        resetRetriedCount();

        // device_changed のコールバックを受け取るためにリスナを登録する
        mDevice.addListener(this);

        // deviceのpollingをストップする
        mDevice.stopPolling();

        // 更新処理
        updateRefreshProperty();
    }

    /**
     * 破棄
     */
    public void onDestroy() {
        // リトライカウント更新
        resetRetriedCount();

        // Clearing the flag makes any later refresh change a no-op in deviceChanged, so the chain
        // cannot resume after destruction.
        mRefreshPropertyIsUpdating = false;
        // A null token removes every Runnable this Handler has posted, so no queued retry calls a
        // step after onDestroy.
        mRetryHandler.removeCallbacksAndMessages(null);
        if (mDevice != null) {
            // deviceのpollingをスタートする
            mDevice.startPolling();
            mDevice.removeListener(this);
        }
    }

    /**
     * Each step has its own counter, so failures in one step do not use up the retries of another;
     * refresh() and onDestroy both zero all three.
     */
    private void resetRetriedCount() {
        mRetriedCountForRefresh = 0;
        mRetriedCountForDeviceName = 0;
        mRetriedCountForBuildingName = 0;
    }

    /**
     * 更新処理
     */
    private void updateRefreshProperty() {
        // Set before the save so that deviceChanged accepts the device's answer to this write;
        // deviceChanged clears it once the answer arrives.
        mRefreshPropertyIsUpdating = true;
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String errorMessage = getErrorMessageFor(error);
                AylaLog.e(TAG, "[#updateRefreshProperty] " + errorMessage);

                // The check runs before the increment, so with a maximum of 8 the command makes 9
                // attempts: failures 1 to 8 raise the count from 0 to 8 and schedule a retry, and
                // failure 9 sees 8 and sends status 1001.
                if (mRetriedCountForRefresh >= API_RETRY_COUNT_MAX) {
                    AylaLog.e(TAG, "[#updateRefreshProperty] ERROR: Reached max retry count.");
                    mRefreshPropertyIsUpdating = false;
                    sendErrorResult(RESPONSE_STATUS_CODE_UPDATE_REFRESH_PROP_START_ERROR, errorMessage);
                    return;
                }

                // リトライカウント更新
                mRetriedCountForRefresh++;
                AylaLog.e(TAG, "[#updateRefreshProperty] RUN Retry. -- current retry count: " + String.valueOf(mRetriedCountForRefresh));

                AylaLog.i(TAG, "[#updateRefreshProperty] Waiting next retry...");
                // Retries are posted on the main looper rather than run inline, so a repeated
                // failure waits 10000 ms each time, up to 80 seconds of waiting over 8 retries.
                mRetryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateRefreshProperty();
                    }
                }, NEXT_RETRY_WAITING_MS);
            }
        };

        // refreshプロパティを取得する
        AylaProperty<String> propRefresh = (AylaProperty<String>) getPropertyBy(PROPERTY_NAME_REFRESH, errorListener);
        // A missing property has already been reported to errorListener inside getPropertyBy,
        // which schedules a retry, so this method only needs to stop here.
        if (propRefresh == null) {
            return;
        }

        // The save is forced to the cloud, and the options also carry "1" as valueToNotStopPolling
        // and a polling timeout of 10 * 60 = 600 seconds. The success callback only logs, because
        // the next step is started from deviceChanged and not from here.
        FGLAylaDatapointService.DatapointOptions opts = new FGLAylaDatapointService.DatapointOptions();
        opts.isForceCloud = true;
        opts.valueToNotStopPolling = "1";
        opts.timeoutSecondsPolling = 10 * 60;

        // 更新プロパティ値を「1」セットする
        new FGLAylaDatapointService(propRefresh,
                opts,
                new FGLAylaDatapointService.SuccessListener() {
                    @Override
                    public void onResponse(AylaDatapoint responded) {
                        AylaLog.i(TAG, "[#updateRefreshProperty] SUCCESS.");
                    }
                },
                errorListener,
                new FGLAylaDatapointService.ResetPropertySetListener() {
                    @Override
                    public void onResponse() {
                    }
                }).saveWith("1");
    }

    /**
     * デバイス名を物理リセットする、次は resetGroupNameProperty へ進む
     */
    private void resetDeviceNameProperty() {
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String errorMessage = getErrorMessageFor(error);
                AylaLog.e(TAG, "[#resetDeviceNameProperty] " + errorMessage);

                if (mRetriedCountForDeviceName >= API_RETRY_COUNT_MAX) {
                    AylaLog.e(TAG, "[#resetDeviceNameProperty] ERROR: Reached max retry count.");
                    sendErrorResult(RESPONSE_STATUS_CODE_RESET_DEVICE_NAME_PROP_START_ERROR, errorMessage);
                    return;
                }

                // リトライカウント更新
                mRetriedCountForDeviceName++;
                AylaLog.e(TAG, "[#resetDeviceNameProperty] RUN Retry. -- current retry count: " + String.valueOf(mRetriedCountForDeviceName));

                AylaLog.i(TAG, "[#resetDeviceNameProperty] Waiting next retry...");
                mRetryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetDeviceNameProperty();
                    }
                }, NEXT_RETRY_WAITING_MS);
            }
        };

        // device_nameプロパティを取得する
        AylaProperty<String> propDeviceName = (AylaProperty<String>) getPropertyBy(PROPERTY_NAME_DEVICE_NAME, errorListener);
        if (propDeviceName == null) {
            return;
        }

        // 更新プロパティ値をデフォルトデバイス名セットする
        final String defaultDeviceName = getDefaultDeviceName();

        // Unlike the refresh write, this save sets isDisablePolling and moves on from its success
        // callback, so the chain does not wait for a device change here.
        FGLAylaDatapointService.DatapointOptions opts = new FGLAylaDatapointService.DatapointOptions();
        opts.isForceCloud = true;
        opts.isDisablePolling = true;

        // 更新プロパティ値をセットする
        new FGLAylaDatapointService(propDeviceName,
                opts,
                new FGLAylaDatapointService.SuccessListener() {
                    @Override
                    public void onResponse(AylaDatapoint responded) {
                        AylaLog.i(TAG, "[#resetDeviceNameProperty] SUCCESS. ---> NEXT: resetGroupNameProperty");
                        // The group-name step starts only after the device name is saved, so the
                        // steps never run at the same time.
                        resetGroupNameProperty();
                    }
                },
                errorListener,
                new FGLAylaDatapointService.ResetPropertySetListener() {
                    @Override
                    public void onResponse() {
                    }
                }).saveWith(defaultDeviceName);
    }

    /**
     * グループ名を物理リセットする、次は resetErrorPropertyTrigger へ進む
     */
    private void resetGroupNameProperty() {
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                String errorMessage = getErrorMessageFor(error);
                AylaLog.e(TAG, "[#resetGroupNameProperty] " + errorMessage);

                if (mRetriedCountForBuildingName >= API_RETRY_COUNT_MAX) {
                    AylaLog.e(TAG, "[#resetGroupNameProperty] ERROR: Reached max retry count.");
                    sendErrorResult(RESPONSE_STATUS_CODE_RESET_GROUP_NAME_PROP_START_ERROR, errorMessage);
                    return;
                }

                // リトライカウント更新
                mRetriedCountForBuildingName++;
                AylaLog.e(TAG, "[#resetGroupNameProperty] RUN Retry. -- current retry count: " + String.valueOf(mRetriedCountForBuildingName));

                AylaLog.i(TAG, "[#resetGroupNameProperty] Waiting next retry...");
                mRetryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetGroupNameProperty();
                    }
                }, NEXT_RETRY_WAITING_MS);
            }
        };

        // building_nameプロパティを取得する
        AylaProperty<String> propGroupName = (AylaProperty<String>) getPropertyBy(PROPERTY_NAME_GROUP_NAME, errorListener);
        if (propGroupName == null) {
            return;
        }

        // The same save options as the device-name step; success leads to
        // resetErrorPropertyTrigger.
        FGLAylaDatapointService.DatapointOptions opts = new FGLAylaDatapointService.DatapointOptions();
        opts.isForceCloud = true;
        opts.isDisablePolling = true;

        // 更新プロパティ値をNoGroupをセットする
        new FGLAylaDatapointService(propGroupName,
                opts,
                new FGLAylaDatapointService.SuccessListener() {
                    @Override
                    public void onResponse(AylaDatapoint responded) {
                        AylaLog.i(TAG, "[#resetGroupNameProperty] SUCCESS. ---> NEXT: resetErrorPropertyTrigger");
                        resetErrorPropertyTrigger();
                    }
                },
                errorListener,
                new FGLAylaDatapointService.ResetPropertySetListener() {
                    @Override
                    public void onResponse() {
                    }
                }).saveWith(DEFAULT_GROUP_NAME);
    }

    /**
     * エラーコードのプロパティトリガを作成し、更新処理を終了する
     */
    private void resetErrorPropertyTrigger() {
        // In this step every failure, including a missing error_code property, ends the command
        // with a success result carrying the message. There is no retry here.
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.i(TAG, "[#resetErrorPropertyTrigger] FINISH refresh");
                String errorMessage = getErrorMessageFor(error);
                AylaLog.e(TAG, "[#resetErrorPropertyTrigger] " + errorMessage);

                // プロパティ取得に失敗した場合も正常に終了させる
                sendSuccessResult(errorMessage);
            }
        };

        // When error_code is missing, getPropertyBy has already called the listener above, which
        // sent the final result, so returning here ends the command.
        final AylaProperty<String> property = (AylaProperty<String>) getPropertyBy(PROPERTY_NAME_ERROR_CODE, errorListener);
        if (property == null) {
            return;
        }

        // オーナー取得
        FGLStore.getInstance().fetchOwnerContact(
                new FGLStore.OwnerContactSuccessListener() {
                    @Override
                    public void onResponse(AylaContact ownerContact) {
                        // The owner contact's email preference is passed to create() and not the
                        // email fields, so the trigger follows the owner's notification setting.
                        Boolean ownerContactAllowsEmails = ownerContact.getWantsEmailNotification();

                        // property通知の保存
                        new FGLPropertyTriggerService(mDevice,
                                property,
                                mEmailTemplateId,
                                mEmailSubject,
                                mEmailBody,
                                new FGLPropertyTriggerService.TriggerSavedListener() {
                                    @Override
                                    public void onResponse() {
                                        AylaLog.i(TAG, "[#resetErrorPropertyTrigger] ---> FINISH: refresh");
                                        sendSuccessResult(null);
                                    }
                                },
                                new FGLPropertyTriggerService.TriggerErrorListener() {
                                    @Override
                                    public void onErrorResponse(Exception exception) {
                                        AylaLog.i(TAG, "[#resetErrorPropertyTrigger] ---> FINISH: refresh");
                                        String errorMessage = getErrorMessageFor(exception);
                                        AylaLog.e(TAG, "[#resetErrorPropertyTrigger] " + errorMessage);

                                        // 保存失敗するけど、正常に終了させる
                                        sendSuccessResult(errorMessage);
                                    }
                                }).create(ownerContactAllowsEmails);
                    }
                }, new FGLStore.StoreErrorListener() {
                    @Override
                    public void onErrorResponse(Exception exception) {
                        AylaLog.i(TAG, "[#resetErrorPropertyTrigger] ---> FINISH: refresh");
                        String errorMessage = getErrorMessageFor(exception);
                        AylaLog.e(TAG, "[#resetErrorPropertyTrigger] " + errorMessage);

                        // 取得失敗するけど、正常に終了させる
                        sendSuccessResult(errorMessage);
                    }
                });
    }

    /**
     * デフォルトデバイス名を取得する
     *
     * @return String デバイス名
     */
    private String getDefaultDeviceName() {
        // The name is built from the OEM model and MAC. For example "AP-WF2E-dev" gives
        // "AP-WF2E-{mac}", and a model without AP-WF or AP-WG gives "AC-UTY-{mac}".
        String oemModel = mDevice.getOemModel();
        String deviceName;
        // The non-short-circuit | evaluates both contains calls; with booleans the result is the
        // same as ||.
        if (oemModel.contains("AP-WF") | oemModel.contains("AP-WG")) {
            // デフォルト名称 = modelBase-mac
            deviceName = oemModel.replace("-dev", "") + "-" + mDevice.getMac();
        } else {
            // その他のデバイスは AC-UTY-{MAC address}に設定
            deviceName = "AC-UTY-" + mDevice.getMac();
        }
        return deviceName;
    }

    /**
     * 指定名のAylaPropertyを取得する。見つからない場合はerrorListenerへ通知しnullを返す
     *
     * @param propertyName
     * @param errorListener
     * @return AylaProperty
     */
    private AylaProperty getPropertyBy(String propertyName, ErrorListener errorListener) {
        // Looks up the property by name on the device this command targets, not on whatever device
        // a listener callback passes in.
        AylaProperty prop = mDevice.getProperty(propertyName);
        if (prop == null) {
            AylaLog.e(TAG, "Not found property -- " + propertyName);
            // The listener is called synchronously before null is returned, so the caller's retry
            // or finish logic runs even though the caller only sees null.
            errorListener.onErrorResponse(new InternalError("target property is null. -- " + propertyName));
            return null;
        }
        return prop;
    }

    /**
     * Errorメッセージを取得する
     *
     * @param exception
     * @return String Error説明
     */
    private String getErrorMessageFor(Exception exception) {
        // A fixed text stands in when no exception object is given; with an exception, its message
        // is used as is and may itself be null.
        String result = "Unknown error. -- error object is null.";
        if (exception != null) {
            result = exception.getMessage();
        }
        return result;
    }

    /**
     * 正常のResponseを送信する
     *
     * @param errMessage
     */
    private void sendSuccessResult(String errMessage) {
        // Every success path ends here with Status.OK and status 1004; the trigger step passes the
        // failure text, and a full success passes null.
        FGLCallbackResponse response = new FGLCallbackResponse("refreshDevice");
        try {
            response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_ALL_FINISH);
            // An empty or null message leaves the error message unset, so a clean finish differs
            // from a tolerated failure only by that field.
            if (!TextUtils.isEmpty(errMessage)) {
                response.setErrorMessage(errMessage);
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, response.toJSON());
            mContextCallback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(mContextCallback);
        }
    }

    /**
     * 異常のResponseを返す
     *
     * @param code
     * @param message
     */
    private void sendErrorResult(int code, String message) {
        // Used only when a write step runs out of retries, with status 1001, 1002 or 1003 telling
        // the caller which step failed.
        try {
            FGLCallbackResponse response = new FGLCallbackResponse("refreshDevice");
            response.set(RESPONSE_STATUS_CODE, code);
            response.setErrorMessage(message);

            // 結果
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, response.toJSON());
            mContextCallback.sendPluginResult(result);

        } catch (JSONException ex) {
            ex.printStackTrace();
            sendJsonExceptionResult(mContextCallback);
        }
    }

    /**
     * 失敗のResponseを返す
     *
     * @param context
     */
    private void sendJsonExceptionResult(CallbackContext context) {
        // 結果
        PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        // Sent when the response JSON could not be built, so the callback still gets a result,
        // with an empty message.
        context.sendPluginResult(result);
    }

    // -------------------------------------------------------------------------
    //
    // 【Aylaコールバック】
    //
    // -------------------------------------------------------------------------
    @Override
    public void deviceChanged(AylaDevice aylaDevice, Change change) {
        AylaLog.i(TAG, "RUN deviceChanged.");

        // The checks run from cheapest to most specific; each early return leaves the flag
        // unchanged so a later event can still move the chain on.
        if (!mRefreshPropertyIsUpdating) {
            AylaLog.d(TAG, "[#deviceChanged] SKIP: current refresh property is not refresh.");
            return;
        }

        if (mDevice == null) {
            AylaLog.d(TAG, "[#deviceChanged] SKIP: refresh device is null.");
            return;
        }

        // The listener is only ever added to mDevice, so this DSN comparison is a further guard
        // against events about other devices.
        if (!TextUtils.equals(aylaDevice.getDsn(), mDevice.getDsn())) {
            AylaLog.d(TAG, "[#deviceChanged] SKIP: updated device is not equal refresh device. -- " + aylaDevice.getDsn() + " / " + mDevice.getDsn());
            return;
        }

        // The cast to PropertyChange below is only valid after this type check.
        if (change.getType() != Change.ChangeType.Property) {
            AylaLog.d(TAG, "[#deviceChanged] SKIP: update target is not property.");
            return;
        }

        PropertyChange propChange = (PropertyChange) change;
        String propertyName = propChange.getPropertyName();
        if (!propertyName.equals(PROPERTY_NAME_REFRESH)) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: changed property is not refresh.");
            return;
        }

        AylaProperty<String> refreshProp = aylaDevice.getProperty(PROPERTY_NAME_REFRESH);
        if (refreshProp == null) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: not found refresh property.");
            return;
        }

        // A change whose last update came over LAN is ignored; only updates from another source
        // can move the chain on.
        AylaDevice.DataSource dataSource = refreshProp.getLastUpdateSource();
        if (dataSource.equals(AylaDevice.DataSource.LAN)) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: dataSource is LAN. -- " + dataSource);
            return;
        }

        if (refreshProp.getValue() == null) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: refresh value is null.");
            return;
        }

        // "1" is the value this command wrote itself, so it is ignored; any other non-null value
        // counts as the device's answer. For example, a cloud update to "0" starts the device-name
        // step.
        if (refreshProp.getValue().toString().equals("1")) {
            AylaLog.i(TAG, "[#deviceChanged] SKIP: refresh value is still " + refreshProp.getValue());
            return;
        }

        AylaLog.i(TAG, "[#deviceChanged] refresh property updated. ---> NEXT: resetDeviceNameProperty");
        // Clearing the flag before the next step means further refresh changes are skipped, so the
        // device-name step starts only once per refresh() call.
        mRefreshPropertyIsUpdating = false;
        resetDeviceNameProperty();
    }

    /**
     * Device errors are only logged; they do not end the chain or send a callback result.
     */
    @Override
    public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {
        AylaLog.e(TAG, "[#deviceError] " + aylaError.getMessage());
    }

    /**
     * LAN state changes are only logged and do not affect the reset chain.
     */
    @Override
    public void deviceLanStateChanged(AylaDevice aylaDevice, boolean b, AylaError aylaError) {
        AylaLog.d(TAG, "[#deviceLanStateChanged]");
    }
}
