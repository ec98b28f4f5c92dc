package com.belnonex.cooljitsu.Utils;

import com.belnonex.cooljitsu.device.FujitsuDevice;

/**
 * Implemented by screens that must react when the current device changes.
 */
public interface CurrentDeviceContract {
    /**
     * Notifies current device is updated
     * @param currentDevice Device which is now current
     */
    void onCurrentDeviceUpdated(FujitsuDevice currentDevice);
}
