/*
 * Relays changes of a device's error_code property to one listener. The object registers itself
 * with the device in startListening and unregisters in stopListening. In between, each property
 * change whose changed fields include the value, and whose name is error_code, fires
 * onErrorCodeChanged. That call carries no argument, so the listener must read the new code from
 * the device itself.
 */
package com.belnonex.cooljitsu.Utils;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;

public class ErrorCodeUtils implements AylaDevice.DeviceChangeListener {
    private FujitsuDevice fujitsuDevice;
    private ErrorCodeListener errorCodeListener;

    public ErrorCodeUtils(FujitsuDevice fujitsuDevice) {
        this.fujitsuDevice = fujitsuDevice;
    }

    public void startListening(ErrorCodeListener callback) {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        // The callback is stored even when there is no device, but then no events ever arrive.
        // stopListening leaves it in place, and a later startListening replaces it.
        errorCodeListener = callback;
    }

    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
        }
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        if (errorCodeListener != null && change instanceof PropertyChange) {
            PropertyChange propertyChange = (PropertyChange) change;
            if (propertyChange.getChangedFieldNames().contains("value")) {
                if (propertyChange.getPropertyName().equals("error_code")) {
                    errorCodeListener.onErrorCodeChanged();
                }
            }
        }
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean b, AylaError aylaError) {

    }

    public interface ErrorCodeListener{
        void onErrorCodeChanged();
    }
}
