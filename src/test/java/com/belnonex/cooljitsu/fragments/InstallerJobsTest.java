package com.belnonex.cooljitsu.fragments;

import android.app.Dialog;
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
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.StubCloud;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.TemperatureDatabaseAdapter;
import com.belnonex.fglair.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The installer's menu and the zones (A26 to A33), each from the app's start on the stand-in's
 * seed.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerJobsTest {
    private static final String LIVING = "AC000W000100101";
    private static final String BEDROOM = "AC000W000100202";
    private static final String OPEN_PLAN = "AC000W000100404";

    @After
    public void tearDown() {
        System.clearProperty("aylasdk.seed");
    }

    /** Clicks the drawer entry with this id, as the drawer list does. */
    private static void drawer(MainActivity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.shell_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                assertTrue(list.getAdapter().isEnabled(i));
                list.performItemClick(null, i, id);
                ShellTestSupport.idle(500);
                return;
            }
        }
        throw new AssertionError("no drawer item " + id);
    }

    private static Dialog lastDialog() {
        List<Dialog> dialogs = ShellTestSupport.shownDialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    private static List<String> screen(MainActivity activity) {
        List<String> texts = ShellTestSupport.texts(activity.getWindow().getDecorView());
        for (Dialog dialog : ShellTestSupport.shownDialogs()) {
            texts.addAll(ShellTestSupport.texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** Taps a view of the current screen and lets the writes and echoes run. */
    private static void tap(MainActivity activity, int id, long millis) {
        View view = activity.findViewById(id);
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        ShellTestSupport.idle(millis);
    }

    /** Picks an entry of a spinner as a user does: a touch first, then the selection. */
    private static void pick(Spinner spinner, int position, long millis) {
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(position);
        ShellTestSupport.idle(millis);
    }

    private static Object value(String dsn, String property) {
        AylaDevice device = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn);
        return device.getProperty(property).getValue();
    }

    /** Types the text into the text edit dialog on screen and confirms it. */
    private static void enter(String text, long millis) {
        ((EditText) lastDialog().findViewById(R.id.text_edit_text)).setText(text);
        lastDialog().findViewById(R.id.text_edit_ok).performClick();
        ShellTestSupport.idle(millis);
    }

    private static MainActivity openDashboard(String room) throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, room));
        ShellTestSupport.idle(3000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
        return activity;
    }

    /** From the start: the room's dashboard, then the drawer's installer entry, confirmed. */
    private static MainActivity openInstallerMenu(String room) throws Exception {
        MainActivity activity = openDashboard(room);
        drawer(activity, R.id.action_install);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerLoginFragment);
        tap(activity, R.id.installer_continue, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerMenuFragment);
        return activity;
    }

    /** Writes a copy of the seed with these property values (or fields) of one AC, and uses it. */
    private static void seedWith(String dsn, Object... nameValues) throws Exception {
        JSONObject seed = ShellTestSupport.readSeed(ShellTestSupport.SEED);
        JSONArray devices = seed.getJSONArray("accounts").getJSONObject(0).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (dsn.equals(devices.getJSONObject(i).getString("dsn"))) {
                JSONObject properties = devices.getJSONObject(i).getJSONObject("properties");
                for (int j = 0; j < nameValues.length; j += 2) {
                    // "name" sets the value, "name.field" another field of the property
                    String[] name = ((String) nameValues[j] + ".value").split("\\.");
                    properties.getJSONObject(name[0]).put(name[1], nameValues[j + 1]);
                }
            }
        }
        File file = new File("target/shell-test/seed-installer.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("aylasdk.seed", file.getPath());
    }

    @Test
    public void installerMenuTurnsTestRunOnAndBackLeavesToTheDashboard() throws Exception {
        MainActivity activity = openInstallerMenu("Living Room");

        tap(activity, R.id.testRun_toggle, 6000);
        assertEquals(1, value(LIVING, "test_run"));
        assertTrue(((Switch) activity.findViewById(R.id.testRun_toggle)).isChecked());

        activity.onBackPressed();
        ShellTestSupport.idle(1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount() - 1);
    }

    @Test
    public void installerMenuRefusesTestRunOffWhileOnAndZoneEntriesWhileTheAcRuns() throws Exception {
        MainActivity activity = openInstallerMenu("Open Plan");
        tap(activity, R.id.testRun_toggle, 6000);
        assertEquals(1, value(OPEN_PLAN, "test_run"));

        // test run is on: turning it off is locked, nothing is sent
        tap(activity, R.id.testRun_toggle, 3000);
        assertTrue(screen(activity).toString(), screen(activity).contains(activity.getString(R.string.mode_locked_title)));
        assertTrue(((Switch) activity.findViewById(R.id.testRun_toggle)).isChecked());
        assertEquals(1, value(OPEN_PLAN, "test_run"));
        lastDialog().dismiss();

        // the AC runs (auto): no zone service mode
        tap(activity, R.id.zones_list_layout, 3000);
        assertTrue(screen(activity).contains(activity.getString(R.string.mode_locked_title)));
        assertEquals(0, value(OPEN_PLAN, "service_zone_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerMenuFragment);
    }

    @Test
    public void testRunOnAnAcThatIsOffIsRefusedByTheRules() throws Exception {
        MainActivity activity = openInstallerMenu("Bedroom");
        tap(activity, R.id.testRun_toggle, 3000);
        assertTrue(screen(activity).toString(), screen(activity).contains(activity.getString(R.string.locked)));
        assertEquals(0, value(BEDROOM, "test_run"));
    }

    @Test
    public void functionSettingsWriteNumberSettingAndAddressAndLeavingEndsServiceMode() throws Exception {
        MainActivity activity = openInstallerMenu("Bedroom");
        tap(activity, R.id.function_layout, 3000);
        assertEquals(1, value(BEDROOM, "service_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FunctionSettingsFragment);

        pick((Spinner) activity.findViewById(R.id.functionnumber_spinner), 12, 8000);
        assertEquals(12, value(BEDROOM, "service_function_number"));
        pick((Spinner) activity.findViewById(R.id.settingnumber_spinner), 5, 0);
        tap(activity, R.id.submit_button, 4000);
        assertEquals(5, value(BEDROOM, "service_function_setting"));
        pick((Spinner) activity.findViewById(R.id.remotecontrol_Spinner), 3, 4000);
        assertEquals(3, value(BEDROOM, "service_function_address"));

        activity.onBackPressed();
        ShellTestSupport.idle(4000);
        assertEquals(0, value(BEDROOM, "service_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerMenuFragment);
    }

    @Test
    public void zoneFunctionSettingsWriteTheZoneProperties() throws Exception {
        seedWith(OPEN_PLAN, "operation_mode", 0);
        MainActivity activity = openInstallerMenu("Open Plan");
        tap(activity, R.id.zones_functions_installer_layout, 3000);
        assertEquals(1, value(OPEN_PLAN, "service_zone_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FunctionSettingsFragment);

        pick((Spinner) activity.findViewById(R.id.functionnumber_spinner), 7, 8000);
        pick((Spinner) activity.findViewById(R.id.settingnumber_spinner), 3, 0);
        tap(activity, R.id.submit_button, 4000);
        assertEquals(7, value(OPEN_PLAN, "service_zone_function_num"));
        assertEquals(3, value(OPEN_PLAN, "service_zone_function_stg"));
        assertEquals(0, value(OPEN_PLAN, "service_function_number"));
        assertEquals(0, value(OPEN_PLAN, "service_function_setting"));

        activity.onBackPressed();
        ShellTestSupport.idle(4000);
        assertEquals(0, value(OPEN_PLAN, "service_zone_mode"));
    }

    @Test
    public void serviceContactWritesNamePhoneAndEmailAndRefusesAnInvalidEmail() throws Exception {
        MainActivity activity = openInstallerMenu("Living Room");
        tap(activity, R.id.serviceContact_layout, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ServiceInfoFragment);

        tap(activity, R.id.servicetech_name_layout, 500);
        enter("Sam Fixer", 4000);
        tap(activity, R.id.servicetech_number_layout, 500);
        enter("0201234567", 4000);
        tap(activity, R.id.servicetech_email_layout, 500);
        enter("sam@fix.example", 4000);
        assertEquals("Sam Fixer", value(LIVING, "service_contact_name"));
        assertEquals("0201234567", value(LIVING, "service_contact_phone"));
        assertEquals("sam@fix.example", value(LIVING, "service_contact_email"));

        tap(activity, R.id.servicetech_email_layout, 500);
        enter("not-an-address", 4000);
        assertTrue(screen(activity).contains(activity.getString(R.string.Please_enter_a_valid_email_address)));
        assertEquals("sam@fix.example", value(LIVING, "service_contact_email"));
    }

    @Test
    public void errorHistoryListsTheErrorsOfTheLast30DaysNewestFirst() throws Exception {
        MainActivity activity = openInstallerMenu("Living Room");
        tap(activity, R.id.error_history_layout, 2000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ErrorHistoryFragment);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.error_recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        ShellTestSupport.layout(activity);
        TemperatureDatabaseAdapter db = FujitsuDataModel.getInstance().getDatabaseAdapter(activity);
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(db.getErrorHexValue(12), ((TextView) newest.findViewById(R.id.errorCodeTextView)).getText().toString());
        assertEquals(db.getErrorString(12), ((TextView) newest.findViewById(R.id.errorNameTextView)).getText().toString());
        View older = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(db.getErrorHexValue(5), ((TextView) older.findViewById(R.id.errorCodeTextView)).getText().toString());
        // the time shown is the datapoint's, in the AC's zone (Europe/London)
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        long shown = format.parse(((TextView) newest.findViewById(R.id.dateTimeTextView)).getText().toString()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - 3 * 86400_000L - shown) < 120_000L);
    }

    @Test
    public void zoneManualControlSavesTheChangedZonesAndTheSensorAndClosesOnce() throws Exception {
        MainActivity activity = openDashboard("Open Plan");
        tap(activity, R.id.zone_control, 1000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZoneControlManualFragment);

        tap(activity, R.id.zone_1_manual_layout, 0);
        tap(activity, R.id.zone_3_manual_layout, 0);
        Spinner sensor = (Spinner) activity.findViewById(R.id.optional_sensor_manual_spinner);
        assertEquals("Sensor 1", sensor.getAdapter().getItem(1));
        pick(sensor, 1, 0);
        tap(activity, R.id.save_Btn, 8000);

        assertEquals(0, value(OPEN_PLAN, "zone_1_open_close_setting"));
        assertEquals(1, value(OPEN_PLAN, "zone_2_open_close_setting"));
        assertEquals(1, value(OPEN_PLAN, "zone_3_open_close_setting"));
        assertEquals(3, value(OPEN_PLAN, "room_temp_sensor_setting"));
        // one pop back to the dashboard once every zone has answered
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
        assertFalse(activity.isWaitDialogUp());
    }

    @Test
    public void zoneManualControlWriteFailureOffersToSaveAgain() throws Exception {
        seedWith(OPEN_PLAN, "zone_3_open_close_setting.read_only", true);
        MainActivity activity = openDashboard("Open Plan");
        tap(activity, R.id.zone_control, 1000);
        tap(activity, R.id.zone_1_manual_layout, 0);
        tap(activity, R.id.zone_3_manual_layout, 0);
        tap(activity, R.id.save_Btn, 8000);

        assertEquals(0, value(OPEN_PLAN, "zone_1_open_close_setting"));
        assertEquals(0, value(OPEN_PLAN, "zone_3_open_close_setting"));
        assertFalse(activity.isWaitDialogUp());
        assertTrue(screen(activity).toString(), screen(activity).contains(activity.getString(R.string.error_configuring_zone_outlets)));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZoneControlManualFragment);
    }

    @Test
    public void zoneSetupNamesOutletsSensorAndDamperThenMarksTheZonesConfigured() throws Exception {
        seedWith(OPEN_PLAN, "zones_configured", 0);
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, "Open Plan"));
        ShellTestSupport.positiveButton(lastDialog()).performClick();
        ShellTestSupport.idle(12000);
        assertEquals(0, value(OPEN_PLAN, "operation_mode"));
        assertEquals(1, value(OPEN_PLAN, "service_zone_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZoneOutletSettingsFragment);

        // zone 1: a new name and three outlets
        ListView zones = (ListView) activity.findViewById(R.id.zones_listView);
        ShellTestSupport.layout(activity);
        zones.performItemClick(zones.getChildAt(0), 0, 0);
        ShellTestSupport.idle(500);
        ((EditText) lastDialog().findViewById(R.id.edit_name_et)).setText("Den");
        ((EditText) lastDialog().findViewById(R.id.textView_numOutlets)).setText("3");
        lastDialog().findViewById(R.id.zone_ok).performClick();
        ShellTestSupport.idle(8000);
        assertEquals("Den", value(OPEN_PLAN, "zone_1_name"));
        assertEquals(3, value(OPEN_PLAN, "zone_1_num_outlets"));
        assertTrue(ShellTestSupport.texts(zones).toString(), ShellTestSupport.texts(zones).contains("Den"));

        tap(activity, R.id.zone_settings_next_btn, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof ZoneSettingsFragment);
        tap(activity, R.id.optional_sensor_2_layout, 500);
        ((EditText) lastDialog().findViewById(R.id.edit_name_et)).setText("Porch");
        lastDialog().findViewById(R.id.zone_ok).performClick();
        ShellTestSupport.idle(4000);
        assertEquals("Porch", value(OPEN_PLAN, "option_sensor_2_name"));
        pick((Spinner) activity.findViewById(R.id.damperType_spinner), 0, 4000);
        assertEquals(1, value(OPEN_PLAN, "damper_type_setting"));

        tap(activity, R.id.zone_done_btn, 8000);
        assertEquals(1, value(OPEN_PLAN, "zones_configured"));
        assertEquals(0, value(OPEN_PLAN, "service_zone_mode"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
    }
}
