package com.belnonex.cooljitsu.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.ShellTestSupport;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.cooljitsu.drawermenu.FujitsuMenuHandler;
import com.belnonex.fglair.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The control jobs of one air conditioner (op mode, status, powerful, fan and airflow, feature
 * functions) and the rules engine behind them, from the app's start on the stand-in's seed.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
    private static final String LIVING_ROOM = "AC000W000100101";
    private static final String BEDROOM = "AC000W000100202";

    @After
    public void tearDown() {
        System.clearProperty("aylasdk.seed");
    }

    /**
     * Uses a copy of the seed with these {dsn, property, value} changes; {dsn, "", key, value}
     * changes the device's own entry.
     */
    private static void seedWith(Object[]... changes) throws Exception {
        JSONObject seed = ShellTestSupport.readSeed(ShellTestSupport.SEED);
        JSONArray devices = seed.getJSONArray("accounts").getJSONObject(0).getJSONArray("devices");
        for (Object[] change : changes) {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (!device.getString("dsn").equals(change[0])) {
                    continue;
                }
                if ("".equals(change[1])) {
                    device.put((String) change[2], change[3]);
                } else {
                    device.getJSONObject("properties").getJSONObject((String) change[1]).put("value", change[2]);
                }
            }
        }
        File file = new File("target/control-test/seed.json");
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

    private static AylaSchedule olnSchedule(String dsn) {
        final AylaSchedule[] schedule = new AylaSchedule[1];
        AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn).fetchScheduleByName("oln_sched",
                new Response.Listener<AylaSchedule>() {
                    @Override
                    public void onResponse(AylaSchedule response) {
                        schedule[0] = response;
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                    }
                });
        ShellTestSupport.idle(0);
        return schedule[0];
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

    /** How many dialogs on screen show this text. */
    private static int dialogsShowing(String text) {
        int count = 0;
        for (Dialog dialog : ShellTestSupport.shownDialogs()) {
            if (ShellTestSupport.texts(dialog.getWindow().getDecorView()).toString().contains(text)) {
                count++;
            }
        }
        return count;
    }

    private static void click(MainActivity activity, int id) {
        ShellTestSupport.layout(activity);
        activity.findViewById(id).performClick();
        ShellTestSupport.idle(0);
    }

    /** A tap on a switch, which the screens tell from a change made in code by isPressed(). */
    private static void press(MainActivity activity, int id) {
        ShellTestSupport.layout(activity);
        View view = activity.findViewById(id);
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        ShellTestSupport.idle(0);
    }

    private static void clickInDialog(int id) {
        lastDialog().findViewById(id).performClick();
        ShellTestSupport.idle(0);
    }

    /** Taps the row of the open fan settings list at this position. */
    private static void pickInFanDialog(int position) {
        ListView list = (ListView) lastDialog().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShellTestSupport.idle(5000);
    }

    /** The row of the open fan speed list that holds this speed. */
    private static int fanSpeedRow(int speed) {
        ListView list = (ListView) lastDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Integer.valueOf(speed).equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void opModePickerWritesTheChosenModeAndTheDashboardShowsIt() throws Exception {
        MainActivity activity = openDashboard("Living Room");
        click(activity, R.id.op_mode_indicator_layout);
        clickInDialog(R.id.mode_heat);
        ShellTestSupport.idle(5000);

        assertEquals(6, cloud(LIVING_ROOM, "operation_mode"));
        assertEquals(activity.getString(R.string.op_mode_heat),
                ((TextView) activity.findViewById(R.id.op_mode_name)).getText().toString());
    }

    @Test
    public void errorIconShowsTheCurrentErrorCodeAndItsDescription() throws Exception {
        seedWith(new Object[]{LIVING_ROOM, "error_code", 5});
        MainActivity activity = openDashboard("Living Room");
        click(activity, R.id.error_icon);

        String shown = dialogTexts();
        assertTrue(shown, shown.contains("0005"));
        assertTrue(shown, shown.contains(activity.getString(R.string.error_code_room_temperature_sensor)));
    }

    @Test
    public void opStatusListResetsTheFilterSignOfATypeBAc() throws Exception {
        seedWith(new Object[]{BEDROOM, "filter_sign_reset_display", 1});
        MainActivity activity = openDashboard("Bedroom");
        click(activity, R.id.op_status_layout);
        ListView list = (ListView) lastDialog().findViewById(R.id.op_status_listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.resetButton).performClick();
        ShellTestSupport.idle(5000);

        assertEquals(0, cloud(BEDROOM, "filter_sign_reset_display"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("OpstatusDialog"));
    }

    @Test
    public void powerfulDialogTurnsPowerfulAndEconomyOn() throws Exception {
        MainActivity activity = openDashboard("Living Room");
        click(activity, R.id.powerful_mode);
        clickInDialog(R.id.powerful_icon);
        ShellTestSupport.idle(5000);
        assertEquals(1, cloud(LIVING_ROOM, "powerful_mode"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("OpstatusDialog"));

        click(activity, R.id.economy_mode);
        clickInDialog(R.id.economy_icon);
        ShellTestSupport.idle(5000);
        assertEquals(1, cloud(LIVING_ROOM, "economy_mode"));
    }

    @Test
    public void fanSettingsSetSpeedDirectionAndSwing() throws Exception {
        MainActivity activity = openDashboard("Living Room");
        click(activity, R.id.fan_speed);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FanSettingFragment);

        click(activity, R.id.fan_speed_layout);
        pickInFanDialog(fanSpeedRow(2));
        assertEquals(2, cloud(LIVING_ROOM, "fan_speed"));

        click(activity, R.id.vertical_airflow_swing_layout);
        pickInFanDialog(0);
        assertEquals(1, cloud(LIVING_ROOM, "af_vertical_direction"));

        click(activity, R.id.horizontal_swing_airflow_layout);
        pickInFanDialog(5); // the five positions, then swing
        assertEquals(1, cloud(LIVING_ROOM, "af_horizontal_swing"));

        List<String> shown = ShellTestSupport.texts(activity.findViewById(R.id.fan_speed_layout));
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.fan_speed_medium)));
        assertEquals("1", ((TextView) activity.findViewById(R.id.vertical_textView)).getText().toString());
        assertEquals(activity.getString(R.string.swing), ((TextView) activity.findViewById(R.id.horizontal_textView)).getText().toString());
    }

    @Test
    public void typeBStepAndSwingButtonsWriteTheMoveStep() throws Exception {
        seedWith(new Object[]{BEDROOM, "operation_mode", 3});
        MainActivity activity = openDashboard("Bedroom");
        click(activity, R.id.fan_speed);
        click(activity, R.id.adjust_vertical_type_b_btn);
        ShellTestSupport.idle(5000);
        assertEquals(0, cloud(BEDROOM, "af_vertical_move_step1"));

        click(activity, R.id.horizontal_swing_type_b_btn);
        ShellTestSupport.idle(5000);
        assertEquals(3, cloud(BEDROOM, "af_horizontal_move_step1"));
        assertTrue(((ToggleButton) activity.findViewById(R.id.horizontal_swing_type_b_btn)).isChecked());
    }

    @Test
    public void fanSpeedTheAcDoesNotEchoIsSetBackWithTheRoomNameShown() throws Exception {
        seedWith(new Object[]{LIVING_ROOM, "", "echo", false});
        MainActivity activity = openDashboard("Living Room");
        click(activity, R.id.fan_speed);
        click(activity, R.id.fan_speed_layout);
        pickInFanDialog(fanSpeedRow(2));
        ShellTestSupport.idle(30000);

        String shown = dialogTexts();
        assertTrue(shown, shown.contains(activity.getString(R.string.fan_speed_failed, "Living Room",
                activity.getString(R.string.fan_speed_medium))));
        assertEquals(4, cloud(LIVING_ROOM, "fan_speed"));
    }

    @Test
    public void featureFunctionsToggleEconomyAndSetTheOutdoorLowNoiseSchedule() throws Exception {
        // Every capability but the indoor fan control (16384).
        seedWith(new Object[]{LIVING_ROOM, "device_capabilities", 2621439 - 16384});
        MainActivity activity = openDashboard("Living Room");
        FujitsuMenuHandler.handleMenuItem(new RoboMenuItem(R.id.action_features));
        ShellTestSupport.idle(1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FeatureFunctionsFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.indoor_fan_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.energy_feature).getVisibility());

        press(activity, R.id.economy_switch);
        ShellTestSupport.idle(5000);
        assertEquals(1, cloud(LIVING_ROOM, "economy_mode"));

        press(activity, R.id.outdoor_noise_switch);
        click(activity, R.id.start_time_layout);
        TimePickerDialog picker = (TimePickerDialog) lastDialog();
        picker.updateTime(22, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellTestSupport.idle(1000);

        AylaSchedule schedule = olnSchedule(LIVING_ROOM);
        assertTrue(schedule.isActive());
        assertEquals(TimerUtils.getTimeStringForTheCloud(22, 30, TimeZone.getTimeZone("Europe/London"), true),
                schedule.getStartTimeEachDay());
    }

    @Test
    public void centralProhibitionsReachTheUserOnceAndNothingIsWritten() throws Exception {
        // op_status: timer (2), set temperature (4) and op mode (8) prohibitions.
        seedWith(new Object[]{LIVING_ROOM, "op_status", 2 | 4 | 8});
        MainActivity activity = openDashboard("Living Room");

        click(activity, R.id.op_mode_indicator_layout);
        clickInDialog(R.id.mode_heat);
        ShellTestSupport.idle(3000);
        assertEquals(1, dialogsShowing(activity.getString(R.string.central_prohibition_set_op_mode)));
        assertEquals(3, cloud(LIVING_ROOM, "operation_mode"));

        click(activity, R.id.temperature_up);
        ShellTestSupport.idle(5000);
        assertEquals(1, dialogsShowing(activity.getString(R.string.central_prohibition_set_temperature)));
        assertEquals(240, cloud(LIVING_ROOM, "adjust_temperature"));

        FujitsuMenuHandler.handleMenuItem(new RoboMenuItem(R.id.action_features));
        ShellTestSupport.idle(1000);
        click(activity, R.id.start_time_layout);
        assertEquals(1, dialogsShowing(activity.getString(R.string.central_prohibition_timer_message)));
        for (Dialog dialog : ShellTestSupport.shownDialogs()) {
            assertFalse(dialog instanceof TimePickerDialog);
        }
    }
}
