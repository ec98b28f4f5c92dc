/*
 * Writes one property value to a device and reports success or failure to a
 * PropertyUpdateListener, waiting for the device's echo when the write went through the cloud.
 * updateProperty stops device polling, logs a start entry, stores the listener and issues the
 * write. The completion callback then reports directly (LAN path, error, or missing device or
 * property) or calls checkForEcho. checkForEcho posts an EchoCheckRunnable on a shared main-thread
 * handler. The runnable fetches the latest datapoint once a second until one is flagged as an echo
 * or retries run out, and outcomes pass through onEchoedSuccessfully, which calls the listener a
 * second later. The echo timer and the log parameter map are static, so overlapping checks from
 * any instance share and overwrite them.
 */
package com.belnonex.cooljitsu.propertyutils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.ViewModel;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.LogglyWrapper;
import com.belnonex.cooljitsu.device.FujitsuDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyUpdateUtils {

    private static final String LOG_TAG = "PropertyUpdateUtils";
    /**
     * Start of the current echo check in System.nanoTime units. It is reset by each check and read
     * by every runnable, so concurrent checks report elapsed time from the latest start.
     */
    private static long mEchoCheckStartTime = 0;
    /**
     * Log parameters for the echo check in progress. checkForEcho clears and refills it with name
     * and value, and outcome branches add elapsed_time and, on failure, error.
     */
    private static HashMap<String, String> mEchoCheckParamsMap = new HashMap<>();

    public static interface PropertyUpdateListener {
        void onPropertyUpdated(String deviceDsn, String propName, boolean success);

        void onPropertyChanged(String propName);
    }

    /**
     * Replaced on every updateProperty call, so the delayed echo notification goes to whichever
     * listener was set last.
     */
    private PropertyUpdateListener propertyUpdateListener = null;

    /**
     * Shared by all echo runnables and bound to the main Looper, so echo checks and their retries
     * run on the main thread.
     */
    private static Handler echoHandler = new Handler(Looper.getMainLooper());

    private void setEchoCheckStartTime() {
        mEchoCheckStartTime = System.nanoTime();
    }

    /**
     * Converts the nanosecond difference to rounded milliseconds. For example, 1,234,600,000 ns
     * gives 1234.6 and rounds to 1235.
     */
    private static long getEchoCheckElapsedTimeInMilliSecs() {
        return Math.round((System.nanoTime() - mEchoCheckStartTime) / 1000000.0);
    }

    /**
     * Builds {"dsn": dsn, "property_set": {type: {params}}} and writes it through LogglyWrapper. A
     * null dsn leaves the dsn key out, because org.json drops a key put with a null value. A
     * JSONException is logged and swallowed.
     */
    private static void sendLoggly(String dsn, String type, HashMap<String, String> paramsMap) {
        try {
            JSONObject json = new JSONObject();
            for (String key : paramsMap.keySet()) {
                json.put(key, paramsMap.get(key));
            }
            JSONObject operationType = new JSONObject().put(type, json);
            JSONObject param = new JSONObject().put("dsn", dsn).put("property_set", operationType);
            LogglyWrapper.d("Android", param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(LOG_TAG, "sendLoggly: failed to send loggly entry");
        }
    }

    /**
     * Called for failures as well as successes. The listener is read from the field when the
     * delayed runnable runs on the main thread, one second later, and is skipped if it is null.
     */
    private void onEchoedSuccessfully(final String deviceKey, final String propertyName, final boolean result) {
        AylaLog.d(LOG_TAG, "onEchoedSuccessfully: " + propertyName + " for device " + deviceKey + ", result " + result);
        // Extra timestamped logging applies only to these three property names.
        if (propertyName.equals("device_name") || propertyName.equals("building_name") || propertyName.equals("refresh")) {
            AylaLog.d(LOG_TAG, "(PropUpdateStamp)onEchoedSuccessfully: property " + propertyName + (result ? ", echo success" : ", echo failure")
                    + " -- [" + getCurSystemTime() + "]");
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (propertyUpdateListener != null) {
                    propertyUpdateListener.onPropertyUpdated(deviceKey, propertyName, result);
                }
            }
        }, 1000L);


    }

    /**
     * propertyValue must be non-null because its toString is logged at once. Direct results in the
     * callback go to the listener passed here, while echo results go through the stored field.
     */
    public void updateProperty(final FujitsuDevice fujitsuDevice, final String propertyName,
                               final Object propertyValue, PropertyUpdateListener propertyUpdateListener) {
        fujitsuDevice.stopPolling();

        // log start
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("name", propertyName);
        paramsMap.put("property", propertyValue.toString());


        sendLoggly(fujitsuDevice.getDevice().getDsn(), "start", paramsMap);

        this.propertyUpdateListener = propertyUpdateListener;

        ViewModel.SetDatapointListener setDatapointListener = new ViewModel.SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint newDatapoint, AylaError error) {
                if (propertyName.equals("device_name") || propertyName.equals("building_name") || propertyName.equals("refresh")) {
                    AylaLog.d(LOG_TAG, "(PropUpdateStamp)setDatapointComplete: property " + propertyName +
                            " updated to " + propertyValue.toString() + " -- [" + getCurSystemTime() + "]");
                }
                // A missing device or property object ends the update as a failure without any
                // echo check.
                if (null != fujitsuDevice.getDevice()
                        && null != fujitsuDevice.getDevice().getProperty(propertyName)) {
                    // Waits for an echo only when the property was not last updated over LAN and
                    // LAN mode is off. Otherwise the write result is final and is reported at once
                    // from the error value.
                    if (!fujitsuDevice.getDevice().getProperty(propertyName).getLastUpdateSource().equals(AylaDevice.DataSource.LAN)
                            && !fujitsuDevice.getDevice().isLanModeActive()) {
                        AylaLog.d(LOG_TAG, "setDatapointComplete: check for echo"+fujitsuDevice.getDeviceKey()+", dataSource is Cloud ");
                        checkForEcho(propertyName, propertyValue, fujitsuDevice, error);
                    } else {
                        // no need to check for echo
                        AylaLog.d(LOG_TAG, "setDatapointComplete: no need to check for echo " + fujitsuDevice.getDeviceKey()+", dataSource is sameLan");
                        if (null != error) {
                            AylaLog.e(LOG_TAG, "setDatapointComplete: got error " +
                                    (TextUtils.isEmpty(error.getMessage()) ? error.getLocalizedMessage() : error.getMessage()));
                            propertyUpdateListener.onPropertyUpdated(fujitsuDevice.getDeviceKey(), propertyName, false);
                        } else {
                            propertyUpdateListener.onPropertyUpdated(fujitsuDevice.getDeviceKey(), propertyName, true);
                        }
                    }
                } else {
                    AylaLog.e(LOG_TAG, "setDatapointComplete: unavailable device or property object for device " +
                            fujitsuDevice.getDeviceKey() + " and property " + propertyName);
                    propertyUpdateListener.onPropertyUpdated(fujitsuDevice.getDeviceKey(), propertyName, false);
                }
            }
        };
        // Issues the write. All reporting happens in the callback above.
        fujitsuDevice.setProperty(propertyName, propertyValue, setDatapointListener);

    }

    /**
     * Runs the command, through "su -c" when sudo is true, and returns its standard output with a
     * newline after each line. Any exception yields an empty string.
     */
    private static String executeCmd(String cmd, boolean sudo) {
        try {
            AylaLog.d(LOG_TAG, "executeCmd: " + cmd + (sudo ? ", with permissions" : " without permissions"));
            Process p;
            if (!sudo) {
                p = Runtime.getRuntime().exec(cmd);
            } else {
                p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            }
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder res = new StringBuilder();
            String s;
            while ((s = stdInput.readLine()) != null) {
                res.append(s).append("\n");
            }
            p.destroy();

            return res.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A write error restarts polling, logs a failure with elapsed time 0 and reports false through
     * the delayed path. On success it starts the echo timer and posts the first check with no
     * delay.
     */
    private void checkForEcho(final String propertyName, final Object propertyValue,
                              final FujitsuDevice fujitsuDevice, final AylaError error) {
        mEchoCheckParamsMap.clear();
        mEchoCheckParamsMap.put("name", propertyName);
        mEchoCheckParamsMap.put("property", propertyValue.toString());

        if (error != null) {
            AylaLog.d(LOG_TAG, "checkForEcho: " + propertyName + " failed to update, error - " + error.getDetailMessage());
            // property failed to update, notify immediately
            fujitsuDevice.startPolling();
            mEchoCheckParamsMap.put("elapsed_time", "0");
            mEchoCheckParamsMap.put("error", error.getDetailMessage());
            sendLoggly(fujitsuDevice.getDevice().getDsn(), "failure", mEchoCheckParamsMap);
            onEchoedSuccessfully(fujitsuDevice.getDeviceKey(), propertyName, false);
        } else {
            AylaLog.d(LOG_TAG, "checkForEcho: " + propertyName + " updated on cloud with success, wait for device now");
            // property updated on cloud, fetch from cloud
            AylaLog.d(LOG_TAG, "checkForEcho: device " + fujitsuDevice.getDeviceKey() + " for prop " + propertyName);
            setEchoCheckStartTime();
            echoHandler.post(new PropertyUpdateUtils.EchoCheckRunnable(this, propertyName, fujitsuDevice));
        }
    }

    /**
     * Local wall-clock time as HH:mm:ss, used only in log messages.
     */
    private String getCurSystemTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * Static so a queued retry holds no strong reference to the utils instance. The same runnable
     * object is reposted for each retry, so retryCount counts across all attempts of one check.
     */
    private static final class EchoCheckRunnable implements Runnable {
        /**
         * retryCount is incremented before this limit is tested, so a check makes the first fetch
         * plus up to 30 retries, roughly 31 fetches over about 30 seconds.
         */
        static final int RETRY_COUNT_MAX = 30;
        int retryCount = 0;
        WeakReference<PropertyUpdateUtils> updateUtilsWeakReference;
        String propertyName;
        FujitsuDevice fujitsuDevice;

        private EchoCheckRunnable(PropertyUpdateUtils updateUtils, String propName, FujitsuDevice fDevice) {
            updateUtilsWeakReference = new WeakReference<>(updateUtils);
            propertyName = propName;
            fujitsuDevice = fDevice;
        }

        @Override
        public void run() {
            AylaLog.d(LOG_TAG, "EchoCheckRunnable: running");
            final PropertyUpdateUtils updateUtils = updateUtilsWeakReference.get();
            // If the utils instance is gone, the check only logs a failure: no listener is
            // notified and no retry is scheduled.
            if (updateUtils == null) {
                AylaLog.e(LOG_TAG, "EchoCheckRunnable: critical error, handler is null.. creating a new handler to avoid problems");
                mEchoCheckParamsMap.put("elapsed_time", Long.toString(getEchoCheckElapsedTimeInMilliSecs()));
                mEchoCheckParamsMap.put("error", "property update utils no longer available");
                sendLoggly(fujitsuDevice.getDevice().getDsn(), "echo_failure", mEchoCheckParamsMap);
            } else {
                AylaDevice device = fujitsuDevice.getDevice();
                // With no device there is nothing to fetch, so the check reports failure at once.
                if (device == null) {
                    AylaLog.e(LOG_TAG, "EchoCheckRunnable: device is no longer available");
                    updateUtils.onEchoedSuccessfully(fujitsuDevice.getDeviceKey(), propertyName, false);
                    mEchoCheckParamsMap.put("elapsed_time", Long.toString(getEchoCheckElapsedTimeInMilliSecs()));
                    mEchoCheckParamsMap.put("error", "ac device no longer available");
                    // no device, so no dsn is available
                    sendLoggly(null, "echo_failure", mEchoCheckParamsMap);
                } else if (fujitsuDevice.isVirtualDevice() && !fujitsuDevice.getDeviceKey().contains("0016")) {
                    // Virtual devices whose key lacks the substring "0016" skip the wait and are
                    // reported as a successful echo.
                    AylaLog.w(LOG_TAG, "EchoCheckRunnable: device is virtual, do not wait for echo");
                    // device is virtual, don't wait for echo. consider property update complete
                    mEchoCheckParamsMap.put("elapsed_time", Long.toString(getEchoCheckElapsedTimeInMilliSecs()));
                    sendLoggly(fujitsuDevice.getDevice().getDsn(), "echo_success", mEchoCheckParamsMap);
                    updateUtils.onEchoedSuccessfully(fujitsuDevice.getDeviceKey(), propertyName, true);
                } else {
                    AylaProperty property = device.getProperty(propertyName);
                    Response.Listener<AylaDatapoint[]> successListener = new Response.Listener<AylaDatapoint[]>() {
                        @Override
                        public void onResponse(AylaDatapoint[] response) {
                            // Each successful fetch either finishes the check or schedules the
                            // next retry.
                            checkDatapointForEcho(response, updateUtils);
                        }
                    };

                    // A fetch error ends the check as a failure without further retries.
                    ErrorListener errorListener = new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            mEchoCheckParamsMap.put("elapsed_time", Long.toString(getEchoCheckElapsedTimeInMilliSecs()));
                            mEchoCheckParamsMap.put("error", error != null ? error.getDetailMessage() : "ayla error info not available");
                            sendLoggly(fujitsuDevice.getDevice().getDsn(), "echo_failure", mEchoCheckParamsMap);
                            updateUtils.onEchoedSuccessfully(fujitsuDevice.getDeviceKey(), propertyName, false);
                        }
                    };
                    // Asks for a single datapoint, the latest one, which checkDatapointForEcho
                    // inspects.
                    property.fetchDatapoints(1, null, null, successListener, errorListener);
                }
            }
        }

        /**
         * Only the first datapoint is examined. An echo flag finishes with success, while a
         * non-echo or an empty array leads to a retry.
         */
        private void checkDatapointForEcho(AylaDatapoint[] response, PropertyUpdateUtils updateUtils) {
            if (response.length > 0) {
                if (response[0].isEcho()) {
                    AylaLog.d(LOG_TAG, "checkDatapointForEcho: echo response " + response[0].toString());
                    mEchoCheckParamsMap.put("elapsed_time", Long.toString(getEchoCheckElapsedTimeInMilliSecs()));
                    sendLoggly(fujitsuDevice.getDevice().getDsn(), "echo_success", mEchoCheckParamsMap);
                    // got the response, notify now
                    updateUtils.onEchoedSuccessfully(fujitsuDevice.getDeviceKey(), propertyName, true);
                } else {
                    // retry
                    String createdDate = "unknown";
                    // Prefers the device-side creation time over the cloud one, for logging only.
                    if (response[0].getCreatedAtFromDevice() != null) {
                        createdDate = "from device at " + response[0].getCreatedAtFromDevice().toString();
                    } else if (response[0].getCreatedAt() != null) {
                        createdDate = "from cloud at " + response[0].getCreatedAt().toString();
                    }
                    AylaLog.d(LOG_TAG, "checkDatapointForEcho: echo false, attempt " + retryCount +
                            " for device " + fujitsuDevice.getDeviceKey() + " and property " + propertyName +
                            ", " + createdDate);
                    retryEchoCheck(updateUtils);
                }
            } else {
                // retry
                AylaLog.d(LOG_TAG, "checkDatapointForEcho: no data points fetched");
                retryEchoCheck(updateUtils);
            }
        }

        /**
         * Counts the attempt, then either reschedules this runnable in one second or, past
         * RETRY_COUNT_MAX, logs and reports failure.
         */
        private void retryEchoCheck(PropertyUpdateUtils updateUtils) {
            retryCount++;
            if (retryCount <= RETRY_COUNT_MAX) {
                // Removing queued copies of this runnable first keeps at most one pending retry
                // for the check on the shared handler.
                echoHandler.removeCallbacks(this);
                echoHandler.postDelayed(this,
                        1000);
            } else {
                AylaLog.d(LOG_TAG, "retryEchoCheck: retries exhausted. Begin polling properties again");
                mEchoCheckParamsMap.put("elapsed_time", Long.toString(getEchoCheckElapsedTimeInMilliSecs()));
                mEchoCheckParamsMap.put("error", "echo retries exhausted");
                sendLoggly(fujitsuDevice.getDevice().getDsn(), "echo_failure", mEchoCheckParamsMap);

                // notify
                updateUtils.onEchoedSuccessfully(fujitsuDevice.getDeviceKey(), propertyName, false);
            }
        }
    }
}
