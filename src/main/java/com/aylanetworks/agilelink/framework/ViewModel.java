package com.aylanetworks.agilelink.framework;

import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.error.AylaError;

/**
 * Base of the app's device models: holds the AylaDevice that a model wraps.
 */
public class ViewModel {
    protected AylaDevice _device;

    public ViewModel(AylaDevice device) {
        _device = device;
    }

    public AylaDevice getDevice() {
        return _device;
    }

    /**
     * Told when a datapoint written through a model has been created (error == null) or failed.
     */
    public static class SetDatapointListener {
        public void setDatapointComplete(AylaDatapoint newDatapoint, AylaError error) {
        }
    }
}
