/*
 * Holds the Wi-Fi choices made while registering a device: the security type (NONE until changed),
 * the scan results and the selected ScanResult. The Wi-Fi password is not stored here but passed
 * through to the static store in FujitsuUtils.
 */
package com.belnonex.cooljitsu.registration;

import android.net.wifi.ScanResult;

import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;

public class RegistrationUtils {
    private AylaSetup.WifiSecurityType wifiSecurityType = AylaSetup.WifiSecurityType.NONE;
    private ScanResult[] wifiScanResults;
    private ScanResult result;

    /**
     * Sets the security type to null rather than back to NONE, and leaves the password unchanged.
     */
    public void clearAllRegistrationCache() {
        setResult(null);
        setWifiScanResults(null);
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

    /**
     * Same effect as setWifiScanResults(null), but public, while the setter is package-private.
     */
    public void clearWifiScanResults() {
        this.wifiScanResults = null;
    }

    public ScanResult getResult() {
        return result;
    }

    public void setResult(ScanResult result) {
        this.result = result;
    }

    // The password dialog (TextEditDialogFragment) writes the one store in FujitsuUtils.
    public static String getWifiPassword() {
        return FujitsuUtils.getWifiPassword();
    }

    public static void setWifiPassword(String wifiPassword) {
        FujitsuUtils.setWifiPassword(wifiPassword);
    }
}
