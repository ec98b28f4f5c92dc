package com.belnonex.cooljitsu.device;

import com.aylanetworks.aylasdk.AylaDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;

/**
 * An AP-WG or AP-WF AC: the type A properties plus filter_sign_reset, which both shows and resets
 * the filter sign.
 */
public class FujitsuDeviceGen2 extends FujitsuDevice {

    public FujitsuDeviceGen2(AylaDevice device) {
        super(device);
    }

    @Override
    public boolean getFilterSignResetDisplay() {
        return getBooleanProperty("filter_sign_reset");
    }

    /**
     * Callers have already run the rules check, so this writes without another one.
     */
    public void resetFilterDisplay(PropertyUpdateUtils.PropertyUpdateListener listener) {
        new PropertyUpdateUtils().updateProperty(this, "filter_sign_reset", 0, listener);
    }
}
