package com.belnonex.cooljitsu.registration;

import android.net.wifi.ScanResult;

import com.aylanetworks.aylasdk.setup.AylaSetup;

/**
 * Holds the Wi-Fi choices made while registering a device.
 */
public class RegistrationUtils {
    private AylaSetup.WifiSecurityType wifiSecurityType = AylaSetup.WifiSecurityType.NONE;
    private ScanResult[] wifiScanResults;
    private ScanResult result;
    /**
     * Static, so it is shared by all instances and not cleared by clearAllRegistrationCache.
     */
    private static String wifiPassword = null;

    public void clearAllRegistrationCache() {
        setResult(null);
        setWifiScanResults(null);
        // This resets to null, not the NONE default, so callers of getWifiSecurityType must handle
        // null.
        setWifiSecurityType(null);
    }

    public AylaSetup.WifiSecurityType getWifiSecurityType() {
        return wifiSecurityType;
    }

    public void setWifiSecurityType(AylaSetup.WifiSecurityType wifiSecurityType) {
        this.wifiSecurityType = wifiSecurityType;
    }

    ScanResult[] getWifiScanResults() {
        return wifiScanResults;
    }

    void setWifiScanResults(ScanResult[] wifiScanResults) {
        this.wifiScanResults = wifiScanResults;
    }

    public void clearWifiScanResults() {
        this.wifiScanResults = null;
    }

    public ScanResult getResult() {
        return result;
    }

    public void setResult(ScanResult result) {
        this.result = result;
    }

    public static String getWifiPassword() {
        return wifiPassword;
    }

    public static void setWifiPassword(String wifiPassword) {
        RegistrationUtils.wifiPassword = wifiPassword;
    }
}
