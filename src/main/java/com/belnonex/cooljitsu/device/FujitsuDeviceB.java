package com.belnonex.cooljitsu.device;

import com.aylanetworks.aylasdk.AylaDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;

/**
 * An AP-WB AC: airflow moves in steps through af_*_move_step1 (0 and 1 the steps, 2 swing off,
 * 3 swing on), and the filter sign is reset through filter_sign_reset_display.
 */
public class FujitsuDeviceB extends FujitsuDevice {
    private static final int SWING_ON = 3;

    public FujitsuDeviceB(AylaDevice device) {
        super(device);
    }

    @Override
    public int getCurrentHorizontalAirflowPosition() {
        return getHorizontalAirflowTypeB();
    }

    @Override
    public int getCurrentVerticalAirflowPosition() {
        return getVerticalAirflowTypeB();
    }

    @Override
    public boolean getHorizontalSwingEnabled() {
        return getHorizontalAirflowTypeB() == SWING_ON;
    }

    @Override
    public boolean getVerticalSwingEnabled() {
        return getVerticalAirflowTypeB() == SWING_ON;
    }

    /**
     * Callers have already run the rules check, so this writes without another one.
     */
    public void resetFilterDisplay(PropertyUpdateUtils.PropertyUpdateListener listener) {
        new PropertyUpdateUtils().updateProperty(this, "filter_sign_reset_display", 0, listener);
    }
}
