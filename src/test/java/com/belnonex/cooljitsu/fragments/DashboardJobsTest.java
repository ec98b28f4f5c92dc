/*
 * Drives the signed-in app under Robolectric through the room list, one AC's dashboard and the
 * navigation drawer. Each test checks both what the screen shows and the newest value the cloud
 * holds for a property. Tests begin either at the room list (startAndSignIn, then
 * expandAllBuildings) or directly on a room's dashboard (openDashboard). A test may first change
 * one seeded property of one AC with seedWith. Every action is followed by an idle of a set number
 * of milliseconds before its effect is asserted, so the length and order of these waits decide
 * which of the app's timed steps have already run.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.ShellTestSupport;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.belnonex.fglair.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The room list, the drawer and one AC's dashboard, from the app's
 * start on the SDK stand-in's seed. Robolectric's locale is en_US, so the app shows Fahrenheit.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    /**
     * Serial numbers of the seeded ACs, keyed by the room each one is named after; the cloud
     * checks and seedWith look devices up by these strings.
     */
    private static final String LIVING_ROOM = "AC000W000100101";
    private static final String BEDROOM = "AC000W000100202";
    private static final String MEETING_ROOM = "AC000W000100303";
    private static final String OPEN_PLAN = "AC000W000100404";

    /**
     * System properties last for the whole JVM, so clearing aylasdk.seed after each test keeps a
     * seed set by one test from reaching the next.
     */
    @After
    public void tearDown() {
        System.clearProperty("aylasdk.seed");
    }

    @Test
    public void roomListOpensTheDashboardWhichSetsTemperatureAndPower() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        List<String> rooms = ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list));
        // Row order is checked through the positions of the texts in the flattened list: Living
        // Room after Home, Office after Living Room, and Meeting Room after Office.
        assertTrue(rooms.toString(), rooms.indexOf("Home") < rooms.indexOf("Living Room")
                && rooms.indexOf("Living Room") < rooms.indexOf("Office")
                && rooms.indexOf("Office") < rooms.indexOf("Meeting Room"));
        // The text just after a room's name is its mode label: Living Room reads Cool and Bedroom
        // reads Off.
        assertEquals("Cool", rooms.get(rooms.indexOf("Living Room") + 1));
        assertEquals("Off", rooms.get(rooms.indexOf("Bedroom") + 1));

        // The tap must succeed and open the dashboard, which then shows the room name, the set
        // point in Fahrenheit and the mode.
        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        List<String> dashboard = ShellTestSupport.screenTexts(activity);
        // 24.0 C is 75 F (round(75.2)) in the database's TemperatureConvertion table.
        assertTrue(dashboard.toString(), dashboard.contains("Living Room") && dashboard.contains("75°") && dashboard.contains("Cool"));

        // 76 F is sent as 24.5 C, the first row that shows 76 F.
        ShellTestSupport.click(activity, R.id.temperature_up, 0);
        ShellTestSupport.idle(4000);
        // The value is in tenths of a degree Celsius, so 245 is the 24.5 C sent for 76 F.
        assertEquals(245, ShellTestSupport.newestCloudValue(LIVING_ROOM, "adjust_temperature"));
        assertTrue(ShellTestSupport.screenTexts(activity).contains("76°"));
        ShellTestSupport.click(activity, R.id.temperature_down, 0);
        ShellTestSupport.idle(4000);
        // One step down returns the value to 240, which is 24.0 C and shows as 75° again.
        assertEquals(240, ShellTestSupport.newestCloudValue(LIVING_ROOM, "adjust_temperature"));
        assertTrue(ShellTestSupport.screenTexts(activity).contains("75°"));

        ShellTestSupport.press(activity, R.id.power_switch, 0);
        ShellTestSupport.idle(4000);
        // Switching off writes operation_mode 0 and leaves the switch unchecked.
        assertEquals(0, ShellTestSupport.newestCloudValue(LIVING_ROOM, "operation_mode"));
        assertFalse(((Switch) activity.findViewById(R.id.power_switch)).isChecked());

        ShellTestSupport.press(activity, R.id.power_switch, 0);
        ShellTestSupport.idle(1500);
        // Switching on writes 1 within 1.5 s, and after another 8 s the value reads 3. The switch
        // stays checked, the screen shows Cool and no dialog is up.
        assertEquals(1, ShellTestSupport.newestCloudValue(LIVING_ROOM, "operation_mode"));
        ShellTestSupport.idle(8000);
        assertEquals(3, ShellTestSupport.newestCloudValue(LIVING_ROOM, "operation_mode"));
        assertTrue(((Switch) activity.findViewById(R.id.power_switch)).isChecked());
        assertTrue(ShellTestSupport.screenTexts(activity).contains("Cool"));
        assertTrue(ShellTestSupport.shownDialogs().isEmpty());
        // The 30 s start-up fallback was cancelled: the AC stays on.
        ShellTestSupport.idle(30000);
        assertEquals(3, ShellTestSupport.newestCloudValue(LIVING_ROOM, "operation_mode"));
    }

    @Test
    public void startUpThatNeverEndsIsReportedOnceAndLeftAsItIs() throws Exception {
        // With startup seeded false, the Bedroom AC stays at operation_mode 1 once switched on, so
        // its start-up never finishes.
        ShellTestSupport.seedWith(BEDROOM, "startup", false);
        MainActivity activity = ShellTestSupport.openDashboard("Bedroom");

        ShellTestSupport.press(activity, R.id.power_switch, 0);
        ShellTestSupport.idle(2000);
        assertEquals(1, ShellTestSupport.newestCloudValue(BEDROOM, "operation_mode"));
        // After 26 s in all, the failure dialog is up and the value has not moved from 1.
        ShellTestSupport.idle(24000);
        // The expected text is formatted from the same string resource, using the room name and
        // the localized word for on.
        assertTrue(ShellTestSupport.dialogTexts(), ShellTestSupport.dialogTexts().contains(String.format(activity.getString(R.string.failed_to_turn_off_on), "Bedroom", activity.getString(R.string.on))));
        assertEquals(1, ShellTestSupport.newestCloudValue(BEDROOM, "operation_mode"));

        // nothing more after the failure was shown: no forced off at 30 s
        ShellTestSupport.idle(8000);
        assertEquals(1, ShellTestSupport.newestCloudValue(BEDROOM, "operation_mode"));
    }

    @Test
    public void economyOnTypeBIsToggledFromTheDashboard() throws Exception {
        // Bedroom is the type B AC here: the grey icon means economy is off and the coloured one
        // means it is on.
        MainActivity activity = ShellTestSupport.openDashboard("Bedroom");

        ShellTestSupport.click(activity, R.id.economy_mode_grey, 0);
        ShellTestSupport.idle(4000);
        // Clicking the grey icon writes economy_mode 1 and brings up the coloured icon; clicking
        // that one writes 0 and brings back the grey icon.
        assertEquals(1, ShellTestSupport.newestCloudValue(BEDROOM, "economy_mode"));
        assertTrue(activity.findViewById(R.id.economy_mode).isShown());

        ShellTestSupport.click(activity, R.id.economy_mode, 0);
        ShellTestSupport.idle(4000);
        assertEquals(0, ShellTestSupport.newestCloudValue(BEDROOM, "economy_mode"));
        assertTrue(activity.findViewById(R.id.economy_mode_grey).isShown());
    }

    @Test
    public void offlineAcAndAcThatDoesNotEchoAreReportedByName() throws Exception {
        // Living Room is seeded so it never echoes a write back.
        ShellTestSupport.seedWith(LIVING_ROOM, "echo", false);
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);

        assertTrue(ShellTestSupport.tapRoom(activity, "Storage"));
        // Storage is offline, so tapping it shows the offline dialog with its name and does not
        // open a dashboard.
        assertTrue(ShellTestSupport.dialogTexts(), ShellTestSupport.dialogTexts().contains(activity.getString(R.string.device_is_offline, "Storage")));
        assertFalse(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
        ShellTestSupport.lastDialog().dismiss();

        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        ShellTestSupport.click(activity, R.id.temperature_up, 0);
        // With no echo, after 40 s the app offers to set the temperature back to 75.0, the value
        // shown before the tap.
        ShellTestSupport.idle(40000);
        assertTrue(ShellTestSupport.dialogTexts(), ShellTestSupport.dialogTexts().contains(activity.getString(R.string.set_temperature_back, "75.0")));
        ShellTestSupport.idle(40000);
        // After another 40 s the cloud value is 240 again (24.0 C), the not-responding message
        // names the room, and the screen still shows 75°.
        assertEquals(240, ShellTestSupport.newestCloudValue(LIVING_ROOM, "adjust_temperature"));
        assertTrue(ShellTestSupport.dialogTexts(), ShellTestSupport.dialogTexts().contains(activity.getString(R.string.shell_device_not_responding_message, "Living Room")));
        assertTrue(ShellTestSupport.screenTexts(activity).contains("75°"));
    }

    @Test
    public void roomTemperatureIsFetchedOnRequestWhenItsDisplayIsSuppressed() throws Exception {
        // Without capability bit 2097152 the room temperature shows only on request.
        ShellTestSupport.seedWith(LIVING_ROOM, "device_capabilities", 2621439 - 2097152);
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        // With the bit cleared, an icon is shown in place of the room temperature.
        assertTrue(activity.findViewById(R.id.room_temperature_icon).isShown());

        ShellTestSupport.click(activity, R.id.room_temperature_icon, 0);
        ShellTestSupport.idle(3000);
        // display_temperature 7250 is 22.50 C, 73 F.
        assertTrue(ShellTestSupport.screenTexts(activity).toString(), ShellTestSupport.screenTexts(activity).contains("73.0°"));
        // After the requested reading is shown, the newest get_prop value must be 0.
        assertEquals(0, ShellTestSupport.newestCloudValue(LIVING_ROOM, "get_prop"));
        ShellTestSupport.idle(31000);
        // After 31 s the icon is back, so the fetched reading is only shown for a limited time.
        assertTrue(activity.findViewById(R.id.room_temperature_icon).isShown());
    }

    @Test
    public void unconfiguredZoneAcOffersZoneSetUp() throws Exception {
        // With zones_configured 0, tapping Open Plan offers zone set-up instead of opening the
        // dashboard.
        ShellTestSupport.seedWith(OPEN_PLAN, "zones_configured", 0);
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);

        assertTrue(ShellTestSupport.tapRoom(activity, "Open Plan"));
        assertTrue(ShellTestSupport.dialogTexts(), ShellTestSupport.dialogTexts().contains(activity.getString(R.string.configure_zones)));
        // Cancel, and the next tap offers the set-up again
        ((android.support.v7.app.AlertDialog) ShellTestSupport.lastDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShellTestSupport.idle(0);
        assertTrue(ShellTestSupport.tapRoom(activity, "Open Plan"));
        assertTrue(ShellTestSupport.dialogTexts(), ShellTestSupport.dialogTexts().contains(activity.getString(R.string.configure_zones)));
        // Accepting puts the AC into zone service mode (service_zone_mode 1) within 8 s and opens
        // the zone outlet settings.
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(8000);
        assertEquals(1, ShellTestSupport.newestCloudValue(OPEN_PLAN, "service_zone_mode"));
        assertTrue(String.valueOf(ShellTestSupport.currentFragment(activity)), ShellTestSupport.currentFragment(activity) instanceof ZoneOutletSettingsFragment);
    }

    @Test
    public void longPressUnregistersTheAcAfterItsCleanUpAndTheListDropsIt() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        // The device object is taken before the removal, because afterwards deviceWithDSN returns
        // null for this serial.
        AylaDevice meetingRoom = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(MEETING_ROOM);

        roomRow(activity, "Meeting Room").performLongClick();
        ShellTestSupport.idle(0);
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        // The row's long press asks for confirmation; the 60 s wait covers the clean-up writes and
        // the unregister.
        ShellTestSupport.idle(60000);

        // The object kept from before shows building_name reset to Home Group, which proves the
        // clean-up ran before the device left the manager.
        assertEquals("Home Group", meetingRoom.getProperty("building_name").getValue());
        assertNull(AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(MEETING_ROOM));
        assertTrue(ShellTestSupport.dialogTexts(), ShellTestSupport.dialogTexts().contains(activity.getString(R.string.unregister_success_for_device, "Meeting Room")));
        // The buildings are expanded again so that the rebuilt list is read in full.
        ShellTestSupport.expandAllBuildings(activity);
        List<String> rooms = ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list));
        assertTrue(rooms.toString(), rooms.contains("Open Plan") && !rooms.contains("Meeting Room"));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndFollowTheCloudsReachability() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        // On a reachable dashboard, both device settings and timer are enabled in the drawer.
        assertTrue(ShellTestSupport.drawerItemEnabled(activity, R.id.action_deviceSettings) && ShellTestSupport.drawerItemEnabled(activity, R.id.action_timer));
        ShellTestSupport.drawer(activity, R.id.action_help);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FujitsuHelpFragment);
        ShellTestSupport.drawer(activity, R.id.action_settings);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof SettingsFragment);
        ShellTestSupport.drawer(activity, R.id.action_account);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AccountFragment);
        ShellTestSupport.drawer(activity, R.id.action_features);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FeatureFunctionsFragment);
        ShellTestSupport.drawer(activity, R.id.action_deviceSettings);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceSettingsFragment);

        // The connection monitor's 7 s check notices the phone's network going away and coming back.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so that it can be restored after the simulated outage.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The broadcast tells listeners that connectivity changed; the 8 s idle then covers one 7
        // s monitor check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShellTestSupport.idle(8000);
        // While the network is down, timer and settings are disabled but help stays enabled.
        assertFalse(ShellTestSupport.drawerItemEnabled(activity, R.id.action_timer) || ShellTestSupport.drawerItemEnabled(activity, R.id.action_settings));
        assertTrue(ShellTestSupport.drawerItemEnabled(activity, R.id.action_help));
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShellTestSupport.idle(8000);
        // Restoring the saved network info and waiting one more check enables timer again.
        assertTrue(ShellTestSupport.drawerItemEnabled(activity, R.id.action_timer));
    }

    // ---- helpers ----

    private static View roomRow(MainActivity activity, String room) {
        // Layout first gives the RecyclerView holders for its visible rows. Positions with no
        // holder give null and are skipped. The first row whose texts include the room name is
        // returned; if none does, an AssertionError fails the test.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.shell_room_list);
        ShellTestSupport.layout(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && ShellTestSupport.texts(holder.itemView).contains(room)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + room);
    }

}
