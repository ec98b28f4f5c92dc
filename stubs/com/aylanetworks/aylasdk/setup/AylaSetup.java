// Stand-in for the setup part of the cloud SDK (com.aylanetworks.aylasdk.setup), written from how
// this project calls it. A new air conditioner is one of the seed's "newDevices": with a
// "setup_ssid" it announces that access point, which the phone finds in its own Wi-Fi scan
// (WifiManager). The phone joins it through WifiManager, the AC reports the networks it sees (the
// phone's scan less setup SSIDs) and joins one of the seed's "routers" when given its password.
// What the AC has been told is kept on its "newDevices" entry ("joined_ssid", "setup_token"), which
// AylaRegistration reads.
package com.aylanetworks.aylasdk.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.android.internal.util.Predicate;
import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.StubCloud;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;
import com.aylanetworks.aylasdk.error.NetworkError;
import com.aylanetworks.aylasdk.util.AylaPredicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AylaSetup {
    public interface DeviceWifiStateChangeListener {
        void wifiStateChanged(String currentState);
    }

    public enum WifiSecurityType { NONE, WEP, WPA, WPA2 }

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DeviceWifiStateChangeListener> listeners = new ArrayList<>();
    /** Requests not yet answered; exitSetup cancels them. */
    private final List<AylaAPIRequest> requests = new ArrayList<>();
    /** The "newDevices" entry of the AC whose access point the phone joined. */
    private JSONObject setupDevice;
    private int deviceNetworkId = -1;
    private List<ScanResult> deviceScan = new ArrayList<>();
    /** The phone's network before it joined the device. */
    private String originalSsid;
    private String originalBssid;
    private int originalNetworkId;

    public AylaSetup(Context context, AylaSessionManager sessionManager) throws AylaError {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new InternalError("Wi-Fi is not available on this phone");
        }
    }

    public void addListener(DeviceWifiStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceWifiStateChangeListener listener) {
        listeners.remove(listener);
    }

    /** Scans with the phone and returns the access points the filter accepts. */
    public AylaAPIRequest scanForAccessPoints(int timeoutSec, final Predicate<ScanResult> filter,
                                              Response.Listener<ScanResult[]> listener,
                                              ErrorListener errorListener) {
        return scan(timeoutSec, new AylaPredicate<ScanResult>() {
            @Override
            public boolean test(ScanResult result) {
                return filter.apply(result);
            }
        }, listener, errorListener);
    }

    /** Scans with the phone and returns the access points whose whole SSID matches regex. */
    public AylaAPIRequest scanAPsWithRegex(int timeoutSec, final String regex,
                                           Response.Listener<ScanResult[]> listener,
                                           ErrorListener errorListener) {
        return scan(timeoutSec, new AylaPredicate<ScanResult>() {
            @Override
            public boolean test(ScanResult result) {
                return result.SSID != null && result.SSID.matches(regex);
            }
        }, listener, errorListener);
    }

    /** Joins the phone to the new device's access point. */
    public AylaAPIRequest connectToNewDevice(final String deviceSsid, String password,
                                             WifiSecurityType securityType, int timeoutSec,
                                             Response.Listener<AylaSetupDevice> listener,
                                             ErrorListener errorListener) {
        final AylaAPIRequest<AylaSetupDevice> request = request(listener, errorListener);
        final JSONObject device = newDevice("setup_ssid", deviceSsid);
        if (device == null || device.has("joined_ssid") || !inRange(deviceSsid)) {
            return request.deliverError(new NetworkError("Timed out connecting to " + deviceSsid, null),
                    timeoutSec * 1000L);
        }
        if (originalSsid == null) {
            originalSsid = phoneSsid(wifiManager);
            originalBssid = wifiManager.getConnectionInfo().getBSSID();
            originalNetworkId = wifiManager.getConnectionInfo().getNetworkId();
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(deviceSsid);
        if (securityType == WifiSecurityType.NONE || securityType == WifiSecurityType.WEP) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (securityType == WifiSecurityType.WEP) {
                config.wepKeys[0] = quoted(password);
            }
        } else {
            config.preSharedKey = quoted(password);
        }
        config.networkId = wifiManager.addNetwork(config);
        deviceNetworkId = config.networkId;
        join(config, new WifiManager.ActionListener() {
            @Override
            public void onSuccess() {
                setupDevice = device;
                request.deliver(new AylaSetupDevice(device.optString("dsn")));
            }

            @Override
            public void onFailure(int reason) {
                request.deliverError(new NetworkError("Could not join " + deviceSsid + " (reason " + reason + ")", null));
            }
        });
        return request;
    }

    /** Asks the device to scan for the networks around it. */
    public AylaAPIRequest startDeviceScanForAccessPoints(Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                         ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = request(listener, errorListener);
        if (setupDevice == null) {
            return request.deliverError(new InternalError("Not connected to a setup device"));
        }
        // The AC sees what the phone sees, less the setup access points of the new devices.
        deviceScan = new ArrayList<>();
        for (ScanResult result : scanResults()) {
            if (newDevice("setup_ssid", result.SSID) == null) {
                deviceScan.add(result);
            }
        }
        return request.deliver(new AylaAPIRequest.EmptyResponse());
    }

    public AylaAPIRequest fetchDeviceAccessPoints(final Predicate<AylaWifiScanResults.Result> filter,
                                                  Response.Listener<AylaWifiScanResults> listener,
                                                  ErrorListener errorListener) {
        return fetchDeviceAccessPoints(new AylaPredicate<AylaWifiScanResults.Result>() {
            @Override
            public boolean test(AylaWifiScanResults.Result result) {
                return filter.apply(result);
            }
        }, listener, errorListener);
    }

    /** Returns the networks the device found in its last scan that the filter accepts. */
    public AylaAPIRequest fetchDeviceAccessPoints(AylaPredicate<AylaWifiScanResults.Result> filter,
                                                  Response.Listener<AylaWifiScanResults> listener,
                                                  ErrorListener errorListener) {
        AylaAPIRequest<AylaWifiScanResults> request = request(listener, errorListener);
        if (setupDevice == null) {
            return request.deliverError(new InternalError("Not connected to a setup device"));
        }
        List<AylaWifiScanResults.Result> results = new ArrayList<>();
        for (ScanResult scanResult : deviceScan) {
            AylaWifiScanResults.Result result = new AylaWifiScanResults.Result();
            result.ssid = scanResult.SSID;
            result.signal = scanResult.level;
            result.security = securityOf(scanResult.capabilities);
            if (filter.test(result)) {
                results.add(result);
            }
        }
        return request.deliver(new AylaWifiScanResults(results.toArray(new AylaWifiScanResults.Result[0])));
    }

    /**
     * Sends the device to a home network. It joins when the seed's "routers" has that network
     * and, unless it is open, the same password; a wrong one fails with "IncorrectKey" in the
     * detail, and the device stays on its access point.
     */
    public AylaAPIRequest connectDeviceToService(String ssid, String password, String setupToken,
                                                 Double latitude, Double longitude, int timeoutSec,
                                                 Response.Listener<AylaWifiStatus> listener,
                                                 ErrorListener errorListener) {
        AylaAPIRequest<AylaWifiStatus> request = request(listener, errorListener);
        if (setupDevice == null) {
            return request.deliverError(new InternalError("Not connected to a setup device"));
        }
        JSONObject router = null;
        JSONArray routers = StubCloud.get().seed().optJSONArray("routers");
        for (int i = 0; routers != null && i < routers.length(); i++) {
            if (routers.optJSONObject(i).optString("ssid").equals(ssid)) {
                router = routers.optJSONObject(i);
            }
        }
        if (router == null) {
            return request.deliverError(new InternalError("Setup device could not join " + ssid + ": NetworkNotFound"),
                    timeoutSec * 1000L);
        }
        if (!"NONE".equalsIgnoreCase(router.optString("security"))
                && !router.optString("password").equals(password)) {
            return request.deliverError(new InternalError("Setup device could not join " + ssid + ": IncorrectKey"));
        }
        synchronized (StubCloud.get()) {
            try {
                setupDevice.put("joined_ssid", ssid);
                setupDevice.put("setup_token", setupToken);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        notifyWifiState(setupDevice.optString("dsn") + " joined " + ssid);
        return request.deliver(new AylaWifiStatus(setupDevice.optString("dsn"), ssid));
    }

    /** Joins the phone back to the network it was on before it joined the device. */
    public AylaAPIRequest reconnectToOriginalNetwork(int timeoutSec,
                                                     Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                     ErrorListener errorListener) {
        final AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = request(listener, errorListener);
        if (originalSsid == null || originalSsid.equals(phoneSsid(wifiManager))) {
            return request.deliver(new AylaAPIRequest.EmptyResponse());
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(originalSsid);
        config.BSSID = originalBssid;
        config.networkId = originalNetworkId;
        join(config, new WifiManager.ActionListener() {
            @Override
            public void onSuccess() {
                request.deliver(new AylaAPIRequest.EmptyResponse());
            }

            @Override
            public void onFailure(int reason) {
                request.deliverError(new NetworkError("Could not rejoin the original network (reason " + reason + ")", null));
            }
        });
        return request;
    }

    /**
     * Asks the cloud whether the device has connected with this setup token; if it has not, the
     * error comes when the timeout is up. The phone must be off the device's access point to
     * reach the cloud.
     */
    public AylaAPIRequest confirmDeviceConnected(int timeoutSec, String dsn, String setupToken,
                                                 Response.Listener<AylaSetupDevice> listener,
                                                 ErrorListener errorListener) {
        AylaAPIRequest<AylaSetupDevice> request = request(listener, errorListener);
        JSONObject device = newDevice("dsn", dsn);
        if (device != null && device.optString("setup_ssid").equals(phoneSsid(wifiManager))) {
            return request.deliverError(new NetworkError("No Internet connection on the device's access point", null));
        }
        if (device == null || !device.optString("setup_token").equals(setupToken)) {
            return request.deliverError(new InternalError("Device " + dsn + " has not connected to the service"),
                    timeoutSec * 1000L);
        }
        return request.deliver(new AylaSetupDevice(dsn));
    }

    /**
     * Cancels what is still pending, puts the phone back on its original network if it is still
     * on the device's access point, and forgets the device's access point.
     */
    public void exitSetup(final Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                          final ErrorListener errorListener) {
        for (AylaAPIRequest request : requests) {
            request.cancel();
        }
        requests.clear();
        if (deviceNetworkId != -1) {
            wifiManager.removeNetwork(deviceNetworkId);
            deviceNetworkId = -1;
        }
        setupDevice = null;
        deviceScan = new ArrayList<>();
        reconnectToOriginalNetwork(20, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                originalSsid = null;
                listener.onResponse(response);
            }
        }, errorListener);
    }

    private <T> AylaAPIRequest<T> request(Response.Listener<T> listener, ErrorListener errorListener) {
        AylaAPIRequest<T> request = new AylaAPIRequest<>(listener, errorListener);
        requests.add(request);
        return request;
    }

    /**
     * Starts a phone scan and answers with the results once Android reports them, or after the
     * timeout with the results it already has (Android may throttle scans).
     */
    private AylaAPIRequest scan(int timeoutSec, final AylaPredicate<ScanResult> filter,
                                Response.Listener<ScanResult[]> listener, ErrorListener errorListener) {
        final AylaAPIRequest<ScanResult[]> request = request(listener, errorListener);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            private boolean done;

            @Override
            public void onReceive(Context c, Intent intent) {
                if (done) {
                    return;
                }
                done = true;
                context.unregisterReceiver(this);
                List<ScanResult> found = new ArrayList<>();
                for (ScanResult result : scanResults()) {
                    if (filter.test(result)) {
                        found.add(result);
                    }
                }
                request.deliver(found.toArray(new ScanResult[0]));
            }
        };
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                receiver.onReceive(context, null);
            }
        }, timeoutSec * 1000L);
        return request;
    }

    /**
     * Joins the phone to a network. Apps without the system's network-settings permission get a
     * SecurityException from connect and fall back to enableNetwork.
     */
    private void join(WifiConfiguration config, WifiManager.ActionListener listener) {
        try {
            wifiManager.connect(config, listener);
        } catch (SecurityException e) {
            if (wifiManager.enableNetwork(config.networkId, true)) {
                listener.onSuccess();
            } else {
                listener.onFailure(0); // WifiManager's generic error code
            }
        }
        notifyWifiState("Phone joining " + config.SSID);
    }

    private void notifyWifiState(String state) {
        for (DeviceWifiStateChangeListener listener : new ArrayList<>(listeners)) {
            listener.wifiStateChanged(state);
        }
    }

    private List<ScanResult> scanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        return results != null ? results : Collections.<ScanResult>emptyList();
    }

    private boolean inRange(String ssid) {
        for (ScanResult result : scanResults()) {
            if (ssid.equals(result.SSID)) {
                return true;
            }
        }
        return false;
    }

    /** The seed's "newDevices" entry whose key has this value, or null. */
    private static JSONObject newDevice(String key, String value) {
        synchronized (StubCloud.get()) {
            JSONArray newDevices = StubCloud.get().seed().optJSONArray("newDevices");
            for (int i = 0; newDevices != null && i < newDevices.length(); i++) {
                JSONObject device = newDevices.optJSONObject(i);
                if (device.has(key) && device.optString(key).equals(value)) {
                    return device;
                }
            }
            return null;
        }
    }

    /** The SSID the phone is on, without the quotes Android puts round it. */
    static String phoneSsid(WifiManager wifiManager) {
        return unquoted(wifiManager.getConnectionInfo().getSSID());
    }

    private static String unquoted(String ssid) {
        return ssid == null ? null : ssid.replaceAll("^\"|\"$", "");
    }

    private static String quoted(String text) {
        return "\"" + text + "\"";
    }

    private static String securityOf(String capabilities) {
        if (capabilities == null) {
            return "None";
        } else if (capabilities.contains("WPA2")) {
            return "WPA2_Personal";
        } else if (capabilities.contains("WPA")) {
            return "WPA_Personal";
        } else if (capabilities.contains("WEP")) {
            return "WEP";
        }
        return "None";
    }
}
