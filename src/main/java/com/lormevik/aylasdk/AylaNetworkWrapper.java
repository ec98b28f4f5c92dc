package com.lormevik.aylasdk;

import android.content.Context;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.AylaSystemSettings;

/**
 * Static access to the SDK for the plug-in: sets it up for a service region and hands out the
 * plug-in's session (named FGLAylaSDKPlugin.SESSION_NAME) and its device manager. Both are null
 * before resetSDK and while nobody is signed in.
 */
public class AylaNetworkWrapper {
    private static final String APPLICATION_SETTING_DATUM_NAME = "fglair-application-settings";

    /**
     * Sets the SDK up (again) for the region: "EU" and "CN" pick the Europe and China services,
     * anything else the USA one. A session open before is left behind.
     */
    public static void resetSDK(Context context, String region) {
        AylaSystemSettings settings = new AylaSystemSettings();
        settings.context = context;
        settings.serviceType = AylaSystemSettings.ServiceType.Field;
        if ("EU".equals(region)) {
            settings.serviceLocation = AylaSystemSettings.ServiceLocation.Europe;
            settings.appId = "YOUR_EU_APP_ID";
            settings.appSecret = "YOUR_EU_APP_SECRET";
        } else if ("CN".equals(region)) {
            settings.serviceLocation = AylaSystemSettings.ServiceLocation.China;
            settings.appId = "YOUR_CN_APP_ID";
            settings.appSecret = "YOUR_CN_APP_SECRET";
        } else {
            settings.serviceLocation = AylaSystemSettings.ServiceLocation.USA;
            settings.appId = "YOUR_US_APP_ID";
            settings.appSecret = "YOUR_US_APP_SECRET";
        }
        AylaNetworks.initialize(settings);
    }

    public static AylaSessionManager getSessionManager() {
        if (AylaNetworks.sharedInstance() == null) {
            return null;
        }
        return AylaNetworks.sharedInstance().getSessionManager(FGLAylaSDKPlugin.SESSION_NAME);
    }

    public static AylaDeviceManager getDeviceMangaer() {
        AylaSessionManager sessionManager = getSessionManager();
        return sessionManager == null ? null : sessionManager.getDeviceManager();
    }

    public static AylaDevice deviceWithDSN(String dsn) {
        AylaDeviceManager deviceManager = getDeviceMangaer();
        return deviceManager == null ? null : deviceManager.deviceWithDSN(dsn);
    }

    /**
     * Key of the user's datum that holds the plug-in's application settings (the owner contact).
     */
    public static String getApplicationSettingDatumName() {
        return APPLICATION_SETTING_DATUM_NAME;
    }
}
