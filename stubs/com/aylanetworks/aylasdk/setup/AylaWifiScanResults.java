// Stand-in for the setup part of the cloud SDK (com.aylanetworks.aylasdk.setup), written from how
// this project calls it.
package com.aylanetworks.aylasdk.setup;

/** The networks a setup device found in its scan. */
public class AylaWifiScanResults {
    public static class Result {
        public String ssid;
        /** dBm; larger is stronger. */
        public int signal;
        /** "None" for an open network, else "WEP", "WPA_Personal" or "WPA2_Personal". */
        public String security;

        @Override
        public String toString() {
            return "Result{ssid=" + ssid + ", signal=" + signal + ", security=" + security + "}";
        }
    }

    public Result[] results;

    AylaWifiScanResults(Result[] results) {
        this.results = results;
    }
}
