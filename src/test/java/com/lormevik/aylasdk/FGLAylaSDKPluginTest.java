/*
 * Drives the Cordova plug-in end to end under Robolectric, one test per group of actions. Each
 * test sends actions through a CordovaHost and then checks the status and JSON payload recorded
 * for that action, or the events read back from the device sync channel. Where results arrive
 * later, such as session-listener notices, device echoes or refresh progress, the test advances
 * simulated time with drive before asserting. Steps within a test depend on each other, because
 * each call relies on state left by the ones before it: a session, a registered device, a saved
 * schedule or a mailed token.
 */
package com.lormevik.aylasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.aylanetworks.aylasdk.StubCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One test per job group of the plug-in (P1 to P15), each through execute() on the SDK stand-in
 * and its seed.
 */
@RunWith(RobolectricTestRunner.class)
public class FGLAylaSDKPluginTest {
    /**
     * JUnit 4 builds a new test-class instance for every test method, so each test starts with its
     * own host and no results recorded by another test.
     */
    private final CordovaHost host = new CordovaHost();

    /**
     * Wraps the values in a JSONArray, either as a whole argument list (args() for an action that
     * takes none) or as one nested argument, such as the day list args(1, 3) in the schedule
     * tests.
     */
    private static JSONArray args(Object... values) throws Exception {
        return new JSONArray(values);
    }

