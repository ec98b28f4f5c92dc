package com.belnonex.cooljitsu.device;

import com.aylanetworks.aylasdk.AylaDevice;

/**
 * An AC of the first generation (AP-WA, AP-WC and AP-WD models): the base behaviour.
 */
public class FujitsuDeviceA extends FujitsuDevice {

    public FujitsuDeviceA(AylaDevice device) {
        super(device);
    }
}
