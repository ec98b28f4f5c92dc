/*
 * Robolectric tests that walk the WPS and AP-mode add-device flows from the signed-in app through
 * to the room list, with the phone's Wi-Fi faked through Robolectric shadows. The cloud side is
 * the SDK's StubCloud, and its seed holds the newDevices entries that the tests read and edit in
 * place to steer registration. Most tests build the Wi-Fi state with phoneOnHomeNet before
 * starting the app, then tap through screens and idle long enough for the app's timers and cloud
 * calls to finish. Success paths end in finishAndListRooms; failure paths check the newest
 * dialog's text and that no device was added.
 */
package com.belnonex.cooljitsu.registration;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.ShellTestSupport;
import com.aylanetworks.agilelink.fragments.AllDevicesFragment;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceNotification;
import com.aylanetworks.aylasdk.StubCloud;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.fglair.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding an AC from the app's start on the stand-in's seed: the new ACs are the
 * seed's "newDevices", AC000W000200606 waiting in AP mode on AirCon-A0B1C2D30606 and
 * AC000W000200707 with its WPS button pressed; the phone is on HomeNet.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {
    /**
     * DSN of the AC waiting in AP mode, the one behind AP_SSID.
     */
    private static final String AP_AC = "AC000W000200606";
    /**
     * DSN of the AC registered through WPS.
     */
    private static final String WPS_AC = "AC000W000200707";
    private static final String AP_SSID = "AirCon-A0B1C2D30606";

    @After
    public void tearDown() {
        // Clears the seed chosen by wpsFromNoDevicesMode, so later tests do not start without
        // devices.
        System.clearProperty("aylasdk.seed");
    }

    /** The phone on HomeNet, seeing the AC's setup network (WPA2), HomeNet and a neighbour. */
    private static WifiManager phoneOnHomeNet() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        // Scan results in this order: the AC's setup network first and strongest at -40 dBm, then
        // HomeNet, then the neighbour. joinAcNetwork expects the AC's network at position 0, and
        // apModeTimeout drops it by keeping indices 1 and 2.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(AP_SSID, "a0:b1:c2:d3:06:06", "[WPA2-PSK-CCMP+TKIP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                ShadowScanResult.newInstance("NeighbourNet", "00:aa:bb:cc:dd:ee", "[WPA2-PSK-CCMP][ESS]", -80, 2462)));
        // Grants coarse location, which Android ties to reading Wi-Fi scan results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return wifi;
    }

    private static String phoneSsid(WifiManager wifi) {
        // Strips the quotes Android puts around SSIDs so the value compares with plain names such
        // as HomeNet.
        return wifi.getConnectionInfo().getSSID().replace("\"", "");
    }

    /** The texts of the newest dialog on screen. */
    private static String lastDialogTexts() {
        Dialog dialog = ShellTestSupport.lastDialog();
        // Returns an empty string when there is no dialog, so callers can use contains and
        // assertion messages without a null check.
        return dialog == null ? "" : ShellTestSupport.texts(dialog.getWindow().getDecorView()).toString();
    }

    /**
     * Opens a room (its connection monitor finds the cloud reachable, which enables the account
     * screen's rows), then Account, then Add Device.
     */
    private static void openChooserFromAccount(MainActivity activity) {
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        // The 8 s idle gives the connection monitor time to run before Account is opened.
        ShellTestSupport.idle(8000);
        ShellTestSupport.drawer(activity, R.id.action_account);
        ShellTestSupport.click(activity, R.id.add_device_layout, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceConnectFragment);
    }

    private static AylaDevice device(String dsn) {
        return AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn);
    }

    private static int notificationCount(String dsn) {
        // Starts at -1 so a fetch that never answers is distinct from an AC with no notifications;
        // the one-element array lets the listener write it.
        final int[] count = {-1};
        device(dsn).fetchNotifications(new Response.Listener<AylaDeviceNotification[]>() {
            @Override
            public void onResponse(AylaDeviceNotification[] response) {
                count[0] = response.length;
            }
        }, new ErrorListener() {
            // Errors are ignored, which leaves -1.
            @Override
            public void onErrorResponse(AylaError error) {
            }
        });
        ShellTestSupport.idle(0);
        return count[0];
    }

    /** The "newDevices" entry of the seed for this DSN. */
    private static JSONObject newDevice(String dsn) {
        // Reads the live seed. An entry removed once its AC is registered yields null, and edits
        // to the returned object change what later fetches see.
        JSONArray newDevices = StubCloud.get().seed().optJSONArray("newDevices");
        for (int i = 0; i < newDevices.length(); i++) {
            if (dsn.equals(newDevices.optJSONObject(i).optString("dsn"))) {
                return newDevices.optJSONObject(i);
            }
        }
        return null;
    }

    /** OK on the completion dialog, then the room list with every building open. */
    private static List<String> finishAndListRooms(MainActivity activity) {
        // The completion dialog must be the newest dialog before its positive button is pressed.
        assertTrue(lastDialogTexts(), lastDialogTexts().contains(activity.getString(R.string.registration_complete_title)));
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AllDevicesFragment);
        // Leaving no-devices mode with no wait dialog shown means the app has finished
        // registration and returned to normal use.
        assertFalse(activity.isNoDevicesMode());
        assertFalse(activity.isWaitDialogUp());
        ShellTestSupport.expandAllBuildings(activity);
        return ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list));
    }

    /** On the AP-mode screen after its scan: picks the AC's network and enters its password. */
    private static void joinAcNetwork(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.scan_results);
        assertEquals(AP_SSID, list.getItemAtPosition(0));
        // Clicks the item at position 0 with no view, as a tap on the AC's network would, which
        // opens its password dialog.
        list.performItemClick(null, 0, 0);
        ShellTestSupport.idle(0);
        ShellTestSupport.enterInTextDialog("ac-setup-pw", 500);
    }

    /** In the AC's network chooser: HomeNet is picked (the phone's own), with this password. */
    private static void chooseHomeNet(String password) {
        // The chooser lists the networks the AC can join: HomeNet must appear and the AC's own
        // setup network must not.
        assertTrue(lastDialogTexts(), lastDialogTexts().contains("HomeNet") && !lastDialogTexts().contains(AP_SSID));
        ((EditText) ShellTestSupport.lastDialog().findViewById(R.id.shell_ap_password)).setText(password);
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(500);
    }

    /** No-devices mode, hardware check, chooser, WPS. */
    @Test
    public void wpsFromNoDevicesModeRegistersTheAcWithItsDefaultName() throws Exception {
        // Sets the seed property to the seed ShellTestSupport writes without devices, so the app
        // opens in no-devices mode.
        System.setProperty("aylasdk.seed", ShellTestSupport.writeSeedWithoutDevices());
        phoneOnHomeNet();
        MainActivity activity = ShellTestSupport.startAndSignIn();
        assertTrue(activity.isNoDevicesMode());

        ShellTestSupport.click(activity, R.id.shell_add_device_button, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FujitsuAddAcHwCheckFragment);
        ShellTestSupport.click(activity, R.id.btnNext, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceConnectFragment);
        ShellTestSupport.click(activity, R.id.wps_connect_button, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof WPSConnectFragment);

        ShellTestSupport.click(activity, R.id.wps_register_button, 500);
        // The device exists right after the register tap; the 25 s idle then lets the app's steps
        // after registration finish.
        assertTrue(device(WPS_AC) != null);
        ShellTestSupport.idle(25000);

        // Exactly two device notifications exist on the new AC once those steps are done.
        assertEquals(2, notificationCount(WPS_AC));
        assertEquals(0, ((Number) device(WPS_AC).getProperty("refresh").getValue()).intValue());
        // The name checked is the AC's default name, since the flow never asks for one.
        assertEquals("AP-WF2E-a0b1c2d30707", device(WPS_AC).getProperty("device_name").getValue());
        assertEquals("Home Group", device(WPS_AC).getProperty("building_name").getValue());
        // Its newDevices entry is gone once it is registered.
        assertNull(newDevice(WPS_AC));
        List<String> rooms = finishAndListRooms(activity);
        assertTrue(rooms.toString(), rooms.contains("AP-WF2E-a0b1c2d30707"));
    }

    /** Account screen, chooser, AP mode with the AC's password and HomeNet's. */
    @Test
    public void apModeFromAccountRegistersTheAcWithItsDefaultName() throws Exception {
        WifiManager wifi = phoneOnHomeNet();
        // the AC's network offers WPA2 with CCMP only: its password is still asked for
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(AP_SSID, "a0:b1:c2:d3:06:06", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                wifi.getScanResults().get(1), wifi.getScanResults().get(2)));
        MainActivity activity = ShellTestSupport.startAndSignIn();
        openChooserFromAccount(activity);
        ShellTestSupport.click(activity, R.id.ap_connect_button, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ManualModeFragment);

        joinAcNetwork(activity);
        // Joining moves the phone to the AC's network, and choosing HomeNet moves it back.
        assertEquals(AP_SSID, phoneSsid(wifi));
        chooseHomeNet("home-wifi-42");
        assertEquals("HomeNet", phoneSsid(wifi));
        assertTrue(device(AP_AC) != null);
        ShellTestSupport.idle(25000);

        assertEquals(2, notificationCount(AP_AC));
        assertEquals("AC-UTY-a0b1c2d30606", device(AP_AC).getProperty("device_name").getValue());
        assertEquals("Home Group", device(AP_AC).getProperty("building_name").getValue());
        List<String> rooms = finishAndListRooms(activity);
        // The existing Living Room remains alongside the new room.
        assertTrue(rooms.toString(), rooms.contains("AC-UTY-a0b1c2d30606") && rooms.contains("Living Room"));
    }

    /** Nothing in the app opens APConnectFragment; pushed, it registers the AP-mode AC. */
    @Test
    public void apConnectFragmentRegistersTheAcWhenOpened() throws Exception {
        WifiManager wifi = phoneOnHomeNet();
        MainActivity activity = ShellTestSupport.startAndSignIn();
        activity.pushFragment(new APConnectFragment());
        ShellTestSupport.idle(500);

        joinAcNetwork(activity);
        chooseHomeNet("home-wifi-42");
        assertEquals("HomeNet", phoneSsid(wifi));
        // No completion dialog is confirmed here; the assertions below expect the room list to be
        // on screen after the idle.
        ShellTestSupport.idle(25000);

        assertEquals("AC-UTY-a0b1c2d30606", device(AP_AC).getProperty("device_name").getValue());
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AllDevicesFragment);
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list)).contains("AC-UTY-a0b1c2d30606"));
    }

    /** The chooser warns when the phone goes offline and closes back to the room list. */
    @Test
    public void chooserWarnsAndClosesWhenThePhoneGoesOffline() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        openChooserFromAccount(activity);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network to a disconnected Wi-Fi and broadcasts CONNECTIVITY_ACTION, so
        // the app's receiver sees the change as it would on a phone.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShellTestSupport.idle(500);

        assertTrue(lastDialogTexts(), lastDialogTexts().contains(activity.getString(R.string.need_internet_connection_to_add_devices)));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AllDevicesFragment);
    }

    /** The fetch is retried every 5 s while no AC is waiting, and gives up after 15 tries. */
    @Test
    public void wpsRetriesTheFetchUntilTheAcIsReadyAndGivesUp() throws Exception {
        phoneOnHomeNet();
        MainActivity activity = ShellTestSupport.startAndSignIn();
        // Marks the WPS AC as not ready, so each fetch finds no waiting AC.
        newDevice(WPS_AC).put("wps", false);
        openChooserFromAccount(activity);
        ShellTestSupport.click(activity, R.id.wps_connect_button, 500);

        ShellTestSupport.click(activity, R.id.wps_register_button, 500);
        // With 15 tries 5 s apart, giving up takes 75 s. After 65 s the wait dialog is still up,
        // and after 10 s more (75 s) the failure dialog has replaced it.
        ShellTestSupport.idle(65000);
        assertTrue(activity.isWaitDialogUp());
        ShellTestSupport.idle(10000);
        assertTrue(lastDialogTexts(), lastDialogTexts().contains(activity.getString(R.string.wps_registration_failure_body_1)));
        assertNull(device(WPS_AC));
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceConnectFragment);

        ShellTestSupport.click(activity, R.id.wps_connect_button, 500);
        ShellTestSupport.click(activity, R.id.wps_register_button, 500);
        // Second attempt: after 12 s of failed tries the entry is marked ready, and one more 5 s
        // interval is enough for the next fetch to register the AC.
        ShellTestSupport.idle(12000);
        newDevice(WPS_AC).put("wps", true);
        ShellTestSupport.idle(5000);
        assertTrue(device(WPS_AC) != null);
    }

    /** An AC out of reach, a wrong Wi-Fi password, the chooser closed without a choice. */
    @Test
    public void apModeTimeoutWrongPasswordAndCancel() throws Exception {
        WifiManager wifi = phoneOnHomeNet();
        MainActivity activity = ShellTestSupport.startAndSignIn();
        openChooserFromAccount(activity);
        ShellTestSupport.click(activity, R.id.ap_connect_button, 500);

        // The AC is listed but then out of reach: joining it times out with the error dialog.
        shadowOf(wifi).setScanResults(new ArrayList<>(wifi.getScanResults().subList(1, 3)));
        joinAcNetwork(activity);
        // The 20 s idle covers the join attempt's timeout.
        ShellTestSupport.idle(20000);
        assertTrue(lastDialogTexts(), lastDialogTexts().contains(activity.getString(R.string.registration_generic_error_title)));
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceConnectFragment);
        // The phone is back on HomeNet after the failed join.
        assertEquals("HomeNet", phoneSsid(wifi));

        // Wrong password: the AC stays on its network and the app offers its networks again.
        phoneOnHomeNet();
        ShellTestSupport.click(activity, R.id.ap_connect_button, 500);
        joinAcNetwork(activity);
        chooseHomeNet("wrong-pw");
        assertTrue(lastDialogTexts(), lastDialogTexts().contains(activity.getString(R.string.register_failed_to_connect_router)));
        // The seed entry gains no joined_ssid, so the AC never moved to HomeNet.
        assertFalse(newDevice(AP_AC).has("joined_ssid"));
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(500);

        // Closed without a choice: setup ends and the phone is back on HomeNet.
        assertTrue(lastDialogTexts(), lastDialogTexts().contains("HomeNet"));
        // dismiss closes the chooser without pressing any of its buttons.
        ShellTestSupport.lastDialog().dismiss();
        ShellTestSupport.idle(500);
        assertEquals("HomeNet", phoneSsid(wifi));
        // The AP-mode screen then reports that no ACs were found, and no device was added.
        assertTrue(ShellTestSupport.texts(activity.findViewById(R.id.instructions)).contains(activity.getString(R.string.no_aircons_found)));
        assertNull(device(AP_AC));
    }
}