    /** The token of the last mail of this kind to this address, from the line the stand-in logs. */
    private static String mailedToken(String email, String kind) {
        String prefix = "mail to " + email + ": " + kind + " token ";
        String token = null;
        // The loop does not stop at the first match, so when several mails of one kind were sent,
        // the token from the latest log line wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("StubCloud".equals(item.tag) && item.msg.startsWith(prefix)) {
                token = item.msg.substring(prefix.length());
            }
        }
        // If no StubCloud line carries the prefix, the test fails here, and the prefix appears in
        // the failure message.
        assertNotNull(prefix, token);
        return token;
    }

    /**
     * Grants both coarse and fine location to the Robolectric application; checkLocationPermission
     * and the access-point scan in p8 are called only after this.
     */
    private static void grantLocation() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Covers the environment actions that need no session; resetSDK is called first so that the
     * later queries run against the "US" setup.
     */
    @Test
    public void p1Environment() throws Exception {
        // An action the plug-in does not know makes call return false, and no result is expected
        // for it.
        assertFalse(host.call("noSuchAction", args()));
        host.call("resetSDK", "US");
        assertEquals("OK", host.last("resetSDK").status);
        host.call("currentAndPreferredLocaleNames");
        assertEquals("OK", host.last("currentAndPreferredLocaleNames").status);
        host.call("isFirstStartUp");
        assertTrue(host.data("isFirstStartUp").has("isFirstStartUp"));
        host.call("getTimeFormat");
        assertNotNull(host.data("getTimeFormat").getJSONObject("data").getString("format"));
        host.call("isWifiEnabled");
        assertTrue(host.data("isWifiEnabled").has("isWifiEnabled"));
        // The permission is granted just before the check, so isPermissionGrant is expected to be
        // true.
        grantLocation();
        host.call("checkLocationPermission");
        assertTrue(host.data("checkLocationPermission").getBoolean("isPermissionGrant"));
        assertTrue(host.call("editAylaLogMail", args()));
    }

    @Test
    public void p2Session() throws Exception {
        host.call("resetSDK", "US");
        String email = CordovaHost.account().getString("email");
        // A wrong password yields an ERROR status and still carries a payload with isSignedIn
        // false.
        host.call("signIn", email, "wrong password");
        assertEquals("ERROR", host.last("signIn").status);
        assertFalse(host.data("signIn").getBoolean("isSignedIn"));
        host.call("signIn", email, CordovaHost.account().getString("password"));
        assertTrue(host.data("signIn").getBoolean("isSignedIn"));
        // NO_RESULT leaves this callback open, so the sign-out notice later lands in the same
        // action's recorded data.
        host.call("addSessionListenerCallback");
        assertEquals("NO_RESULT", host.last("addSessionListenerCallback").status);
        host.call("signInFromCache");
        assertTrue(host.data("signInFromCache").getBoolean("isSignedIn"));
        host.call("signOut");
        assertTrue(host.data("signOut").getBoolean("isSignOutSuccess"));
        // The sign-out notice reaches the listener only after queued main-looper work runs, hence
        // one simulated second passes before the listener is checked.
        host.drive(1000);
        assertTrue(host.data("addSessionListenerCallback").getBoolean("isSignedOut"));
        // A second sign-out is reported through isAlreadySignedOut rather than failing.
        host.call("signOut");
        assertTrue(host.data("signOut").getBoolean("isAlreadySignedOut"));
        // After sign-out the cached session is gone, so signing in from cache fails.
        host.call("signInFromCache");
        assertFalse(host.data("signInFromCache").getBoolean("isSignedIn"));
    }

    @Test
    public void p3SignUpAndPassword() throws Exception {
        host.call("resetSDK", "US");
        host.call("signUp", "new.user@example.com", "secret1", "New", "User", "GB", "tmpl");
        assertTrue(host.data("signUp").getBoolean("isSignedUp"));
        host.call("resendConfirmationEmail", "new.user@example.com", "tmpl");
        assertTrue(host.data("resendConfirmationEmail").getBoolean("isResend"));
        // An unknown token is rejected before the real one is tried, so confirmation needs the
        // mailed value.
        host.call("confirmSignUp", "not-a-token");
        assertEquals("ERROR", host.last("confirmSignUp").status);
        host.call("confirmSignUp", mailedToken("new.user@example.com", "confirm"));
        assertTrue(host.data("confirmSignUp").getBoolean("isConfirmedSignUp"));
        host.call("requestPasswordReset", "new.user@example.com", "tmpl");
        assertTrue(host.data("requestPasswordReset").getBoolean("isRequestPasswordReset"));
        // The reset token is taken from the log in the same way, and the new password is then
        // proven by signing in with it.
        host.call("resetPassword", mailedToken("new.user@example.com", "reset"), "secret2");
        assertTrue(host.data("resetPassword").getBoolean("isResetPassword"));
        host.call("signIn", "new.user@example.com", "secret2");
        assertTrue(host.data("signIn").getBoolean("isSignedIn"));
    }

    @Test
    public void p4ProfileAndAccount() throws Exception {
        host.signedIn();
        // The listener is registered up front so that the sign-out caused by deleteAccount can be
        // checked at once afterwards.
        host.call("addSessionListenerCallback");
        String email = CordovaHost.account().getString("email");
        host.call("fetchUserProfile");
        assertEquals(email, host.data("fetchUserProfile").getJSONObject("user").getString("email"));
        host.call("updateUserProfile", email, "Ann", "Lee", "FR");
        assertTrue(host.data("updateUserProfile").getBoolean("isUserProfileUpdated"));
        host.call("fetchUserProfile");
        assertEquals("Lee", host.data("fetchUserProfile").getJSONObject("user").getString("lastName"));
        // A wrong current password leaves the password unchanged, and this is reported as
        // isPasswordUpdated false rather than an error.
        host.call("updatePassword", "wrong password", "newsecret");
        assertFalse(host.data("updatePassword").getBoolean("isPasswordUpdated"));
        host.call("updatePassword", CordovaHost.account().getString("password"), "newsecret");
        assertTrue(host.data("updatePassword").getBoolean("isPasswordUpdated"));
        host.call("deleteAccount");
        assertTrue(host.data("deleteAccount").getBoolean("isAccountDeleted"));
        assertTrue(host.data("addSessionListenerCallback").getBoolean("isSignedOut"));
        // After the account is deleted, even the new password no longer signs in.
        host.call("resetSDK", "US");
        host.call("signIn", email, "newsecret");
        assertFalse(host.data("signIn").getBoolean("isSignedIn"));
    }

    @Test
    public void p5DeviceSyncAndControl() throws Exception {
        host.signedIn();
        String dsn = CordovaHost.dsn();
        // Reads the syncDevices event from the startSyncDevices channel; its device count must
        // match the devices seeded for the account.
        JSONObject sync = host.event("startSyncDevices", "syncDevices");
        assertTrue(sync.getBoolean("isInitializeCompleted"));
        assertEquals(CordovaHost.account().getJSONArray("devices").length(), sync.getJSONArray("devices").length());
        host.call("startDevicesPolling");
        assertEquals("OK", host.last("startDevicesPolling").status);
        // An unknown DSN is reported through saveIsSuccess false.
        host.call("saveDatapoint", "NO-SUCH-DSN", "adjust_temperature", "220", false, "");
        assertFalse(host.data("saveDatapoint").getBoolean("saveIsSuccess"));
        host.call("saveDatapoint", dsn, "adjust_temperature", "220", false, "");
        JSONObject saved = host.data("saveDatapoint");
        assertTrue(saved.getBoolean("saveIsSuccess"));
        // The value is compared through toString because the payload may carry it as a string or a
        // number.
        assertEquals("220", saved.getJSONObject("datapoint").get("value").toString());
        // the own write is held back (isUpdated false) until the air conditioner's echo
        assertFalse(host.event("startSyncDevices", "deviceChanged").getJSONObject("change").getBoolean("isUpdated"));
        // Five simulated seconds let the device's echo arrive, and the next deviceChanged event
        // then has isUpdated true with the value 220.
        host.drive(5000);
        JSONObject changed = host.event("startSyncDevices", "deviceChanged");
        assertTrue(changed.getJSONObject("change").getBoolean("isUpdated"));
        assertEquals(220, changed.getJSONObject("device").getJSONObject("properties")
                .getJSONObject("adjust_temperature").getInt("value"));
        // NO_RESULT shows that the poll keeps its callback open instead of answering at once.
        host.call("pollDatapoint", dsn, "adjust_temperature", "");
        assertEquals("NO_RESULT", host.last("pollDatapoint").status);
        host.call("resyncDevices");
        assertTrue(host.data("resyncDevices").getBoolean("resyncIsSuccess"));
        host.call("stopDevicesPolling");
        assertEquals("OK", host.last("stopDevicesPolling").status);
        host.call("stopSyncDevices");
        // The stop is confirmed on the sync channel as a stopSyncDevice event, not in the stop
        // action's own result.
        assertTrue(host.event("startSyncDevices", "stopSyncDevice").getBoolean("isSyncStopped"));
    }

    @Test
    public void p6Unregister() throws Exception {
        host.signedIn();
        String dsn = CordovaHost.dsn();
        host.call("unregistDeviceBy", dsn);
        assertTrue(host.data("unregistDeviceBy").getBoolean("isUnregistered"));
        // Resyncing and then letting a second pass brings a deviceListChanged event whose first
        // removed DSN is the unregistered device.
        host.call("resyncDevices");
        host.drive(1000);
        assertEquals(dsn, host.event("startSyncDevices", "deviceListChanged").getJSONArray("removedDsns").getString(0));
        // Once signed out, both device actions that follow are expected to end in ERROR.
        host.call("signOut");
        host.drive(1000);
        host.call("unregistDeviceBy", dsn);
        assertEquals("ERROR", host.last("unregistDeviceBy").status);
        host.call("getActiveWeeklySchedulesBy", dsn);
        assertEquals("ERROR", host.last("getActiveWeeklySchedulesBy").status);
    }

    @Test
    public void p7SameLanRegistration() throws Exception {
        host.signedIn();
        // Before any candidate is registered, asking for the new DSN fails.
        host.call("getRegistedNewDeviceDSN");
        assertEquals("ERROR", host.last("getRegistedNewDeviceDSN").status);
        host.call("fetchDeviceCandidate");
        assertTrue(host.data("fetchDeviceCandidate").getBoolean("isFetchedCandidate"));
        host.call("registDeviceCandidate");
        assertTrue(host.data("registDeviceCandidate").getBoolean("isRegistedCandidate"));
        host.call("getRegistedNewDeviceDSN");
        String dsn = host.data("getRegistedNewDeviceDSN").getString("dsn");
        assertFalse(dsn.isEmpty());
        // The DSN just registered is expected as the first added device on the sync channel.
        assertEquals(dsn, host.event("startSyncDevices", "deviceListChanged").getJSONArray("addedDevices")
                .getJSONObject(0).getString("dsn"));
        host.call("exitDeviceRegist");
        assertEquals("NO_RESULT", host.last("exitDeviceRegist").status);
    }

    @Test
    public void p8AccessPointRegistration() throws Exception {
        host.signedIn();
        grantLocation();
        // Takes the last seeded new device that has a setup_ssid; the seed must hold at least one,
        // or newDevice stays null and the loop below fails.
        JSONObject newDevice = null;
        JSONArray newDevices = CordovaHost.seed().getJSONArray("newDevices");
        for (int i = 0; i < newDevices.length(); i++) {
            if (newDevices.getJSONObject(i).has("setup_ssid")) {
                newDevice = newDevices.getJSONObject(i);
            }
        }
        JSONObject router = CordovaHost.seed().getJSONArray("routers").getJSONObject(0);
        // the phone's radio: it is on the router and sees the router and the new device's access point
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Builds two scan results in order, router first and device access point second, so the
        // first gets BSSID 02:00:00:00:00:00 with WPA2 capabilities and the second gets
        // 02:00:00:00:00:01 as an open network.
        List<ScanResult> scan = new ArrayList<>();
        for (String ssid : new String[]{router.getString("ssid"), newDevice.getString("setup_ssid")}) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = "02:00:00:00:00:0" + scan.size();
            result.capabilities = scan.isEmpty() ? "[WPA2-PSK-CCMP][ESS]" : "[ESS]";
            result.level = -50;
            scan.add(result);
        }
        shadowOf(wifi).setScanResults(scan);
        // The connection info names the router and the first scan entry's BSSID, so the phone
        // appears joined to the router that it also sees in the scan.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(router.getString("ssid"));
        shadowOf(info).setBSSID("02:00:00:00:00:00");
        shadowOf(wifi).setConnectionInfo(info);

        // Although the router comes first in the scan, the first access point returned must be the
        // new device's setup SSID.
        host.call("getDeviceAccessPoints", 10);
        assertEquals(newDevice.getString("setup_ssid"), host.data("getDeviceAccessPoints")
                .getJSONArray("accessPoints").getJSONObject(0).getString("ssid"));
        // The device access point is joined with an empty password and security "NONE", matching
        // the open capabilities given to its scan entry.
        host.call("connectDeviceAccessPoint", newDevice.getString("setup_ssid"), "", "NONE", 10);
        assertTrue(host.data("connectDeviceAccessPoint").getBoolean("isConnectedDeviceAccessPoint"));
        host.call("getRouterAccessPoints");
        assertEquals(router.getString("ssid"), host.data("getRouterAccessPoints").getJSONArray("accessPoints")
                .getJSONObject(0).getString("ssid"));
        host.call("connectRouterAccessPoint", router.getString("ssid"), router.getString("password"), 30, 30, 30);
        assertEquals("OK", host.last("connectRouterAccessPoint").status);
        // Registering before fetchManualDeviceCandidate fails, so the fetch must come first.
        host.call("registManualDeviceCandidate");
        assertEquals("ERROR", host.last("registManualDeviceCandidate").status);
        host.call("fetchManualDeviceCandidate");
        assertEquals("OK", host.last("fetchManualDeviceCandidate").status);
        host.call("registManualDeviceCandidate");
        assertTrue(host.data("registManualDeviceCandidate").getBoolean("isRegistedCandidate"));
        host.call("getRegistedNewDeviceDSN");
        // The DSN registered by the manual path must be the one seeded for the chosen new device.
        assertEquals(newDevice.getString("dsn"), host.data("getRegistedNewDeviceDSN").getString("dsn"));
        assertTrue(host.call("exitManualDeviceExit", args()));
    }

    @Test
    public void p9Refresh() throws Exception {
        host.signedIn();
        host.call("startDevicesPolling");
        // An unknown DSN fails at once, before any refresh begins.
        host.call("refreshDeviceBy", "NO-SUCH-DSN", "tmpl", "subject", "body");
        assertEquals("ERROR", host.last("refreshDeviceBy").status);
        host.call("refreshDeviceBy", CordovaHost.dsn(), "tmpl", "subject", "body");
        // The refresh answers later: the loop advances one simulated second at a time, for at most
        // 30 seconds, until a result has been recorded.
        for (int i = 0; i < 30 && host.last("refreshDeviceBy") == null; i++) {
            host.drive(1000);
        }
        // The payload's status field must be 1004 once the refresh has answered.
        assertEquals(1004, host.data("refreshDeviceBy").getInt("status"));
        // A second refresh of the same device is answered with isBusy true.
        host.call("refreshDeviceBy", CordovaHost.dsn(), "tmpl", "subject", "body");
        assertTrue(host.data("refreshDeviceBy").getBoolean("isBusy"));
        host.call("exitRefreshDeviceBy", CordovaHost.dsn());
        assertEquals("NO_RESULT", host.last("exitRefreshDeviceBy").status);
    }

    @Test
    public void p10TimeZone() throws Exception {
        host.signedIn();
        host.call("getTimeZones");
        assertTrue(host.data("getTimeZones").getJSONArray("timeZones").length() > 0);
        // The zone set by updateTimeZoneBy must be read back unchanged by getTimeZoneBy.
        host.call("updateTimeZoneBy", CordovaHost.dsn(), "Europe/Paris");
        assertTrue(host.data("updateTimeZoneBy").getBoolean("isUpdatedTimeZone"));
        host.call("getTimeZoneBy", CordovaHost.dsn());
        assertEquals("Europe/Paris", host.data("getTimeZoneBy").getString("name"));
        host.call("getTimeZoneBy", "NO-SUCH-DSN");
        assertEquals("ERROR", host.last("getTimeZoneBy").status);
    }

    @Test
    public void p11WeeklySchedules() throws Exception {
        host.signedIn();
        String dsn = CordovaHost.dsn();
        // A date that cannot be parsed fails the create; the second call differs only in its date.
        host.call("createWeeklyScheduleBy", dsn, "w1_", "bad-date", "08:00:00", "09:00:00", args(1, 3), 3, true, 240, true, 0, false);
        assertEquals("ERROR", host.last("createWeeklyScheduleBy").status);
        host.call("createWeeklyScheduleBy", dsn, "w1_", "2026-01-05", "08:00:00", "09:00:00", args(1, 3), 3, true, 240, true, 0, false);
        assertTrue(host.data("createWeeklyScheduleBy").getBoolean("isSaved"));
        host.call("getActiveWeeklySchedulesBy", dsn);
        JSONArray schedules = host.data("getActiveWeeklySchedulesBy").getJSONArray("schedules");
        assertEquals(1, schedules.length());
        // Update and delete take the name read back from the listing, not the "w1_" passed to
        // create.
        String name = schedules.getJSONObject(0).getString("name");
        host.call("getWeeklyScheduleActionsBy", dsn, schedules.getJSONObject(0).getInt("id"));
        assertEquals("OK", host.last("getWeeklyScheduleActionsBy").status);
        host.call("updateWeeklyScheduleBy", dsn, name, "2026-01-05", "10:00:00", "11:00:00", args(2), 2, true, 220, true, 0, false);
        assertTrue(host.data("updateWeeklyScheduleBy").getBoolean("isSaved"));
        host.call("deleteWeeklyScheduleBy", dsn, name);
        assertTrue(host.data("deleteWeeklyScheduleBy").getBoolean("isDeleted"));
        host.call("getActiveWeeklySchedulesBy", dsn);
        assertEquals(0, host.data("getActiveWeeklySchedulesBy").getJSONArray("schedules").length());
        // deleteWeeklySchedulesBy resets the weekly schedules only, not the OTA one (M25)
        host.call("createWeeklyScheduleBy", dsn, "w2_", "2026-01-05", "08:00:00", "09:00:00", args(1), 3, true, 240, true, 0, false);
        host.call("updateForOTAAutoBy", dsn, 1, "02:00:00", "04:00:00");
        host.call("deleteWeeklySchedulesBy", dsn);
        assertEquals("OK", host.last("deleteWeeklySchedulesBy").status);
        host.call("getActiveWeeklySchedulesBy", dsn);
        assertEquals(0, host.data("getActiveWeeklySchedulesBy").getJSONArray("schedules").length());
        host.call("fetchForOTAAutoBy", dsn);
        assertTrue(host.data("fetchForOTAAutoBy").getJSONObject("schedule").getBoolean("active"));
    }

    @Test
    public void p12OutdoorLowNoise() throws Exception {
        host.signedIn();
        // The schedule read back must carry the name "oln_sched" and the start time given here.
        host.call("updateOutdoorLowNoiseScheduleBy", CordovaHost.dsn(), 1, "22:00:00", "06:00:00");
        assertEquals("OK", host.last("updateOutdoorLowNoiseScheduleBy").status);
        host.call("getOutdoorLowNoiseScheduleBy", CordovaHost.dsn());
        JSONObject schedule = host.data("getOutdoorLowNoiseScheduleBy").getJSONObject("schedule");
        assertEquals("oln_sched", schedule.getString("name"));
        assertEquals("22:00:00", schedule.getString("startTime"));
    }

    @Test
    public void p13OtaAuto() throws Exception {
        host.signedIn();
        host.call("updateForOTAAutoBy", CordovaHost.dsn(), 1, "02:00:00", "04:00:00");
        assertEquals("OK", host.last("updateForOTAAutoBy").status);
        host.call("fetchForOTAAutoBy", CordovaHost.dsn());
        JSONObject schedule = host.data("fetchForOTAAutoBy").getJSONObject("schedule");
        // The schedule read back must be named "ota_sched" and be active after the update.
        assertEquals("ota_sched", schedule.getString("name"));
        assertTrue(schedule.getBoolean("active"));
        host.call("fetchForOTAAutoBy", "NO-SUCH-DSN");
        assertEquals("ERROR", host.last("fetchForOTAAutoBy").status);
    }

    @Test
    public void p14ErrorHistory() throws Exception {
        host.signedIn();
        host.call("getLatestErrorHistoryBy", CordovaHost.dsn(), "Europe/London");
        JSONObject history = host.data("getLatestErrorHistoryBy");
        assertTrue(history.getBoolean("isGotHistory"));
        // At most 30 entries are expected in the returned list.
        assertTrue(history.getJSONArray("list").length() <= 30);
        host.call("getLatestErrorHistoryBy", "NO-SUCH-DSN", "Europe/London");
        assertEquals("ERROR", host.last("getLatestErrorHistoryBy").status);
    }

    @Test
    public void p15Notifications() throws Exception {
        host.signedIn();
        // Two simulated seconds pass before reading settings, letting work queued after sign-in
        // finish; at first, email notification is expected to be off.
        host.drive(2000);
        host.call("getNotificationSettings");
        assertFalse(host.data("getNotificationSettings").getJSONObject("settings").getBoolean("email"));
        // Turning email on reports isUpdatedOwnerContact, and the next read must show email true.
        host.call("updateNotificationSettings", true);
        assertTrue(host.data("updateNotificationSettings").getBoolean("isUpdatedOwnerContact"));
        host.call("getNotificationSettings");
        JSONObject settings = host.data("getNotificationSettings");
        assertTrue(settings.getBoolean("isGotNotificationSettings"));
        assertTrue(settings.getJSONObject("settings").getBoolean("email"));
        // The trigger update for the device reports isUpdatedPropertyTrigger.
        host.call("updateNotificationTrigger", CordovaHost.dsn(), true, "tmpl", "subject", "body");
        assertTrue(host.data("updateNotificationTrigger").getBoolean("isUpdatedPropertyTrigger"));
    }
}
