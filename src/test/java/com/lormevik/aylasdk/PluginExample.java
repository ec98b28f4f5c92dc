package com.lormevik.aylasdk;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs plug-in actions the way a Cordova page would, and prints every PluginResult:
 *
 *   mvn -B test -Dtest=PluginExample -Dactions='[["resetSDK",["US"]],["signIn",["email","password"]],["startSyncDevices",[]]]'
 *
 * Each entry is [action, arguments]. After each action the host lets 5 simulated seconds pass, so
 * events on kept callbacks (the device sync channel) are printed too. Without -Dactions it signs
 * in to the seed's first account, lists the devices, saves a datapoint on the first online device
 * and reads back its echo (the deviceChanged event with isUpdated true).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        host.out = System.out;
        String given = System.getProperty("actions");
        JSONArray actions = given != null ? new JSONArray(given) : new JSONArray()
                .put(new JSONArray("[\"resetSDK\",[\"US\"]]"))
                .put(new JSONArray().put("signIn").put(new JSONArray()
                        .put(CordovaHost.account().getString("email")).put(CordovaHost.account().getString("password"))))
                .put(new JSONArray("[\"startSyncDevices\",[]]"))
                .put(new JSONArray("[\"startDevicesPolling\",[]]"))
                .put(new JSONArray().put("saveDatapoint").put(new JSONArray()
                        .put(CordovaHost.dsn()).put("adjust_temperature").put("220").put(false).put("")));
        for (int i = 0; i < actions.length(); i++) {
            JSONArray action = actions.getJSONArray(i);
            host.call(action.getString(0), action.optJSONArray(1) != null ? action.getJSONArray(1) : new JSONArray());
            host.drive(5000);
        }
    }
}
