/*
 * Routes Wi-Fi device setup through one of two Ayla SDK setup classes, picked by whether both the
 * running OS and the app's target SDK are at API level Q or newer. The constructor creates only
 * the matching setup object and registers this wrapper as its Wi-Fi state listener. Every public
 * call then re-checks isAndroid10, forwards its arguments to that object and returns its
 * AylaAPIRequest. The wrapper keeps no setup state of its own, so the order of calls is whatever
 * the SDK setup object requires. exitSetup unhooks the listener and ends setup, and onDestroy
 * drops the active setup object.
 */
package com.lormevik.aylasdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetupAndroidPre10;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.aylanetworks.aylasdk.util.AylaPredicate;
import com.aylanetworks.aylasdk.util.SystemInfoUtils;

/**
 * Implements both listener interfaces so the single wifiStateChanged method serves whichever setup
 * object the constructor creates.
 */
public class FGLAylaSetupWrapper implements AylaSetup.DeviceWifiStateChangeListener,
        AylaSetupAndroidPre10.DeviceWifiStateChangeListener {
    private static final String TAG = "FGLAylaSetupWrapper";
    /**
     * Only one of these two fields is non-null after construction: mAylaSetup when isAndroid10 was
     * true, otherwise mAylaSetupPre10.
     */
    private AylaSetup mAylaSetup;
    private AylaSetupAndroidPre10 mAylaSetupPre10;
    private Context mContext;

    /**
     * Both conditions are needed, so a running OS at API Q or higher is not enough on its own: an
     * app targeting SDK 28 on an Android 10 phone gets false and takes the pre-10 path.
     */
    public static boolean isAndroid10(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && SystemInfoUtils.getTargetSdkVersion(context) >= Build.VERSION_CODES.Q;
    }

    /**
     * If the SDK setup object cannot be created, the AylaError propagates and no wrapper is
     * returned.
     */
    public FGLAylaSetupWrapper(Context context) throws AylaError {
        mContext = context;
        if (isAndroid10(mContext)) {
            setupForAndroid10();
        } else {
            setupForAndroidPre10();
        }
    }

    public AylaAPIRequest scanAPsWithRegex(int timeoutSec,
                               String regex,
                               Response.Listener<ScanResult[]> listener,
                               ErrorListener errorListener) {
        // This branch must match the constructor's choice because the other field is null, and it
        // does as long as isAndroid10 gives the same answer as it did at construction.
        if (isAndroid10(mContext)) {
            return mAylaSetup.scanAPsWithRegex(timeoutSec, regex, listener, errorListener);
        }

        return mAylaSetupPre10.scanAPsWithRegex(timeoutSec, regex, listener, errorListener);
    }

    public AylaAPIRequest connectToNewDevice(String deviceSsid,
                                 String network_ssid,
                                 String security_type,
                                 int timeoutSec,
                                 Response.Listener<AylaSetupDevice> listener,
                                 ErrorListener errorListener) {
        if (isAndroid10(mContext)) {
            // security_type must be the exact name of a WifiSecurityType constant, since valueOf
            // throws IllegalArgumentException for any other string and NullPointerException for
            // null. The two setup classes declare separate enum types, so the string is parsed
            // against the one for the active path.
            AylaSetup.WifiSecurityType type = AylaSetup.WifiSecurityType.valueOf(security_type);
            return mAylaSetup.connectToNewDevice(deviceSsid, network_ssid, type, timeoutSec, listener, errorListener);
        }

        AylaSetupAndroidPre10.WifiSecurityType type = AylaSetupAndroidPre10.WifiSecurityType.valueOf(security_type);
        return mAylaSetupPre10.connectToNewDevice(deviceSsid, network_ssid, type, timeoutSec, listener, errorListener);
    }

    public AylaAPIRequest startDeviceScanForAccessPoints(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        if (isAndroid10(mContext)) {
            return mAylaSetup.startDeviceScanForAccessPoints(listener, errorListener);
        }

        return mAylaSetupPre10.startDeviceScanForAccessPoints(listener, errorListener);
    }

    public AylaAPIRequest fetchDeviceAccessPoints(AylaPredicate<AylaWifiScanResults.Result> predicate,
                                      Response.Listener<AylaWifiScanResults> listener,
                                      ErrorListener errorListener) {
        if (isAndroid10(mContext)) {
            return mAylaSetup.fetchDeviceAccessPoints(predicate, listener, errorListener);
        }

        return mAylaSetupPre10.fetchDeviceAccessPoints(predicate, listener, errorListener);
    }

    public AylaAPIRequest connectDeviceToService(String network_ssid,
                                     String password,
                                     String network_security_type,
                                     Double location_longitude,
                                     Double location_latitude,
                                     int device_scan_timeout,
                                     Response.Listener<AylaWifiStatus> listener,
                                     ErrorListener errorListener) {
        // Here the security type is passed on as a string, unlike connectToNewDevice, which parses
        // it into an enum first.
        if (isAndroid10(mContext)) {
            return mAylaSetup.connectDeviceToService(network_ssid, password,
                    network_security_type, location_longitude, location_latitude,
                    device_scan_timeout, listener, errorListener);
        }

        return mAylaSetupPre10.connectDeviceToService(network_ssid, password,
                network_security_type, location_longitude, location_latitude,
                device_scan_timeout, listener, errorListener);
    }

    public AylaAPIRequest reconnectToOriginalNetwork(int timeoutSec, Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        if (isAndroid10(mContext)) {
            return mAylaSetup.reconnectToOriginalNetwork(timeoutSec, listener, errorListener);
        }

        return mAylaSetupPre10.reconnectToOriginalNetwork(timeoutSec, listener, errorListener);
    }

    public AylaAPIRequest confirmDeviceConnected(int timeoutSec,
                                     String device_dsn,
                                     String device_setup_token,
                                     Response.Listener<AylaSetupDevice> listener,
                                     ErrorListener errorListener) {
        if (isAndroid10(mContext)) {
            return mAylaSetup.confirmDeviceConnected(timeoutSec, device_dsn, device_setup_token, listener, errorListener);
        }

        return mAylaSetupPre10.confirmDeviceConnected(timeoutSec, device_dsn, device_setup_token, listener, errorListener);

    }

    /**
     * This wrapper is removed as listener before the SDK is asked to exit, so no Wi-Fi state
     * notices arrive during teardown. On the pre-10 path the results go straight to the given
     * listeners, with no delay.
     */
    public void exitSetup(final Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                   final ErrorListener errorListener) {
        if (isAndroid10(mContext)) {
            exitSetupForAndroid10(successListener, errorListener);
        } else {
            mAylaSetupPre10.removeListener(this);
            mAylaSetupPre10.exitSetup(successListener, errorListener);
        }
    }

    // Delivers the exit results to the caller on the main thread after a 5 second delay.
    private void exitSetupForAndroid10(final Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                       final ErrorListener errorListener) {
        // The caller's listeners are wrapped rather than handed to the SDK, so the SDK's response
        // or error object is held back and then passed through unchanged.
        Response.Listener<AylaAPIRequest.EmptyResponse> successLis = new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(final AylaAPIRequest.EmptyResponse response) {
                // A new Handler bound to the main looper is created per callback, which is what
                // moves delivery off whatever thread the SDK calls back on.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        successListener.onResponse(response);
                    }
                }, 5000);
            }
        };

        ErrorListener errorLis = new ErrorListener() {
            @Override
            public void onErrorResponse(final AylaError error) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onErrorResponse(error);
                    }
                }, 5000);
            }
        };

        mAylaSetup.removeListener(this);
        mAylaSetup.exitSetup(successLis, errorLis);
    }

    /**
     * Releases only the active setup object and leaves the listener registered. Every other method
     * dereferences this field, so the wrapper must not be used again after this call.
     */
    public void onDestroy() {
        if (isAndroid10(mContext)) {
            mAylaSetup = null;
        } else {
            mAylaSetupPre10 = null;
        }
    }

    private void setupForAndroid10() throws AylaError {
        // The listener is added only after construction succeeds, using the session manager
        // obtained from AylaNetworkWrapper.
        mAylaSetup = new AylaSetup(mContext, AylaNetworkWrapper.getSessionManager());
        mAylaSetup.addListener(this);
    }

    private void setupForAndroidPre10() throws AylaError {
        mAylaSetupPre10 = new AylaSetupAndroidPre10(mContext, AylaNetworkWrapper.getSessionManager());
        mAylaSetupPre10.addListener(this);
    }

    @Override
    public void wifiStateChanged(String notice) {
        // Only logs the notice and reacts to no state change.
        AylaLog.d(TAG, "RUN wifiStateChanged -- " + notice);
    }
}
