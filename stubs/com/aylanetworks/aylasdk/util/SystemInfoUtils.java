// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.util;

import android.content.Context;
import android.os.Build;

public class SystemInfoUtils {
    public static String getOSVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }
}
