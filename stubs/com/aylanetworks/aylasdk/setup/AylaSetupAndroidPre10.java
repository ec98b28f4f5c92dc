// Stand-in for the setup part of the cloud SDK (com.aylanetworks.aylasdk.setup), written from how
// this project calls it: the same setup steps for phones before Android 10, with its own listener
// and security types; it works through an AylaSetup.
package com.aylanetworks.aylasdk.setup;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.util.AylaPredicate;

import java.util.HashMap;
import java.util.Map;

public class AylaSetupAndroidPre10 {
    public interface DeviceWifiStateChangeListener {
        void wifiStateChanged(String currentState);
    }

    public enum WifiSecurityType { NONE, WEP, WPA, WPA2 }

    private final AylaSetup setup;
    private final Map<DeviceWifiStateChangeListener, AylaSetup.DeviceWifiStateChangeListener> listeners = new HashMap<>();

    public AylaSetupAndroidPre10(Context context, AylaSessionManager sessionManager) throws AylaError {
        setup = new AylaSetup(context, sessionManager);
    }

    public void addListener(final DeviceWifiStateChangeListener listener) {
        AylaSetup.DeviceWifiStateChangeListener forward = new AylaSetup.DeviceWifiStateChangeListener() {
            @Override
            public void wifiStateChanged(String currentState) {
                listener.wifiStateChanged(currentState);
            }
        };
        listeners.put(listener, forward);
        setup.addListener(forward);
    }

    public void removeListener(DeviceWifiStateChangeListener listener) {
        setup.removeListener(listeners.remove(listener));
    }

    public AylaAPIRequest scanAPsWithRegex(int timeoutSec, String regex, Response.Listener<ScanResult[]> listener,
                                           ErrorListener errorListener) {
        return setup.scanAPsWithRegex(timeoutSec, regex, listener, errorListener);
    }

    public AylaAPIRequest connectToNewDevice(String deviceSsid, String password, WifiSecurityType securityType,
                                             int timeoutSec, Response.Listener<AylaSetupDevice> listener,
                                             ErrorListener errorListener) {
        return setup.connectToNewDevice(deviceSsid, password, AylaSetup.WifiSecurityType.valueOf(securityType.name()),
                timeoutSec, listener, errorListener);
    }

    public AylaAPIRequest startDeviceScanForAccessPoints(Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                         ErrorListener errorListener) {
        return setup.startDeviceScanForAccessPoints(listener, errorListener);
    }

    public AylaAPIRequest fetchDeviceAccessPoints(AylaPredicate<AylaWifiScanResults.Result> filter,
                                                  Response.Listener<AylaWifiScanResults> listener,
                                                  ErrorListener errorListener) {
        return setup.fetchDeviceAccessPoints(filter, listener, errorListener);
    }

    public AylaAPIRequest connectDeviceToService(String ssid, String password, String setupToken, Double latitude,
                                                 Double longitude, int timeoutSec,
                                                 Response.Listener<AylaWifiStatus> listener,
                                                 ErrorListener errorListener) {
        return setup.connectDeviceToService(ssid, password, setupToken, latitude, longitude, timeoutSec, listener,
                errorListener);
    }

    public AylaAPIRequest reconnectToOriginalNetwork(int timeoutSec,
                                                     Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                     ErrorListener errorListener) {
        return setup.reconnectToOriginalNetwork(timeoutSec, listener, errorListener);
    }

    public AylaAPIRequest confirmDeviceConnected(int timeoutSec, String dsn, String setupToken,
                                                 Response.Listener<AylaSetupDevice> listener,
                                                 ErrorListener errorListener) {
        return setup.confirmDeviceConnected(timeoutSec, dsn, setupToken, listener, errorListener);
    }

    public void exitSetup(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        setup.exitSetup(listener, errorListener);
    }
}
