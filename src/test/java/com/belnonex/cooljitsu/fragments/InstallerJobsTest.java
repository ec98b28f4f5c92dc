/*
 * Reaches the installer menu from a room's dashboard through the drawer, and works the function
 * settings, service contact, error history and zone screens. Each test checks the values written
 * to the AC's properties and which fragment is current afterwards. openInstallerMenu is the shared
 * entry path. pick stands in for a user choosing a spinner entry. A test may seed one property of
 * one AC before start-up. Spinner picks and property writes are followed by idles whose lengths
 * decide whether a write has been sent and answered by the time it is asserted.
 */
package com.belnonex.cooljitsu.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.ShellTestSupport;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.TemperatureDatabaseAdapter;
import com.belnonex.fglair.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The installer's menu and the zones, each from the app's start on the stand-in's
 * seed.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerJobsTest {
    /**
     * Serial numbers of the seeded ACs, used with propertyValue and seedWith.
     */
    private static final String LIVING = "AC000W000100101";
    private static final String BEDROOM = "AC000W000100202";
    private static final String OPEN_PLAN = "AC000W000100404";

    /**
     * The seed is a JVM-wide system property, so it is cleared after every test.
     */
    @After
    public void tearDown() {
        System.clearProperty("aylasdk.seed");
    }

    /** Picks an entry of a spinner as a user does: a touch first, then the selection. */
    private static void pick(Spinner spinner, int position, long millis) {
        // The down event is dispatched before setSelection, so the spinner sees a touch ahead of
        // the change. With millis 0 the pick is left pending until a later press or idle.
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        ShellTestSupport.idle(millis);
    }

    /** From the start: the room's dashboard, then the drawer's installer entry, confirmed. */
    private static MainActivity openInstallerMenu(String room) throws Exception {
        MainActivity activity = ShellTestSupport.openDashboard(room);
        ShellTestSupport.drawer(activity, R.id.action_install);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerLoginFragment);
        // No credentials are entered: Continue alone must lead to the installer menu within 500
        // ms.
        ShellTestSupport.press(activity, R.id.installer_continue, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerMenuFragment);
        return activity;
    }

    @Test
    public void installerMenuTurnsTestRunOnAndBackLeavesToTheDashboard() throws Exception {
        MainActivity activity = openInstallerMenu("Living Room");

        ShellTestSupport.press(activity, R.id.testRun_toggle, 6000);
        // Switching test run on writes test_run 1 within 6 s and leaves the switch checked.
        assertEquals(1, ShellTestSupport.propertyValue(LIVING, "test_run"));
        assertTrue(((Switch) activity.findViewById(R.id.testRun_toggle)).isChecked());

        activity.onBackPressed();
        ShellTestSupport.idle(1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
        // Back returns to the dashboard, leaving exactly one back stack entry, since the count
        // minus 1 is 0.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount() - 1);
    }

    @Test
    public void installerMenuRefusesTestRunOffWhileOnAndZoneEntriesWhileTheAcRuns() throws Exception {
        MainActivity activity = openInstallerMenu("Open Plan");
        ShellTestSupport.press(activity, R.id.testRun_toggle, 6000);
        assertEquals(1, ShellTestSupport.propertyValue(OPEN_PLAN, "test_run"));

        // test run is on: turning it off is locked, nothing is sent
        ShellTestSupport.press(activity, R.id.testRun_toggle, 3000);
        assertTrue(ShellTestSupport.screenTexts(activity).toString(), ShellTestSupport.screenTexts(activity).contains(activity.getString(R.string.mode_locked_title)));
        assertTrue(((Switch) activity.findViewById(R.id.testRun_toggle)).isChecked());
        assertEquals(1, ShellTestSupport.propertyValue(OPEN_PLAN, "test_run"));
        ShellTestSupport.lastDialog().dismiss();

        // the AC runs (auto): no zone service mode
        ShellTestSupport.press(activity, R.id.zones_list_layout, 3000);
        assertTrue(ShellTestSupport.screenTexts(activity).contains(activity.getString(R.string.mode_locked_title)));
        // Zone service mode stays 0 and the menu stays current while the lock dialog is shown.
        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "service_zone_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerMenuFragment);
    }

    @Test
    public void testRunOnAnAcThatIsOffIsRefusedByTheRules() throws Exception {
        MainActivity activity = openInstallerMenu("Bedroom");
        // Bedroom is off in the seed (its room-list row reads Off), so test run is refused with
        // the locked message and test_run stays 0.
        ShellTestSupport.press(activity, R.id.testRun_toggle, 3000);
        assertTrue(ShellTestSupport.screenTexts(activity).toString(), ShellTestSupport.screenTexts(activity).contains(activity.getString(R.string.locked)));
        assertEquals(0, ShellTestSupport.propertyValue(BEDROOM, "test_run"));
    }

    @Test
    public void functionSettingsWriteNumberSettingAndAddressAndLeavingEndsServiceMode() throws Exception {
        MainActivity activity = openInstallerMenu("Bedroom");
        ShellTestSupport.press(activity, R.id.function_layout, 3000);
        // Opening function settings puts the AC into service mode (service_mode 1).
        assertEquals(1, ShellTestSupport.propertyValue(BEDROOM, "service_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FunctionSettingsFragment);

        pick((Spinner) activity.findViewById(R.id.functionnumber_spinner), 12, 8000);
        // The function number is written on the pick alone. The setting number below waits for
        // Submit, and the remote control address is again written on its pick.
        assertEquals(12, ShellTestSupport.propertyValue(BEDROOM, "service_function_number"));
        pick((Spinner) activity.findViewById(R.id.settingnumber_spinner), 5, 0);
        ShellTestSupport.press(activity, R.id.submit_button, 4000);
        assertEquals(5, ShellTestSupport.propertyValue(BEDROOM, "service_function_setting"));
        pick((Spinner) activity.findViewById(R.id.remotecontrol_Spinner), 3, 4000);
        assertEquals(3, ShellTestSupport.propertyValue(BEDROOM, "service_function_address"));
        // the AC reaches the chosen setting before Submit: nothing to send, and no wait left up
        pick((Spinner) activity.findViewById(R.id.settingnumber_spinner), 6, 0);
        // A datapoint of 6 is created on the app's device object, standing for the AC reporting
        // the chosen setting before Submit is pressed.
        AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(BEDROOM).getProperty("service_function_setting")
                .createDatapoint(6, null, null, null);
        ShellTestSupport.idle(4000);
        ShellTestSupport.press(activity, R.id.submit_button, 0);
        assertFalse(activity.isWaitDialogUp());

        activity.onBackPressed();
        ShellTestSupport.idle(4000);
        // Back ends service mode (service_mode 0) and returns to the menu.
        assertEquals(0, ShellTestSupport.propertyValue(BEDROOM, "service_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerMenuFragment);
    }

    @Test
    public void functionSettingsCloseWhenTheAcLeavesServiceModeWithASettingUnsent() throws Exception {
        MainActivity activity = openInstallerMenu("Bedroom");
        ShellTestSupport.press(activity, R.id.function_layout, 3000);
        pick((Spinner) activity.findViewById(R.id.settingnumber_spinner), 5, 0);
        // Setting 5 was picked but not submitted; a service_mode datapoint of 0 must close the
        // screen back to the menu anyway.
        AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(BEDROOM).getProperty("service_mode")
                .createDatapoint(0, null, null, null);
        ShellTestSupport.idle(4000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerMenuFragment);
    }

    @Test
    public void zoneFunctionSettingsWriteTheZoneProperties() throws Exception {
        // Open Plan is seeded off, since zone entries are refused while the AC runs.
        ShellTestSupport.seedWith(OPEN_PLAN, "operation_mode", 0);
        MainActivity activity = openInstallerMenu("Open Plan");
        ShellTestSupport.press(activity, R.id.zones_functions_installer_layout, 3000);
        // The zone entry sets service_zone_mode 1 and reuses the function settings screen.
        assertEquals(1, ShellTestSupport.propertyValue(OPEN_PLAN, "service_zone_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FunctionSettingsFragment);

        pick((Spinner) activity.findViewById(R.id.functionnumber_spinner), 7, 8000);
        pick((Spinner) activity.findViewById(R.id.settingnumber_spinner), 3, 0);
        ShellTestSupport.press(activity, R.id.submit_button, 4000);
        // In zone mode the picks go to the zone properties, while service_function_number and
        // service_function_setting stay 0.
        assertEquals(7, ShellTestSupport.propertyValue(OPEN_PLAN, "service_zone_function_num"));
        assertEquals(3, ShellTestSupport.propertyValue(OPEN_PLAN, "service_zone_function_stg"));
        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "service_function_number"));
        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "service_function_setting"));

        activity.onBackPressed();
        ShellTestSupport.idle(4000);
        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "service_zone_mode"));
    }

    @Test
    public void serviceContactWritesNamePhoneAndEmailAndRefusesAnInvalidEmail() throws Exception {
        MainActivity activity = openInstallerMenu("Living Room");
        ShellTestSupport.press(activity, R.id.serviceContact_layout, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ServiceInfoFragment);

        // Each row opens a text dialog, and each entry is written to its matching service_contact
        // property within 4 s.
        ShellTestSupport.press(activity, R.id.servicetech_name_layout, 500);
        ShellTestSupport.enterInTextDialog("Sam Fixer", 4000);
        ShellTestSupport.press(activity, R.id.servicetech_number_layout, 500);
        ShellTestSupport.enterInTextDialog("0201234567", 4000);
        ShellTestSupport.press(activity, R.id.servicetech_email_layout, 500);
        ShellTestSupport.enterInTextDialog("sam@fix.example", 4000);
        assertEquals("Sam Fixer", ShellTestSupport.propertyValue(LIVING, "service_contact_name"));
        assertEquals("0201234567", ShellTestSupport.propertyValue(LIVING, "service_contact_phone"));
        assertEquals("sam@fix.example", ShellTestSupport.propertyValue(LIVING, "service_contact_email"));

        ShellTestSupport.press(activity, R.id.servicetech_email_layout, 500);
        ShellTestSupport.enterInTextDialog("not-an-address", 4000);
        // An invalid address shows the valid-email message and leaves the stored email unchanged.
        assertTrue(ShellTestSupport.screenTexts(activity).contains(activity.getString(R.string.Please_enter_a_valid_email_address)));
        assertEquals("sam@fix.example", ShellTestSupport.propertyValue(LIVING, "service_contact_email"));
    }

    @Test
    public void errorHistoryListsTheErrorsOfTheLast30DaysNewestFirst() throws Exception {
        // A database named FujitsuDatabase is created at version 5 before the app starts, so the
        // app finds an existing older database rather than creating one.
        SQLiteDatabase oldDatabase = RuntimeEnvironment.getApplication().openOrCreateDatabase("FujitsuDatabase", 0, null);
        oldDatabase.setVersion(5);
        oldDatabase.close();
        MainActivity activity = openInstallerMenu("Living Room");
        ShellTestSupport.press(activity, R.id.error_history_layout, 2000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ErrorHistoryFragment);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.error_recyclerView);
        // Only two errors fall within the last 30 days.
        assertEquals(2, list.getAdapter().getItemCount());
        ShellTestSupport.layout(activity);
        TemperatureDatabaseAdapter db = FujitsuDataModel.getInstance().getDatabaseAdapter(activity);
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        // The expected code and name come from the app's own database lookups for error 12
        // (newest, position 0) and error 5 (position 1).
        assertEquals(db.getErrorHexValue(12), ((TextView) newest.findViewById(R.id.errorCodeTextView)).getText().toString());
        assertEquals(db.getErrorString(12), ((TextView) newest.findViewById(R.id.errorNameTextView)).getText().toString());
        View older = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(db.getErrorHexValue(5), ((TextView) older.findViewById(R.id.errorCodeTextView)).getText().toString());
        // the time shown is the datapoint's, in the AC's zone (Europe/London)
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        long shown = format.parse(((TextView) newest.findViewById(R.id.dateTimeTextView)).getText().toString()).getTime();
        // The time shown must be within 120 000 ms (2 minutes) of now minus 3 days (3 × 86 400 000
        // = 259 200 000 ms).
        assertTrue(Math.abs(System.currentTimeMillis() - 3 * 86400_000L - shown) < 120_000L);
    }

    @Test
    public void zoneManualControlSavesTheChangedZonesAndTheSensorAndClosesOnce() throws Exception {
        MainActivity activity = ShellTestSupport.openDashboard("Open Plan");
        ShellTestSupport.press(activity, R.id.zone_control, 1000);
        // Rotation recreates the activity, so the reference is replaced, and the manual zone
        // fragment must still be current.
        activity = ShellTestSupport.rotate();
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZoneControlManualFragment);

        // Each press toggles a zone: zone 1 ends at 0 and zone 3 at 1, while zone 2, never
        // pressed, reads 1.
        ShellTestSupport.press(activity, R.id.zone_1_manual_layout, 0);
        ShellTestSupport.press(activity, R.id.zone_3_manual_layout, 0);
        Spinner sensor = (Spinner) activity.findViewById(R.id.optional_sensor_manual_spinner);
        assertEquals("Sensor 1", sensor.getAdapter().getItem(1));
        // Picking entry 1 (Sensor 1) writes room_temp_sensor_setting 3.
        pick(sensor, 1, 0);
        ShellTestSupport.press(activity, R.id.save_Btn, 8000);

        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "zone_1_open_close_setting"));
        assertEquals(1, ShellTestSupport.propertyValue(OPEN_PLAN, "zone_2_open_close_setting"));
        assertEquals(1, ShellTestSupport.propertyValue(OPEN_PLAN, "zone_3_open_close_setting"));
        assertEquals(3, ShellTestSupport.propertyValue(OPEN_PLAN, "room_temp_sensor_setting"));
        // one pop back to the dashboard once every zone has answered
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
        // No wait dialog is left up after the single pop back.
        assertFalse(activity.isWaitDialogUp());
    }

    @Test
    public void zoneManualControlWriteFailureOffersToSaveAgain() throws Exception {
        // Zone 3's setting is made read-only, so its write fails while zone 1's write goes
        // through.
        ShellTestSupport.seedWith(OPEN_PLAN, "zone_3_open_close_setting.read_only", true);
        MainActivity activity = ShellTestSupport.openDashboard("Open Plan");
        ShellTestSupport.press(activity, R.id.zone_control, 1000);
        ShellTestSupport.press(activity, R.id.zone_1_manual_layout, 0);
        ShellTestSupport.press(activity, R.id.zone_3_manual_layout, 0);
        ShellTestSupport.press(activity, R.id.save_Btn, 8000);

        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "zone_1_open_close_setting"));
        // Zone 3 keeps its seeded 0; the error message is shown, the wait dialog is gone, and the
        // manual screen stays open so the user can save again.
        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "zone_3_open_close_setting"));
        assertFalse(activity.isWaitDialogUp());
        assertTrue(ShellTestSupport.screenTexts(activity).toString(), ShellTestSupport.screenTexts(activity).contains(activity.getString(R.string.error_configuring_zone_outlets)));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZoneControlManualFragment);
    }

    @Test
    public void zoneSetupNamesOutletsSensorAndDamperThenMarksTheZonesConfigured() throws Exception {
        ShellTestSupport.seedWith(OPEN_PLAN, "zones_configured", 0);
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, "Open Plan"));
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        // Accepting set-up switches the AC off (operation_mode 0) and enters zone service mode
        // within 12 s.
        ShellTestSupport.idle(12000);
        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "operation_mode"));
        assertEquals(1, ShellTestSupport.propertyValue(OPEN_PLAN, "service_zone_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZoneOutletSettingsFragment);

        // zone 1: a new name and three outlets
        ListView zones = (ListView) activity.findViewById(R.id.zones_listView);
        // Layout is needed so that getChildAt(0) returns the first row, zone 1.
        ShellTestSupport.layout(activity);
        zones.performItemClick(zones.getChildAt(0), 0, 0);
        ShellTestSupport.idle(500);
        ((EditText) ShellTestSupport.lastDialog().findViewById(R.id.edit_name_et)).setText("Den");
        ((EditText) ShellTestSupport.lastDialog().findViewById(R.id.textView_numOutlets)).setText("3");
        // The dialog's OK writes both the name and the outlet count, and the list then shows the
        // new name.
        ShellTestSupport.lastDialog().findViewById(R.id.zone_ok).performClick();
        ShellTestSupport.idle(8000);
        assertEquals("Den", ShellTestSupport.propertyValue(OPEN_PLAN, "zone_1_name"));
        assertEquals(3, ShellTestSupport.propertyValue(OPEN_PLAN, "zone_1_num_outlets"));
        assertTrue(ShellTestSupport.texts(zones).toString(), ShellTestSupport.texts(zones).contains("Den"));

        ShellTestSupport.press(activity, R.id.zone_settings_next_btn, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZoneSettingsFragment);
        ShellTestSupport.press(activity, R.id.optional_sensor_2_layout, 500);
        ((EditText) ShellTestSupport.lastDialog().findViewById(R.id.edit_name_et)).setText("Porch");
        ShellTestSupport.lastDialog().findViewById(R.id.zone_ok).performClick();
        ShellTestSupport.idle(4000);
        // Renaming optional sensor 2 writes option_sensor_2_name.
        assertEquals("Porch", ShellTestSupport.propertyValue(OPEN_PLAN, "option_sensor_2_name"));
        pick((Spinner) activity.findViewById(R.id.damperType_spinner), 0, 4000);
        // Damper entry 0 writes damper_type_setting 1.
        assertEquals(1, ShellTestSupport.propertyValue(OPEN_PLAN, "damper_type_setting"));

        ShellTestSupport.press(activity, R.id.zone_done_btn, 8000);
        // Done marks the zones configured, ends zone service mode and returns to the dashboard.
        assertEquals(1, ShellTestSupport.propertyValue(OPEN_PLAN, "zones_configured"));
        assertEquals(0, ShellTestSupport.propertyValue(OPEN_PLAN, "service_zone_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
    }
}
