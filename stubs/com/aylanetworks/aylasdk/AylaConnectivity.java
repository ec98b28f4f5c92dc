// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import android.content.Context;
import android.net.wifi.WifiManager;

public class AylaConnectivity {
    private final Context context;

    public AylaConnectivity(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
