/*
 * Shows toasts through the application context from AgileLinkApplication, so no activity is
 * needed. Plain strings show long and resource ids show short.
 */
package com.belnonex.cooljitsu.Utils;

import android.widget.Toast;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.belnonex.fglair.R;

public class MakeToast {

    public static void makeToastString(String string) {
        Toast.makeText(AgileLinkApplication.getsInstance().getApplicationContext(), string,
                Toast.LENGTH_LONG).show();
    }

    public static void makeToastStringResource(int stringResource) {
        Toast.makeText(AgileLinkApplication.getsInstance().getApplicationContext(), stringResource,
                Toast.LENGTH_SHORT).show();
    }

    public static void makeOfflineToast(String currentDevice) {
        // The device is looked up by the given key, and the localized offline text is appended
        // after its name.
        String deviceName = new FujitsuDeviceUtils().getDevice(currentDevice).getDeviceName();
        makeToastString(deviceName + " " + AgileLinkApplication.getAppContext().getString(R.string.is_offline));
    }
}
