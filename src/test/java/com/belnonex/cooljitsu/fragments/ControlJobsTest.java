/*
 * Drives one air conditioner's controls from its dashboard and checks what reaches the cloud. Each
 * test may first rewrite the seed with seedWith, then opens a room's dashboard and clicks through
 * a dialog or screen. It then runs the looper long enough for the write and reads the newest
 * datapoint back with newestCloudValue. Several tests call rotate() while a dialog is open, to
 * check that the dialog comes back after recreation and still writes. The private helpers work on
 * the newest shown dialog, and tearDown drops the seed property so each test starts from the
 * default seed.
 */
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
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.cooljitsu.drawermenu.FujitsuMenuHandler;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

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
    /**
     * DSNs of the seed's ACs in the Living Room and the Bedroom; the tests use the Bedroom one
     * where a type B AC is needed.
     */
    private static final String LIVING_ROOM = "AC000W000100101";
    private static final String BEDROOM = "AC000W000100202";

    /**
     * seedWith points aylasdk.seed at a temp copy; clearing the property keeps that copy out of
     * later tests.
     */
    @After
    public void tearDown() {
        System.clearProperty("aylasdk.seed");
    }

    /**
     * Fetches the "oln_sched" schedule of the device FujitsuDataModel holds; idle(0) runs the
     * callback, and the result stays null on failure, since the error listener ignores errors.
     */
    private static AylaSchedule olnSchedule(String dsn) {
        final AylaSchedule[] schedule = new AylaSchedule[1];
        FujitsuDataModel.getInstance().getDevice(dsn).fetchScheduleByName("oln_sched",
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

    /** How many dialogs on screen show this text. */
    private static int dialogsShowing(String text) {
        // Counts rather than only checking presence, so the prohibition test can tell one message
        // from the same message shown twice.
        int count = 0;
        for (Dialog dialog : ShellTestSupport.shownDialogs()) {
            // Matches against the joined text list, so the text may be part of any one text view
            // in the dialog.
            if (ShellTestSupport.texts(dialog.getWindow().getDecorView()).toString().contains(text)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clicks a view in the newest shown dialog; it throws if no dialog is showing or the id is not
     * in it.
     */
    private static void clickInDialog(int id) {
        ShellTestSupport.lastDialog().findViewById(id).performClick();
        ShellTestSupport.idle(0);
    }

    /** Taps the row of the open fan settings list at this position. */
    private static void pickInFanDialog(int position) {
        // The row view is built by the adapter itself because no layout pass has placed rows; the
        // position is passed as both position and id.
        ListView list = (ListView) ShellTestSupport.lastDialog().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Five seconds lets the write finish before the cloud value is read.
        ShellTestSupport.idle(5000);
    }

    /** The row of the open fan speed list that holds this speed. */
    private static int fanSpeedRow(int speed) {
        // Rows are found by adapter item, so the order of the speeds in the list does not matter;
        // -1 comes back when the speed is absent.
        ListView list = (ListView) ShellTestSupport.lastDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Integer.valueOf(speed).equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The heat button must write 6 to operation_mode, and the dashboard's mode label must show the
     * heat text.
     */
    @Test
    public void opModePickerWritesTheChosenModeAndTheDashboardShowsIt() throws Exception {
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        ShellTestSupport.click(activity, R.id.op_mode_indicator_layout, 0);
        // rotate returns the recreated activity; the old reference would point at destroyed views.
        activity = ShellTestSupport.rotate();
        clickInDialog(R.id.mode_heat);
        ShellTestSupport.idle(5000);

        assertEquals(6, ShellTestSupport.newestCloudValue(LIVING_ROOM, "operation_mode"));
        assertEquals(activity.getString(R.string.op_mode_heat),
                ((TextView) activity.findViewById(R.id.op_mode_name)).getText().toString());
    }

    @Test
    public void errorIconShowsTheCurrentErrorCodeAndItsDescription() throws Exception {
        // Seeded error code 5 must appear zero-padded as "0005", together with the room
        // temperature sensor text.
        ShellTestSupport.seedWith(LIVING_ROOM, "error_code", 5);
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        ShellTestSupport.click(activity, R.id.error_icon, 0);

        String shown = ShellTestSupport.dialogTexts();
        assertTrue(shown, shown.contains("0005"));
        assertTrue(shown, shown.contains(activity.getString(R.string.error_code_room_temperature_sensor)));
    }

    @Test
    public void opStatusListResetsTheFilterSignOfATypeBAc() throws Exception {
        // With a reset display of 1 the first op status row has a reset button; tapping it must
        // write 0 and close the "OpstatusDialog" fragment.
        ShellTestSupport.seedWith(BEDROOM, "filter_sign_reset_display", 1);
        MainActivity activity = ShellTestSupport.openDashboard("Bedroom");
        ShellTestSupport.click(activity, R.id.op_status_layout, 0);
        ListView list = (ListView) ShellTestSupport.lastDialog().findViewById(R.id.op_status_listview);
        // Row 0 is built straight from the adapter, as the list has not been laid out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.resetButton).performClick();
        ShellTestSupport.idle(5000);

        assertEquals(0, ShellTestSupport.newestCloudValue(BEDROOM, "filter_sign_reset_display"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("OpstatusDialog"));
    }

    @Test
    public void powerfulDialogTurnsPowerfulAndEconomyOn() throws Exception {
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        ShellTestSupport.click(activity, R.id.powerful_mode, 0);
        activity = ShellTestSupport.rotate();
        // After rotating, the powerful dialog still works; its write must also leave no
        // "OpstatusDialog" fragment.
        clickInDialog(R.id.powerful_icon);
        ShellTestSupport.idle(5000);
        assertEquals(1, ShellTestSupport.newestCloudValue(LIVING_ROOM, "powerful_mode"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("OpstatusDialog"));

        ShellTestSupport.click(activity, R.id.economy_mode, 0);
        clickInDialog(R.id.economy_icon);
        ShellTestSupport.idle(5000);
        assertEquals(1, ShellTestSupport.newestCloudValue(LIVING_ROOM, "economy_mode"));
    }

    @Test
    public void fanSettingsSetSpeedDirectionAndSwing() throws Exception {
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        // The dashboard's fan speed button opens FanSettingFragment, where each setting row opens
        // its own list dialog.
        ShellTestSupport.click(activity, R.id.fan_speed, 0);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FanSettingFragment);

        ShellTestSupport.click(activity, R.id.fan_speed_layout, 0);
        activity = ShellTestSupport.rotate();
        // Speed 2 is the one the final check expects to be shown with the fan_speed_medium text.
        pickInFanDialog(fanSpeedRow(2));
        assertEquals(2, ShellTestSupport.newestCloudValue(LIVING_ROOM, "fan_speed"));

        ShellTestSupport.click(activity, R.id.vertical_airflow_swing_layout, 0);
        // The vertical list's first row writes 1 to af_vertical_direction, later shown as "1" on
        // the screen.
        pickInFanDialog(0);
        assertEquals(1, ShellTestSupport.newestCloudValue(LIVING_ROOM, "af_vertical_direction"));

        ShellTestSupport.click(activity, R.id.horizontal_swing_airflow_layout, 0);
        activity = ShellTestSupport.rotate();
        // Row 5 writes 1 to af_horizontal_swing, and the horizontal label must then show the swing
        // text.
        pickInFanDialog(5); // the five positions, then swing
        assertEquals(1, ShellTestSupport.newestCloudValue(LIVING_ROOM, "af_horizontal_swing"));

        List<String> shown = ShellTestSupport.texts(activity.findViewById(R.id.fan_speed_layout));
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.fan_speed_medium)));
        assertEquals("1", ((TextView) activity.findViewById(R.id.vertical_textView)).getText().toString());
        assertEquals(activity.getString(R.string.swing), ((TextView) activity.findViewById(R.id.horizontal_textView)).getText().toString());
    }

    @Test
    public void typeBStepAndSwingButtonsWriteTheMoveStep() throws Exception {
        // With operation_mode seeded as 3, the vertical adjust button writes 0 to
        // af_vertical_move_step1, and the horizontal swing button writes 3 to
        // af_horizontal_move_step1 and stays checked.
        ShellTestSupport.seedWith(BEDROOM, "operation_mode", 3);
        MainActivity activity = ShellTestSupport.openDashboard("Bedroom");
        ShellTestSupport.click(activity, R.id.fan_speed, 0);
        ShellTestSupport.click(activity, R.id.adjust_vertical_type_b_btn, 0);
        ShellTestSupport.idle(5000);
        assertEquals(0, ShellTestSupport.newestCloudValue(BEDROOM, "af_vertical_move_step1"));

        ShellTestSupport.click(activity, R.id.horizontal_swing_type_b_btn, 0);
        ShellTestSupport.idle(5000);
        assertEquals(3, ShellTestSupport.newestCloudValue(BEDROOM, "af_horizontal_move_step1"));
        assertTrue(((ToggleButton) activity.findViewById(R.id.horizontal_swing_type_b_btn)).isChecked());
    }

    @Test
    public void fanSpeedTheAcDoesNotEchoIsSetBackWithTheRoomNameShown() throws Exception {
        // With "echo" false the seeded AC does not echo writes; after 30 s the app must show
        // fan_speed_failed with the room and speed names, and the newest fan_speed must be 4, not
        // the picked 2.
        ShellTestSupport.seedWith(LIVING_ROOM, "echo", false);
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        ShellTestSupport.click(activity, R.id.fan_speed, 0);
        ShellTestSupport.click(activity, R.id.fan_speed_layout, 0);
        pickInFanDialog(fanSpeedRow(2));
        ShellTestSupport.idle(30000);

        String shown = ShellTestSupport.dialogTexts();
        assertTrue(shown, shown.contains(activity.getString(R.string.fan_speed_failed, "Living Room",
                activity.getString(R.string.fan_speed_medium))));
        assertEquals(4, ShellTestSupport.newestCloudValue(LIVING_ROOM, "fan_speed"));
    }

    @Test
    public void featureFunctionsToggleEconomyAndSetTheOutdoorLowNoiseSchedule() throws Exception {
        // Every capability but the indoor fan control (16384).
        ShellTestSupport.seedWith(LIVING_ROOM, "device_capabilities", 2621439 - 16384);
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        // Opens the feature screen through the menu handler with a fake menu item, without going
        // through the drawer.
        FujitsuMenuHandler.handleMenuItem(new RoboMenuItem(R.id.action_features));
        ShellTestSupport.idle(1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FeatureFunctionsFragment);
        // With 16384 left out of the capabilities, the indoor fan row is hidden while the energy
        // feature row shows.
        assertEquals(View.GONE, activity.findViewById(R.id.indoor_fan_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.energy_feature).getVisibility());

        // press marks the switch as pressed, so the screen treats the change as a user tap and
        // writes economy_mode 1.
        ShellTestSupport.press(activity, R.id.economy_switch, 0);
        ShellTestSupport.idle(5000);
        assertEquals(1, ShellTestSupport.newestCloudValue(LIVING_ROOM, "economy_mode"));

        // The label beside the outdoor noise switch, found in the switch's parent, must name the
        // low-noise schedule.
        assertTrue(ShellTestSupport.texts((View) activity.findViewById(R.id.outdoor_noise_switch).getParent())
                .contains(activity.getString(R.string.label_outdoor_low_noise_schedule)));
        ShellTestSupport.press(activity, R.id.outdoor_noise_switch, 0);
        ShellTestSupport.click(activity, R.id.start_time_layout, 0);
        // Tapping the start time opens a TimePickerDialog; 22:30 is set on it and confirmed.
        TimePickerDialog picker = (TimePickerDialog) ShellTestSupport.lastDialog();
        picker.updateTime(22, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellTestSupport.idle(1000);

        // The schedule must then be active, with its start equal to what TimerUtils gives for
        // 22:30 in Europe/London.
        AylaSchedule schedule = olnSchedule(LIVING_ROOM);
        assertTrue(schedule.isActive());
        assertEquals(TimerUtils.getTimeStringForTheCloud(22, 30, TimeZone.getTimeZone("Europe/London"), true),
                schedule.getStartTimeEachDay());
    }

    @Test
    public void centralProhibitionsReachTheUserOnceAndNothingIsWritten() throws Exception {
        // op_status: timer (2), set temperature (4) and op mode (8) prohibitions.
        ShellTestSupport.seedWith(LIVING_ROOM, "op_status", 2 | 4 | 8);
        // Each prohibited action below must show its message in exactly one dialog and leave the
        // cloud value unchanged.
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");

        ShellTestSupport.click(activity, R.id.op_mode_indicator_layout, 0);
        clickInDialog(R.id.mode_heat);
        ShellTestSupport.idle(3000);
        assertEquals(1, dialogsShowing(activity.getString(R.string.central_prohibition_set_op_mode)));
        // operation_mode must still read 3 after heat was picked.
        assertEquals(3, ShellTestSupport.newestCloudValue(LIVING_ROOM, "operation_mode"));

        ShellTestSupport.click(activity, R.id.temperature_up, 0);
        ShellTestSupport.idle(5000);
        assertEquals(1, dialogsShowing(activity.getString(R.string.central_prohibition_set_temperature)));
        // adjust_temperature must still read 240 after the up button.
        assertEquals(240, ShellTestSupport.newestCloudValue(LIVING_ROOM, "adjust_temperature"));

        FujitsuMenuHandler.handleMenuItem(new RoboMenuItem(R.id.action_features));
        ShellTestSupport.idle(1000);
        // On the feature screen the start time shows the timer prohibition, and no time picker may
        // open.
        ShellTestSupport.click(activity, R.id.start_time_layout, 0);
        assertEquals(1, dialogsShowing(activity.getString(R.string.central_prohibition_timer_message)));
        for (Dialog dialog : ShellTestSupport.shownDialogs()) {
            assertFalse(dialog instanceof TimePickerDialog);
        }
    }
}
