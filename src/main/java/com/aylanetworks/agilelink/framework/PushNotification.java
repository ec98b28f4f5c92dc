package com.aylanetworks.agilelink.framework;

/**
 * Holds this phone's push registration id; null while the phone has none.
 */
public class PushNotification {
    public static String registrationId;
}
