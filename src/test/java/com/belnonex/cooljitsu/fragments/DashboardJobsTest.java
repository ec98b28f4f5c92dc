package com.belnonex.cooljitsu.fragments;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.ShellTestSupport;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.StubCloud;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.drawermenu.FujitsuMenuHandler;
import com.belnonex.fglair.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The room list, the drawer and one AC's dashboard (jobs A0-A2 with B1-B5, B8), from the app's
 * start on the SDK stand-in's seed. Robolectric's locale is en_US, so the app shows Fahrenheit.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    private static final String LIVING_ROOM = "AC000W000100101";
    private static final String BEDROOM = "AC000W000100202";
    private static final String MEETING_ROOM = "AC000W000100303";
    private static final String OPEN_PLAN = "AC000W000100404";

    @After
    public void tearDown() {
        System.clearProperty("aylasdk.seed");
    }

    @Test
    public void roomListOpensTheDashboardWhichSetsTemperatureAndPower() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        List<String> rooms = ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list));
        assertTrue(rooms.toString(), rooms.indexOf("Home") < rooms.indexOf("Living Room")
                && rooms.indexOf("Living Room") < rooms.indexOf("Office")
                && rooms.indexOf("Office") < rooms.indexOf("Meeting Room"));
        assertEquals("Cool", rooms.get(rooms.indexOf("Living Room") + 1));
        assertEquals("Off", rooms.get(rooms.indexOf("Bedroom") + 1));

        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        List<String> dashboard = screen(activity);
        // 24.0 C is 75 F (round(75.2)) in the database's TemperatureConvertion table.
        assertTrue(dashboard.toString(), dashboard.contains("Living Room") && dashboard.contains("75°") && dashboard.contains("Cool"));

        // 76 F is sent as 24.5 C, the first row that shows 76 F.
        click(activity, R.id.temperature_up);
        ShellTestSupport.idle(4000);
        assertEquals(245, cloud(LIVING_ROOM, "adjust_temperature"));
        assertTrue(screen(activity).contains("76°"));
        click(activity, R.id.temperature_down);
        ShellTestSupport.idle(4000);
        assertEquals(240, cloud(LIVING_ROOM, "adjust_temperature"));
        assertTrue(screen(activity).contains("75°"));

        power(activity);
        ShellTestSupport.idle(4000);
        assertEquals(0, cloud(LIVING_ROOM, "operation_mode"));
        assertFalse(((Switch) activity.findViewById(R.id.power_switch)).isChecked());

        power(activity);
        ShellTestSupport.idle(1500);
        assertEquals(1, cloud(LIVING_ROOM, "operation_mode"));
        ShellTestSupport.idle(8000);
        assertEquals(3, cloud(LIVING_ROOM, "operation_mode"));
        assertTrue(((Switch) activity.findViewById(R.id.power_switch)).isChecked());
        assertTrue(screen(activity).contains("Cool"));
        assertTrue(ShellTestSupport.shownDialogs().isEmpty());
        // The 30 s start-up fallback was cancelled: the AC stays on.
        ShellTestSupport.idle(30000);
        assertEquals(3, cloud(LIVING_ROOM, "operation_mode"));
    }

    @Test
    public void startUpThatNeverEndsIsTurnedOffAfterThirtySeconds() throws Exception {
        seedWith(BEDROOM, "startup", false);
        MainActivity activity = openDashboard("Bedroom");

        power(activity);
        ShellTestSupport.idle(2000);
        assertEquals(1, cloud(BEDROOM, "operation_mode"));
        ShellTestSupport.idle(24000);
        assertTrue(dialogTexts(), dialogTexts().contains(String.format(activity.getString(R.string.failed_to_turn_off_on), "Bedroom", activity.getString(R.string.on))));
        assertEquals(1, cloud(BEDROOM, "operation_mode"));

        ShellTestSupport.idle(8000);
        assertEquals(0, cloud(BEDROOM, "operation_mode"));
        assertFalse(((Switch) activity.findViewById(R.id.power_switch)).isChecked());
    }

    @Test
    public void economyOnTypeBIsToggledFromTheDashboard() throws Exception {
        MainActivity activity = openDashboard("Bedroom");

        click(activity, R.id.economy_mode_grey);
        ShellTestSupport.idle(4000);
        assertEquals(1, cloud(BEDROOM, "economy_mode"));
        assertTrue(activity.findViewById(R.id.economy_mode).isShown());

        click(activity, R.id.economy_mode);
        ShellTestSupport.idle(4000);
        assertEquals(0, cloud(BEDROOM, "economy_mode"));
        assertTrue(activity.findViewById(R.id.economy_mode_grey).isShown());
    }

    @Test
    public void offlineAcAndAcThatDoesNotEchoAreReportedByName() throws Exception {
        seedWith(LIVING_ROOM, "echo", false);
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);

        assertTrue(ShellTestSupport.tapRoom(activity, "Storage"));
        assertTrue(dialogTexts(), dialogTexts().contains(activity.getString(R.string.device_is_offline, "Storage")));
        assertFalse(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
        lastDialog().dismiss();

        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        click(activity, R.id.temperature_up);
        ShellTestSupport.idle(40000);
        assertTrue(dialogTexts(), dialogTexts().contains(activity.getString(R.string.set_temperature_back, "75.0")));
        ShellTestSupport.idle(40000);
        assertEquals(240, cloud(LIVING_ROOM, "adjust_temperature"));
        assertTrue(dialogTexts(), dialogTexts().contains(activity.getString(R.string.shell_device_not_responding_message, "Living Room")));
        assertTrue(screen(activity).contains("75°"));
    }

    @Test
    public void roomTemperatureIsFetchedOnRequestWhenItsDisplayIsSuppressed() throws Exception {
        // Without capability bit 2097152 the room temperature shows only on request.
        seedWith(LIVING_ROOM, "device_capabilities", 2621439 - 2097152);
        MainActivity activity = openDashboard("Living Room");
        assertTrue(activity.findViewById(R.id.room_temperature_icon).isShown());

        click(activity, R.id.room_temperature_icon);
        ShellTestSupport.idle(3000);
        // display_temperature 7250 is 22.50 C, 73 F.
        assertTrue(screen(activity).toString(), screen(activity).contains("73.0°"));
        assertEquals(0, cloud(LIVING_ROOM, "get_prop"));
        ShellTestSupport.idle(31000);
        assertTrue(activity.findViewById(R.id.room_temperature_icon).isShown());
    }

    @Test
    public void unconfiguredZoneAcOffersZoneSetUp() throws Exception {
        seedWith(OPEN_PLAN, "zones_configured", 0);
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);

        assertTrue(ShellTestSupport.tapRoom(activity, "Open Plan"));
        assertTrue(dialogTexts(), dialogTexts().contains(activity.getString(R.string.configure_zones)));
        ShellTestSupport.positiveButton(lastDialog()).performClick();
        ShellTestSupport.idle(8000);
        assertEquals(1, cloud(OPEN_PLAN, "service_zone_mode"));
        assertTrue(String.valueOf(ShellTestSupport.currentFragment(activity)), ShellTestSupport.currentFragment(activity) instanceof ZoneOutletSettingsFragment);
    }

    @Test
    public void longPressUnregistersTheAcAfterItsCleanUpAndTheListDropsIt() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        AylaDevice meetingRoom = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(MEETING_ROOM);

        roomRow(activity, "Meeting Room").performLongClick();
        ShellTestSupport.idle(0);
        ShellTestSupport.positiveButton(lastDialog()).performClick();
        ShellTestSupport.idle(60000);

        assertEquals("Home Group", meetingRoom.getProperty("building_name").getValue());
        assertNull(AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(MEETING_ROOM));
        assertTrue(dialogTexts(), dialogTexts().contains(activity.getString(R.string.unregister_success_for_device, "Meeting Room")));
        ShellTestSupport.expandAllBuildings(activity);
        List<String> rooms = ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list));
        assertTrue(rooms.toString(), rooms.contains("Open Plan") && !rooms.contains("Meeting Room"));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndFollowTheCloudsReachability() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        assertTrue(enabled(activity, R.id.action_deviceSettings) && enabled(activity, R.id.action_timer));
        drawer(activity, R.id.action_help);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FujitsuHelpFragment);
        drawer(activity, R.id.action_settings);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof SettingsFragment);
        drawer(activity, R.id.action_account);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AccountFragment);
        drawer(activity, R.id.action_features);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FeatureFunctionsFragment);
        drawer(activity, R.id.action_deviceSettings);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceSettingsFragment);

        // The connection monitor's 7 s check notices the cloud going away and coming back.
        StubCloud.get().setReachable(false);
        ShellTestSupport.idle(8000);
        assertFalse(enabled(activity, R.id.action_timer) || enabled(activity, R.id.action_settings));
        assertTrue(enabled(activity, R.id.action_help));
        StubCloud.get().setReachable(true);
        ShellTestSupport.idle(8000);
        assertTrue(enabled(activity, R.id.action_timer));
    }

    // ---- helpers ----

    /** Uses a copy of the seed where the device has this property value (or device info entry). */
    private static void seedWith(String dsn, String key, Object value) throws Exception {
        JSONObject seed = ShellTestSupport.readSeed(ShellTestSupport.SEED);
        JSONObject account = seed.getJSONArray("accounts").getJSONObject(0);
        for (int i = 0; i < account.getJSONArray("devices").length(); i++) {
            JSONObject device = account.getJSONArray("devices").getJSONObject(i);
            if (device.getString("dsn").equals(dsn)) {
                if (device.getJSONObject("properties").has(key)) {
                    device.getJSONObject("properties").getJSONObject(key).put("value", value);
                } else {
                    device.put(key, value);
                }
            }
        }
        File file = new File("target/dashboard-test/seed.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("aylasdk.seed", file.getPath());
    }

    private static MainActivity openDashboard(String room) throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, room));
        ShellTestSupport.idle(1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
        return activity;
    }

    /** The newest value of the property in the cloud. */
    private static Object cloud(String dsn, String property) {
        final Object[] value = new Object[1];
        AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn).getProperty(property)
                .fetchDatapoints(1, null, null, new Response.Listener<AylaDatapoint[]>() {
                    @Override
                    public void onResponse(AylaDatapoint[] response) {
                        value[0] = response[response.length - 1].getValue();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                    }
                });
        ShellTestSupport.idle(0);
        return value[0];
    }

    private static List<String> screen(MainActivity activity) {
        ShellTestSupport.layout(activity);
        return ShellTestSupport.texts(activity.getWindow().getDecorView());
    }

    private static void click(MainActivity activity, int id) {
        ShellTestSupport.layout(activity);
        activity.findViewById(id).performClick();
        ShellTestSupport.idle(0);
    }

    /** A user's tap on the power switch (the dashboard ignores programmatic changes). */
    private static void power(MainActivity activity) {
        Switch power = (Switch) activity.findViewById(R.id.power_switch);
        power.setPressed(true);
        power.performClick();
        power.setPressed(false);
        ShellTestSupport.idle(0);
    }

    private static View roomRow(MainActivity activity, String room) {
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

    private static MenuItem item(MainActivity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.shell_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getItemId() == id) {
                return item;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    private static boolean enabled(MainActivity activity, int id) {
        return FujitsuMenuHandler.isMenuItemEnabled(item(activity, id));
    }

    /** Picks the drawer item as the shell's drawer list does. */
    private static void drawer(MainActivity activity, int id) {
        assertTrue(enabled(activity, id));
        FujitsuMenuHandler.handleMenuItem(item(activity, id));
        ShellTestSupport.idle(500);
    }

    private static Dialog lastDialog() {
        List<Dialog> dialogs = ShellTestSupport.shownDialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    private static String dialogTexts() {
        StringBuilder texts = new StringBuilder();
        for (Dialog dialog : ShellTestSupport.shownDialogs()) {
            texts.append(ShellTestSupport.texts(dialog.getWindow().getDecorView()));
        }
        return texts.toString();
    }
}
