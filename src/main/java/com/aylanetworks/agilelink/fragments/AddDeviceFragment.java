package com.aylanetworks.agilelink.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;

import com.android.internal.util.Predicate;
import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistration;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.aylanetworks.aylasdk.util.AylaPredicate;

/**
 * Base of the screens that add an AC over Wi-Fi (ManualModeFragment, WPSConnectFragment): the
 * phone's current Wi-Fi and the steps of the SDK's AylaSetup, one AylaSetup per setup run.
 */
public class AddDeviceFragment extends Fragment implements DialogInterface.OnCancelListener {
    private static final String LOG_TAG = "AddDeviceFragment";
    private static final int SCAN_TIMEOUT = 10;
    private static final int CONNECT_TIMEOUT = 20;
    private static final int CONFIRM_TIMEOUT = 60;

    protected WifiManager _wifiManager;
    /** The phone's current Wi-Fi network, "" when none. */
    protected String _ssid = "";
    protected String _bssid;
    protected AylaSetupDevice _setupDevice;
    protected String _setupToken;
    /** True once the phone has joined the device's access point, until exitSetup. */
    protected boolean _needsExit;

    private AylaSetup _aylaSetup;

    /**
     * Reads the phone's current Wi-Fi network into _ssid and _bssid.
     */
    protected void updateConnectionInfo() {
        if (_wifiManager == null) {
            _wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo info = _wifiManager.getConnectionInfo();
        String ssid = (info != null) ? info.getSSID() : null;
        _ssid = (ssid != null) ? ssid.replace("\"", "") : "";
        _bssid = (info != null) ? info.getBSSID() : null;
    }

    /**
     * The AylaSetup of this run, created on first use; null (after telling errorListener) when the
     * SDK can't start a setup.
     */
    private AylaSetup getAylaSetup(ErrorListener errorListener) {
        if (_aylaSetup == null) {
            try {
                _aylaSetup = new AylaSetup(AMAPCore.sharedInstance().getContext(), AMAPCore.sharedInstance().getSessionManager());
            } catch (AylaError error) {
                errorListener.onErrorResponse(error);
            }
        }
        return _aylaSetup;
    }

    /**
     * Phone-side scan for the access points of ACs waiting to be set up.
     */
    protected void doScan(Response.Listener<ScanResult[]> listener, ErrorListener errorListener) {
        AylaSetup setup = getAylaSetup(errorListener);
        if (setup != null) {
            final String regex = AMAPCore.sharedInstance().getSessionParameters().deviceSsidRegex;
            setup.scanForAccessPoints(SCAN_TIMEOUT, new Predicate<ScanResult>() {
                @Override
                public boolean apply(ScanResult scanResult) {
                    return scanResult.SSID != null && scanResult.SSID.matches(regex);
                }
            }, listener, errorListener);
        }
    }

    /**
     * Joins the phone to the AC's access point.
     */
    protected void connectToDeviceAP(String deviceSsid, String password, AylaSetup.WifiSecurityType securityType,
                                     Response.Listener<AylaSetupDevice> listener, ErrorListener errorListener) {
        AylaSetup setup = getAylaSetup(errorListener);
        if (setup != null) {
            setup.connectToNewDevice(deviceSsid, password, securityType, CONNECT_TIMEOUT, listener, errorListener);
        }
    }

    /**
     * Asks the AC to scan for the Wi-Fi networks it can see.
     */
    protected void deviceScanForNetworks(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaSetup setup = getAylaSetup(errorListener);
        if (setup != null) {
            setup.startDeviceScanForAccessPoints(listener, errorListener);
        }
    }

    /**
     * The networks the AC has found, without nameless ones.
     */
    protected void fetchDeviceScannedNetworks(Response.Listener<AylaWifiScanResults> listener, ErrorListener errorListener) {
        AylaSetup setup = getAylaSetup(errorListener);
        if (setup != null) {
            setup.fetchDeviceAccessPoints(new AylaPredicate<AylaWifiScanResults.Result>() {
                @Override
                public boolean test(AylaWifiScanResults.Result result) {
                    return result.ssid != null && !result.ssid.isEmpty();
                }
            }, listener, errorListener);
        }
    }

    /**
     * Sends the home network's name and password, with the setup token, to the AC.
     */
    protected void connectDeviceToService(String ssid, String password, String setupToken,
                                          Response.Listener<AylaWifiStatus> listener, ErrorListener errorListener) {
        AylaSetup setup = getAylaSetup(errorListener);
        if (setup != null) {
            setup.connectDeviceToService(ssid, password, setupToken, null, null, CONFIRM_TIMEOUT, listener, errorListener);
        }
    }

    /**
     * Brings the phone back to the network it was on before setup; the caller confirms the AC's
     * connection (confirmDeviceConnection) once it is back.
     */
    protected void connectMobileToOriginalNetworkAndConfirmDeviceConnection(Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                                                            ErrorListener errorListener) {
        AylaSetup setup = getAylaSetup(errorListener);
        if (setup != null) {
            setup.reconnectToOriginalNetwork(CONNECT_TIMEOUT, listener, errorListener);
        }
    }

    /**
     * Asks the cloud whether the AC with this DSN has connected with this setup token.
     */
    protected void confirmDeviceConnection(String dsn, String setupToken, Response.Listener<AylaSetupDevice> listener,
                                           ErrorListener errorListener) {
        AylaSetup setup = getAylaSetup(errorListener);
        if (setup != null) {
            setup.confirmDeviceConnected(CONFIRM_TIMEOUT, dsn, setupToken, listener, errorListener);
        }
    }

    /**
     * Ends the setup run (the phone leaves the AC's access point).
     */
    protected void exitSetup() {
        if (_aylaSetup != null) {
            _aylaSetup.exitSetup(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    AylaLog.d(LOG_TAG, "exitSetup: done");
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    AylaLog.e(LOG_TAG, "exitSetup: " + error.getDetailMessage());
                }
            });
            _aylaSetup = null;
        }
        _needsExit = false;
    }

    protected AylaRegistration getAylaRegistration() {
        return AMAPCore.sharedInstance().getDeviceManager().getAylaRegistration();
    }

    protected void dismissWaitDialog() {
        MainActivity.getInstance().dismissWaitDialog();
    }

    /**
     * A cancelled dialog of the setup ends the setup.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dismissWaitDialog();
        exitSetup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_needsExit) {
            exitSetup();
        }
    }
}
