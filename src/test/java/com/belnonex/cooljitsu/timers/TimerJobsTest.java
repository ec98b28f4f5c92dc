/*
 * Robolectric tests that drive the app's weekly timer, schedule editor and device time-zone
 * picker, then check what reached the SDK's cloud side. Each test opens a room's dashboard through
 * ShellTestSupport and taps through the screens (drawer, list rows, spinners, dialogs). It then
 * reads schedules, schedule actions, properties or the time zone back with SDK fetch calls. Every
 * fetch helper issues its request and then calls ShellTestSupport.idle, and reads its result only
 * after that idle has let the callback run. The current AC comes from the FujitsuDataModel
 * singleton once a dashboard is open.
 */
package com.belnonex.cooljitsu.timers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.ShellTestSupport;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;
import com.aylanetworks.aylasdk.AylaTimeZone;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.cooljitsu.WeeklyTimerFragment;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.fragments.DayPickerFragment;
import com.belnonex.cooljitsu.fragments.DeviceSettingsFragment;
import com.belnonex.cooljitsu.fragments.EditScheduleFragment;
import com.belnonex.cooljitsu.fragments.TimeZoneSelectionFragment;
import com.belnonex.cooljitsu.fragments.ZonesTimerFragment;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The weekly timer, schedule editing and the AC's time zone, from the app's
 * start on the SDK stand-in's seed.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {

    @After
    public void tearDown() {
        // Runs after every test and clears the aylasdk.seed system property, so a seed chosen in
        // one test does not carry into the next.
        System.clearProperty("aylasdk.seed");
    }

    /** Add a slot to each timer, switch timer 1 on, then timer 2 (which turns 1 off), delete a slot. */
    @Test
    public void weeklyTimerAddsSlotsSwitchesOneGroupAtATimeAndDeletes() throws Exception {
        // The String overload opens the room's dashboard, accepts the time-zone note and checks
        // that the weekly timer is showing.
        MainActivity activity = openTimer("Living Room");
        FujitsuDevice ac = FujitsuDataModel.getInstance().getCurrentDevice();
        // The "timers-list" report must contain the headings of both timer groups before any row
        // is tapped.
        List<String> texts = ShellTestSupport.report(activity, "timers-list");
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.schedule_1))
                && texts.contains(activity.getString(R.string.schedule_2)));

        // Group 0, child 0 is the first slot of timer 1. The activity is reassigned after rotate
        // because the view lookups that follow must run on the recreated activity, which must
        // still show the editor.
        clickChild(activity, 0, 0);
        activity = ShellTestSupport.rotate();
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof EditScheduleFragment);
        select(activity, R.id.setting_schedule_spinner, activity.getString(R.string.minimum_heat_opmode));
        activity.findViewById(R.id.save_button).performClick();
        // One simulated second lets the save reach the cloud and the screen return to the weekly
        // timer.
        ShellTestSupport.idle(1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof WeeklyTimerFragment);
        // A non-empty start date on w1_1 is how the test tells that the slot was stored as in use.
        assertFalse(cloudSchedule(ac, "w1_1").getStartDate().isEmpty());
        assertEquals("1", cloudActions(cloudSchedule(ac, "w1_1")).get("min_heat").getValue());
        // The first slot of timer 2 is saved with the editor's defaults untouched, and w2_1 must
        // still get a start date.
        clickChild(activity, 1, 0);
        activity.findViewById(R.id.save_button).performClick();
        ShellTestSupport.idle(1000);
        assertFalse(cloudSchedule(ac, "w2_1").getStartDate().isEmpty());

        toggleGroup(activity, 0);
        // Turning group 0 on writes 1 to master_timer_on_off_1.
        assertEquals(1, cloudValue(ac, "master_timer_on_off_1"));
        toggleGroup(activity, 1);
        assertEquals(1, cloudValue(ac, "master_timer_on_off_2"));
        // Turning group 1 on must also write 0 to group 0's master property, so only one group is
        // on at a time, and both switches must show it.
        assertEquals(0, cloudValue(ac, "master_timer_on_off_1"));
        assertTrue(groupSwitch(activity, 1).isChecked());
        assertFalse(groupSwitch(activity, 0).isChecked());

        // A long press on the slot, then the dialog's positive button, deletes it. Four seconds
        // leave time for the cloud writes.
        longClickChild(activity, 1, 0);
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(4000);
        AylaSchedule deleted = cloudSchedule(ac, "w2_1");
        // A deleted slot has an empty start date and is inactive, its group's master switch is
        // written to 0, and group 1 still shows one child row.
        assertTrue(TextUtils.isEmpty(deleted.getStartDate()));
        assertFalse(deleted.isActive());
        assertEquals(0, cloudValue(ac, "master_timer_on_off_2"));
        assertEquals(1, adapter(activity).getChildrenCount(1));

        // the AC with a deleted slot can still be unregistered
        ShellTestSupport.drawer(activity, R.id.action_deviceSettings);
        // Unregistering needs a long wait (30 s simulated). Afterwards the device manager must no
        // longer know the DSN.
        ShellTestSupport.click(activity, R.id.unregister_remove_edit_button, 500);
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(30000);
        assertNull(AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(ac.getDeviceKey()));
    }

    /**
     * On the zoned AC: time picker, days, power on / cool / 72 F (the seed phone's units), zone
     * and sensor; saved in UTC from the AC's time zone; opened and saved again it keeps its sensor.
     */
    @Test
    public void editScheduleSavesTimeDaysActionsZonesAndKeepsTheSensor() throws Exception {
        // "Open Plan" is the zoned AC, so the editor shows the zone and sensor rows.
        MainActivity activity = openTimer("Open Plan");
        FujitsuDevice ac = FujitsuDataModel.getInstance().getCurrentDevice();
        clickChild(activity, 0, 0);

        activity.findViewById(R.id.start_time_layout).performClick();
        ShellTestSupport.idle(0);
        TimePickerDialog picker = (TimePickerDialog) ShellTestSupport.lastDialog();
        // Sets 07:30 in the picker and confirms with the positive button, so the editor receives
        // the time as a user would enter it.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellTestSupport.idle(0);

        activity.findViewById(R.id.days_layout).performClick();
        ShellTestSupport.idle(0);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DayPickerFragment);
        // After Sunday and Saturday are pressed, the saved days must be exactly {2,3,4,5,6}. The
        // home item closes the day picker and goes back to the editor.
        ShellTestSupport.press(activity.findViewById(R.id.sunday_switch));
        ShellTestSupport.press(activity.findViewById(R.id.saturday_switch));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShellTestSupport.idle(0);

        select(activity, R.id.setting_schedule_spinner, activity.getString(R.string.timer_power_on));
        activity.findViewById(R.id.zone_layout).performClick();
        ShellTestSupport.idle(0);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZonesTimerFragment);
        LinearLayout zones = (LinearLayout) activity.findViewById(R.id.zones_timer_zones);
        // Taps the first zone row and picks sensor entry 1. The layout and idle let the spinner's
        // selection listener run before Done is pressed.
        zones.getChildAt(0).performClick();
        ((Spinner) activity.findViewById(R.id.zones_timer_sensor_spinner)).setSelection(1);
        ShellTestSupport.layout(activity);
        ShellTestSupport.idle(0);
        activity.findViewById(R.id.zones_timer_done).performClick();
        ShellTestSupport.idle(0);
        // The sensor at index 1 must show by name on the editor's sensor row.
        String sensorName = ac.getOptionalSensorName(1);
        assertTrue(sensorText(activity).contains(sensorName));

        select(activity, R.id.op_mode_spinner, activity.getString(R.string.op_mode_cool));
        // Temperatures are offered as text labels, so "72.0" is matched against the spinner's
        // labels.
        select(activity, R.id.temperature, "72.0");
        activity.findViewById(R.id.save_button).performClick();
        ShellTestSupport.idle(1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof WeeklyTimerFragment);

        AylaSchedule saved = cloudSchedule(ac, "w1_1");
        // The expected start time takes today's date at 07:30:00 in Europe/Berlin and converts it
        // to UTC. In winter (+1) that gives 06:30:00, and in summer (+2) it gives 05:30:00, so the
        // check follows the current offset.
        ZonedDateTime berlin = ZonedDateTime.now(ZoneId.of("Europe/Berlin")).withHour(7).withMinute(30).withSecond(0);
        assertEquals(DateTimeFormatter.ofPattern("HH:mm:ss").format(berlin.withZoneSameInstant(ZoneId.of("UTC"))),
                saved.getStartTimeEachDay());
        assertFalse(saved.getStartDate().isEmpty());
        // Arrays.toString in the message shows the stored days when the comparison fails.
        assertTrue(Arrays.toString(saved.getDaysOfWeek()), Arrays.equals(new int[]{2, 3, 4, 5, 6}, saved.getDaysOfWeek()));
        Map<String, AylaScheduleAction> actions = cloudActions(saved);
        // Action values are compared as the raw strings stored in the cloud: the cool mode, the
        // set temperature and the zone and sensor settings. The zone and sensor actions must also
        // be marked active.
        assertEquals("3", actions.get("operation_mode").getValue());
        assertEquals("220", actions.get("adjust_temperature").getValue());
        assertEquals("1", actions.get("zone_open_close_setting").getValue());
        assertEquals("3", actions.get("room_temp_sensor_setting").getValue());
        assertTrue(actions.get("zone_open_close_setting").isActive() && actions.get("room_temp_sensor_setting").isActive());
        // The saved row must show the cool label, the temperature with a degree sign and the
        // sensor name.
        List<String> row = ShellTestSupport.report(activity, "timers-list-saved");
        assertTrue(row.toString(), row.contains(activity.getString(R.string.timer_op_mode_cool)) && row.contains("72.0\u00b0")
                && row.contains(sensorName));

        // Opens the same slot again and saves it unchanged. The sensor name must reappear in the
        // editor, and the sensor and temperature actions must keep their values after the second
        // save.
        clickChild(activity, 0, 0);
        assertTrue(sensorText(activity).contains(sensorName));
        activity.findViewById(R.id.save_button).performClick();
        ShellTestSupport.idle(1000);
        actions = cloudActions(cloudSchedule(ac, "w1_1"));
        assertEquals("3", actions.get("room_temp_sensor_setting").getValue());
        assertEquals("220", actions.get("adjust_temperature").getValue());
    }

    /**
     * The type B AC has no time zone, so the timer shows the dialog; its time
     * zone is picked from device settings (headers, search), after which the timer opens.
     */
    @Test
    public void timeZoneFromDeviceSettingsLetsTheTimerOpen() throws Exception {
        // For this AC, the timer item in the drawer must not open the weekly timer. It shows a
        // dialog with the "time zone not set" title instead, which is then dismissed.
        MainActivity activity = ShellTestSupport.openDashboard("Bedroom");
        FujitsuDevice ac = FujitsuDataModel.getInstance().getCurrentDevice();
        ShellTestSupport.drawer(activity, R.id.action_timer);
        assertFalse(ShellTestSupport.currentFragment(activity) instanceof WeeklyTimerFragment);
        assertTrue(ShellTestSupport.texts(ShellTestSupport.lastDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.shell_time_zone_not_set_title)));
        ShellTestSupport.lastDialog().dismiss();

        ShellTestSupport.drawer(activity, R.id.action_deviceSettings);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceSettingsFragment);
        activity.findViewById(R.id.device_timezone_layout).performClick();
        ShellTestSupport.idle(500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof TimeZoneSelectionFragment);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The unfiltered list has one item decoration (the letter headers), and its first row
        // starts with "A".
        assertEquals(1, list.getItemDecorationCount());
        ShellTestSupport.layout(activity);
        List<String> rows = ShellTestSupport.texts(list);
        assertTrue(rows.toString(), rows.get(0).startsWith("A"));

        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("berl");
        ShellTestSupport.layout(activity);
        assertEquals(0, list.getItemDecorationCount());
        assertEquals(Arrays.asList("Berlin"), ShellTestSupport.texts(list));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.time_zone_text_view).performClick();
        ShellTestSupport.idle(0);
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(500);

        // The new zone must reach both the cloud and the device object. The screen stays on device
        // settings, and the drawer's timer item now leads straight to the weekly timer.
        assertEquals("Europe/Berlin", cloudTimeZone(ac));
        assertEquals("Europe/Berlin", ac.getDeviceTimeZone().getID());
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceSettingsFragment);
        ShellTestSupport.drawer(activity, R.id.action_timer);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof WeeklyTimerFragment);

        // "Atlantic" is Canada/Atlantic, not the first zone whose id holds the word
        ShellTestSupport.drawer(activity, R.id.action_deviceSettings);
        activity.findViewById(R.id.device_timezone_layout).performClick();
        ShellTestSupport.idle(500);
        list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("atlantic");
        ShellTestSupport.layout(activity);
        // indexOf picks the row whose whole label is "Atlantic", so the row chosen is the one that
        // label names, not simply the first match.
        list.findViewHolderForAdapterPosition(ShellTestSupport.texts(list).indexOf("Atlantic")).itemView
                .findViewById(R.id.time_zone_text_view).performClick();
        ShellTestSupport.idle(0);
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(500);
        assertEquals("Canada/Atlantic", cloudTimeZone(ac));
    }

    /**
     * A timer prohibition (op_status bit 2) is shown and nothing is written; after
     * that refused toggle a timer change made elsewhere still reaches the screen.
     */
    @Test
    public void prohibitedTimerIsNotWrittenAndLaterChangesStillShow() throws Exception {
        // Seeds op_status 2 on this DSN before the app starts, so the app sees the prohibition
        // from its first read.
        ShellTestSupport.seedWith("AC000W000100101", "op_status", 2);
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        FujitsuDevice ac = FujitsuDataModel.getInstance().getCurrentDevice();
        // Puts a slot in group 0 in use from the cloud side, so the group has something to switch
        // on.
        useSlot(ac, "w1_1");
        openTimer(activity);
        toggleGroup(activity, 0);
        List<String> dialog = ShellTestSupport.texts(ShellTestSupport.lastDialog().getWindow().getDecorView());
        // The refused toggle shows the mode-locked dialog, and master_timer_on_off_1 stays 0.
        // Every shown dialog is then dismissed so none covers the list.
        assertTrue(dialog.toString(), dialog.contains(activity.getString(R.string.mode_locked_title)));
        assertEquals(0, cloudValue(ac, "master_timer_on_off_1"));
        for (Dialog shown : ShellTestSupport.shownDialogs()) {
            shown.dismiss();
        }

        // Writes group 1's master property straight through the SDK, as a change made elsewhere.
        // The idle gives the app time to pick it up, and the switches must then show group 1 on
        // and group 0 off.
        ac.getDevice().getProperty("master_timer_on_off_2").createDatapoint(1, null,
                new Response.Listener<AylaDatapoint>() {
                    @Override
                    public void onResponse(AylaDatapoint response) {
                    }
                }, failOnError());
        ShellTestSupport.idle(4000);
        assertTrue(groupSwitch(activity, 1).isChecked());
        assertFalse(groupSwitch(activity, 0).isChecked());
    }

    // ---- helpers ----

    private static MainActivity openTimer(String room) throws Exception {
        // Opens the named room's dashboard, then the weekly timer on that same activity.
        MainActivity activity = ShellTestSupport.openDashboard(room);
        openTimer(activity);
        return activity;
    }

    /** Drawer timer, then OK on the one-off time zone note. */
    private static void openTimer(MainActivity activity) {
        // lastDialog must be the time-zone note here. Half a second of idling lets the fragment
        // change before the check.
        ShellTestSupport.drawer(activity, R.id.action_timer);
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof WeeklyTimerFragment);
    }

    private static String sensorText(MainActivity activity) {
        // Reads the editor's sensor row text, which tests search for the sensor name.
        return ((TextView) activity.findViewById(R.id.sensor_zone_control)).getText().toString();
    }

    private static ExpandableListView timerList(MainActivity activity) {
        // Lays the activity out first, so the list rows exist as child views before positions are
        // resolved.
        ShellTestSupport.layout(activity);
        return (ExpandableListView) activity.findViewById(R.id.timer_listview);
    }

    private static WeeklyTimerAdapter adapter(MainActivity activity) {
        // The cast holds only while the timer list's adapter is a WeeklyTimerAdapter.
        return (WeeklyTimerAdapter) timerList(activity).getExpandableListAdapter();
    }

    private static View rowView(ExpandableListView list, long packed) {
        // getChildAt counts only visible rows, so the flat position is offset by the first visible
        // one. For example, flat 5 with the first visible row at 2 gives child 3. The row must be
        // on screen.
        int flat = list.getFlatListPosition(packed);
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void clickChild(MainActivity activity, int group, int child) {
        ExpandableListView list = timerList(activity);
        // Turns group and child into a packed position, then a flat one. performItemClick gets the
        // row view, the flat position and the row id, as a tap would.
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        int flat = list.getFlatListPosition(packed);
        list.performItemClick(rowView(list, packed), flat, list.getItemIdAtPosition(flat));
        ShellTestSupport.idle(500);
    }

    private static void longClickChild(MainActivity activity, int group, int child) {
        ExpandableListView list = timerList(activity);
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        int flat = list.getFlatListPosition(packed);
        // Calls the list's registered long-click listener directly, with the same view, position
        // and id arguments a click would get.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, packed), flat, list.getItemIdAtPosition(flat));
        ShellTestSupport.idle(0);
    }

    private static Switch groupSwitch(MainActivity activity, int group) {
        ExpandableListView list = timerList(activity);
        // Uses a packed group position, so the switch is taken from the group's heading row.
        return (Switch) rowView(list, ExpandableListView.getPackedPositionForGroup(group)).findViewById(R.id.group_timer_switch);
    }

    /** A user's tap on the group's master switch, then the write, echo and polling. */
    private static void toggleGroup(MainActivity activity, int group) {
        // Six simulated seconds let the press's write, its echo and the app's polling settle
        // before the cloud is read.
        ShellTestSupport.press(groupSwitch(activity, group));
        ShellTestSupport.idle(6000);
    }

    private static void select(MainActivity activity, int spinnerId, String text) {
        // Integer items are op-mode codes, shown as TimerUtils.getOpModeString labels, and other
        // items are shown as String.valueOf. The first item whose label equals text is selected,
        // with layout and idle so the selection listener runs.
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            String label = item instanceof Integer ? TimerUtils.getOpModeString((Integer) item) : String.valueOf(item);
            if (text.equals(label)) {
                spinner.setSelection(i);
                ShellTestSupport.layout(activity);
                ShellTestSupport.idle(0);
                return;
            }
            offered.add(label);
        }
        // With no match, the error lists every label the spinner offered.
        throw new AssertionError(text + " not offered: " + offered);
    }

    /** Sets a timer slot up in the cloud as another phone would (start date, 06:00 UTC, Monday). */
    private static void useSlot(FujitsuDevice ac, String name) {
        // Fetches the slot, then fills it as another phone would: start date, 06:00:00–06:00:30
        // UTC, day 2 and active, and writes it with updateSchedule.
        AylaSchedule schedule = cloudSchedule(ac, name);
        schedule.setStartDate("2024-01-01");
        schedule.setStartTimeEachDay("06:00:00");
        schedule.setEndTimeEachDay("06:00:30");
        schedule.setDaysOfWeek(new int[]{2});
        schedule.setActive(true);
        // A one-element array holds the callback's result, because the anonymous listener can only
        // write into a final reference. A null after idle means no answer came.
        final Object[] result = new Object[1];
        ac.getDevice().updateSchedule(schedule, new Response.Listener<AylaSchedule>() {
            @Override
            public void onResponse(AylaSchedule response) {
                result[0] = response;
            }
        }, failOnError());
        ShellTestSupport.idle(0);
        assertNotNull(result[0]);
    }

    private static AylaSchedule cloudSchedule(FujitsuDevice ac, String name) {
        // Fetches all schedules of the device and returns the first with exactly this name. With
        // no match the test fails with an AssertionError.
        final List<AylaSchedule> found = new ArrayList<>();
        ac.getDevice().fetchSchedules(new Response.Listener<AylaSchedule[]>() {
            @Override
            public void onResponse(AylaSchedule[] response) {
                found.addAll(Arrays.asList(response));
            }
        }, failOnError());
        ShellTestSupport.idle(0);
        for (AylaSchedule schedule : found) {
            if (schedule.getName().equals(name)) {
                return schedule;
            }
        }
        throw new AssertionError("no schedule " + name);
    }

    private static Map<String, AylaScheduleAction> cloudActions(AylaSchedule schedule) {
        // Keys the schedule's actions by name. If two actions share a name, the later one replaces
        // the earlier in the map.
        final Map<String, AylaScheduleAction> actions = new HashMap<>();
        schedule.fetchActions(new Response.Listener<AylaScheduleAction[]>() {
            @Override
            public void onResponse(AylaScheduleAction[] response) {
                for (AylaScheduleAction action : response) {
                    actions.put(action.getName(), action);
                }
            }
        }, failOnError());
        ShellTestSupport.idle(0);
        return actions;
    }

    private static int cloudValue(FujitsuDevice ac, String property) {
        final Object[] value = new Object[1];
        // Fetches the one property from the cloud and takes the first entry of the answer. The
        // value is read through Number, so any numeric type converts to int.
        ac.getDevice().fetchPropertiesCloud(new String[]{property}, new Response.Listener<AylaProperty[]>() {
            @Override
            public void onResponse(AylaProperty[] response) {
                value[0] = response[0].getValue();
            }
        }, failOnError());
        ShellTestSupport.idle(0);
        return ((Number) value[0]).intValue();
    }

    private static String cloudTimeZone(FujitsuDevice ac) {
        final String[] tz = new String[1];
        // Returns the tzId of the device's time zone as the cloud reports it, or null if no answer
        // arrived during the idle.
        ac.getDevice().fetchTimeZone(new Response.Listener<AylaTimeZone>() {
            @Override
            public void onResponse(AylaTimeZone response) {
                tz[0] = response.tzId;
            }
        }, failOnError());
        ShellTestSupport.idle(0);
        return tz[0];
    }

    private static ErrorListener failOnError() {
        // Every SDK error reaching this listener throws an AssertionError, so a failed cloud call
        // fails the test.
        return new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                throw new AssertionError(error);
            }
        };
    }

}
