// Stand-in for the setup part of the cloud SDK (com.aylanetworks.aylasdk.setup), written from how
// this project calls it.
package com.aylanetworks.aylasdk.setup;

/** The Wi-Fi network a setup device has joined. */
public class AylaWifiStatus {
    private final String dsn;
    private final String ssid;

    AylaWifiStatus(String dsn, String ssid) {
        this.dsn = dsn;
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        return "AylaWifiStatus{dsn=" + dsn + ", connected to " + ssid + "}";
    }
}
