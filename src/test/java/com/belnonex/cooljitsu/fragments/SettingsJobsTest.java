/*
 * Robolectric tests that drive the running app through its settings screens with taps and dialog
 * entries, then check the result both on screen and in the device properties, triggers and
 * contacts that the SDK's managers report. Each test starts the app through ShellTestSupport,
 * either at a room's dashboard, signed in, or at first start. Each then advances the looper with
 * idle calls long enough for the app's cloud round trips and timers to finish before it asserts.
 * The private helpers read cloud state synchronously: they issue a fetch, idle, and then read what
 * the listener collected.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.ShellTestSupport;
import com.aylanetworks.agilelink.fragments.AllDevicesFragment;
import com.aylanetworks.agilelink.fragments.SignInFragment;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.framework.ContactManager;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaPropertyTrigger;
import com.aylanetworks.aylasdk.AylaPropertyTriggerApp;
import com.aylanetworks.aylasdk.AylaServiceApp;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.Utils.RegionUtils;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.registration.DeviceConnectFragment;
import com.belnonex.fglair.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device settings, buildings, app settings, account, help and country, each from the
 * app's start on the stand-in's seed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * DSN of the AC shown as the Living Room; several tests read its properties back by this key.
     */
    private static final String LIVING = "AC000W000100101";

    @After
    public void tearDown() {
        // Removes any seed choice a test set, as the registration tests do, so the next test in
        // the same JVM does not start from that seed.
        System.clearProperty("aylasdk.seed");
    }

    private static void confirm() {
        // Presses the positive button of the newest dialog, then idles with no extra time so the
        // work the button posts runs before the caller continues.
        ShellTestSupport.positiveButton(ShellTestSupport.lastDialog()).performClick();
        ShellTestSupport.idle(0);
    }

    private static MainActivity openDeviceSettings(String room) throws Exception {
        // Starts on the given room's dashboard and opens Device Settings from the drawer. The
        // assertion message is the fragment's string form, so a failure names the screen that
        // opened instead.
        MainActivity activity = ShellTestSupport.openDashboard(room);
        ShellTestSupport.drawer(activity, R.id.action_deviceSettings);
        Fragment fragment = ShellTestSupport.currentFragment(activity);
        assertTrue(String.valueOf(fragment), fragment instanceof DeviceSettingsFragment);
        return activity;
    }

    /** The row of the building list that shows this building. */
    private static View buildingRow(MainActivity activity, String building) {
        // Lays the activity out first, because a ListView has child rows only after a layout pass;
        // without it getChildCount is zero and every lookup fails.
        ShellTestSupport.layout(activity);
        ListView list = (ListView) activity.findViewById(R.id.edit_building_list_view);
        // Only the attached children are walked, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the CheckBox label exactly, and the first matching row is returned.
            if (building.equals(((CheckBox) row.findViewById(R.id.building_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no building row " + building);
    }

    /** Whether the error_code property of this AC has an active EMAIL trigger, read from the cloud. */
    private static boolean emailTriggerActive(String dsn) {
        // Final lists let the anonymous listeners fill them. The method relies on each fetch
        // completing during the idle that follows it.
        final List<AylaPropertyTrigger> found = new ArrayList<>();
        final List<AylaPropertyTriggerApp> apps = new ArrayList<>();
        AylaProperty property = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn).getProperty("error_code");
        property.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
            @Override
            public void onResponse(AylaPropertyTrigger[] response) {
                found.addAll(Arrays.asList(response));
            }
        }, null);
        // If the fetch delivers nothing, found stays empty and the method returns false.
        ShellTestSupport.idle(0);
        for (AylaPropertyTrigger trigger : found) {
            // Cleared for each trigger, so the apps checked below belong only to the current
            // trigger.
            apps.clear();
            trigger.fetchApps(new Response.Listener<AylaPropertyTriggerApp[]>() {
                @Override
                public void onResponse(AylaPropertyTriggerApp[] response) {
                    apps.addAll(Arrays.asList(response));
                }
            }, null);
            ShellTestSupport.idle(0);
            for (AylaPropertyTriggerApp app : apps) {
                // Boolean.TRUE.equals treats a null active flag as inactive. A trigger counts only
                // if it is active and at least one of its apps sends email.
                if (Boolean.TRUE.equals(trigger.getActive()) && app.getNotificationType() == AylaServiceApp.NotificationType.EMail) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether each online AC has an active EMAIL trigger on error_code, read from the cloud. */
    private static List<Boolean> emailTriggers() {
        List<Boolean> active = new ArrayList<>();
        // The four DSNs in a fixed order, so the result can be compared with a literal list string
        // such as [true, true, true, true].
        for (String dsn : new String[]{LIVING, "AC000W000100202", "AC000W000100303", "AC000W000100404"}) {
            active.add(emailTriggerActive(dsn));
        }
        return active;
    }

    /** The cloud's one contact, the owner's: whether it wants email notifications. */
    private static boolean ownerWantsEmail() {
        ContactManager contacts = AMAPCore.sharedInstance().getContactManager();
        // The listener does nothing; the contacts are read from the manager itself after the idle.
        contacts.fetchContacts(new ContactManager.ContactManagerListener() {
            @Override
            public void contactListUpdated(ContactManager manager, AylaError error) {
            }
        });
        ShellTestSupport.idle(0);
        // Exactly one contact must exist before the owner's flag is read.
        assertEquals(1, contacts.getContacts(true).size());
        return contacts.getOwnerContact().getWantsEmailNotification();
    }

    @Test
    public void deviceSettingsWriteLedNameAndServiceContact() throws Exception {
        MainActivity activity = openDeviceSettings("Living Room");
        Switch led = (Switch) activity.findViewById(R.id.wifi_led_switch);
        assertTrue(led.isChecked());
        // The LED switch starts on. Pressing it and idling 3.5 s lets the property write finish,
        // after which the cloud holds 0.
        ShellTestSupport.press(led);
        ShellTestSupport.idle(3500);
        // Cast through Number and intValue, so the comparison holds whatever numeric type the
        // value arrives as.
        assertEquals(0, ((Number) ShellTestSupport.propertyValue(LIVING, "wifi_led_enable")).intValue());

        ShellTestSupport.click(activity, R.id.device_name_layout, 500);
        ShellTestSupport.enterInTextDialog("Lounge", 0);
        ShellTestSupport.idle(3500);
        assertEquals("Lounge", ShellTestSupport.propertyValue(LIVING, "device_name"));

        // The three service contact fields are entered one after another, and the single 3.5 s
        // idle below covers all three writes.
        ShellTestSupport.click(activity, R.id.servicetech_name_layout, 500);
        ShellTestSupport.enterInTextDialog("Ann Fixer", 0);
        ShellTestSupport.click(activity, R.id.servicetech_number_layout, 500);
        ShellTestSupport.enterInTextDialog("0123456", 0);
        ShellTestSupport.click(activity, R.id.servicetech_email_layout, 500);
        ShellTestSupport.enterInTextDialog("ann@fix.example.com", 0);
        ShellTestSupport.idle(3500);
        assertEquals("Ann Fixer", ShellTestSupport.propertyValue(LIVING, "service_contact_name"));
        assertEquals("0123456", ShellTestSupport.propertyValue(LIVING, "service_contact_phone"));
        assertEquals("ann@fix.example.com", ShellTestSupport.propertyValue(LIVING, "service_contact_email"));
        // The screen texts are checked too, so the new name and email must show on the settings
        // screen and not only in the cloud.
        List<String> texts = ShellTestSupport.report(activity, "settings-device");
        assertTrue(texts.toString(), texts.contains("Lounge") && texts.contains("ann@fix.example.com"));
    }

    @Test
    public void unregisterRemovesTheAcFromAccountAndRoomList() throws Exception {
        // Opens the Bedroom AC, whose DSN ends in 0202, confirms the unregister dialog, and idles
        // 30 s for the removal and the return to the room list.
        MainActivity activity = openDeviceSettings("Bedroom");
        ShellTestSupport.click(activity, R.id.unregister_remove_edit_button, 500);
        confirm();
        ShellTestSupport.idle(30000);
        // Once unregistering finishes, the device manager no longer knows the DSN.
        assertNull(AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN("AC000W000100202"));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AllDevicesFragment);
        // Buildings are expanded first so every room row is in the list before its texts are
        // collected.
        ShellTestSupport.expandAllBuildings(activity);
        List<String> rooms = ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list));
        assertTrue(rooms.toString(), rooms.contains("Living Room") && !rooms.contains("Bedroom"));
    }

    @Test
    public void buildingsAddRenameDeleteAndPick() throws Exception {
        MainActivity activity = openDeviceSettings("Living Room");
        ShellTestSupport.click(activity, R.id.edit_buildings_layout, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof EditBuildingInfoFragment);

        // Add: the Living Room leaves the Home Group (which keeps the Bedroom) for the new building.
        ShellTestSupport.click(activity, R.id.add_building_view, 500);
        ShellTestSupport.enterInTextDialog("Annex", 0);
        ShellTestSupport.idle(3500);
        assertEquals("Annex", ShellTestSupport.propertyValue(LIVING, "building_name"));
        // The Bedroom AC keeps its building, which shows the add moved only the AC whose settings
        // were open.
        assertEquals("Home Group", ShellTestSupport.propertyValue("AC000W000100202", "building_name"));

        // Rename Office: its online ACs move, the offline one cannot, and the wait ends.
        buildingRow(activity, "Office").findViewById(R.id.edit_building).performClick();
        // Idles so the rename dialog opened by the click is on screen before text is entered.
        ShellTestSupport.idle(0);
        ShellTestSupport.enterInTextDialog("HQ", 0);
        // A 10 s idle, longer than a single write, because every AC in the building is written.
        ShellTestSupport.idle(10000);
        assertEquals("HQ", ShellTestSupport.propertyValue("AC000W000100303", "building_name"));
        assertEquals("HQ", ShellTestSupport.propertyValue("AC000W000100404", "building_name"));
        assertFalse(activity.isWaitDialogUp());

        // Delete HQ: its ACs go to the Home Group.
        buildingRow(activity, "HQ").findViewById(R.id.delete_building).performClick();
        ShellTestSupport.idle(0);
        // Deleting asks first; confirm presses the positive button.
        confirm();
        ShellTestSupport.idle(10000);
        assertEquals("Home Group", ShellTestSupport.propertyValue("AC000W000100303", "building_name"));
        assertEquals("Home Group", ShellTestSupport.propertyValue("AC000W000100404", "building_name"));
        assertFalse(activity.isWaitDialogUp());

        // Pick: the Living Room, last in Annex, goes back to the home row after the warning.
        buildingRow(activity, FujitsuUtils.getHomeString()).findViewById(R.id.building_name).performClick();
        // The home row is found by the label FujitsuUtils.getHomeString gives, the same label the
        // list shows.
        ShellTestSupport.idle(0);
        confirm();
        ShellTestSupport.idle(3500);
        assertEquals("Home Group", ShellTestSupport.propertyValue(LIVING, "building_name"));
        ShellTestSupport.report(activity, "settings-buildings");
    }

    @Test
    public void appSettingsUnitsAreKeptAndShownAndEmailSwitchMakesTriggers() throws Exception {
        MainActivity activity = ShellTestSupport.openDashboard("Living Room");
        ShellTestSupport.drawer(activity, R.id.action_settings);
        // A 5 s idle lets the settings screen finish its start-up work, after which no wait dialog
        // may remain.
        ShellTestSupport.idle(5000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof SettingsFragment);
        assertFalse(activity.isWaitDialogUp());
        // Sign-in made the missing owner contact with email on: the switch shows it, the scan made the triggers.
        Switch email = (Switch) activity.findViewById(R.id.email_notification_switch);
        assertTrue(email.isChecked());
        // One entry per AC, in the order emailTriggers uses.
        assertEquals("[true, true, true, true]", emailTriggers().toString());

        // Celsius is chosen and email switched off together. The 10 s idle covers the owner
        // contact update and the trigger changes on all four ACs.
        activity.findViewById(R.id.celsius_radio_button).performClick();
        email.performClick();
        ShellTestSupport.idle(10000);
        assertFalse(activity.isWaitDialogUp());
        assertFalse(ownerWantsEmail());
        assertEquals("[false, false, false, false]", emailTriggers().toString());
        ShellTestSupport.report(activity, "settings-app");

        // A second start keeps °C and email off, and the dashboard shows 24.0 °C as 24.
        MainActivity again = ShellTestSupport.startApp();
        ShellTestSupport.idle(3000);
        // Read from the data model after the new start, so the unit chosen before the restart must
        // have been stored and not only held in memory.
        assertEquals(0, FujitsuDataModel.getInstance().getTemperatureUnits());
        assertFalse(ownerWantsEmail());
        ShellTestSupport.expandAllBuildings(again);
        assertTrue(ShellTestSupport.tapRoom(again, "Living Room"));
        ShellTestSupport.idle(3000);
        List<String> texts = ShellTestSupport.report(again, "settings-celsius-dashboard");
        // The check looks for the exact text 24.0° among the dashboard's texts.
        assertTrue(texts.toString(), texts.contains("24.0°"));
    }

    @Test
    public void accountOpensUserInfoAndAddDeviceAndSignsOut() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.drawer(activity, R.id.action_account);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AccountFragment);

        ShellTestSupport.click(activity, R.id.user_info_layout, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FujitsuEditUserInfoFragment);
        List<String> texts = ShellTestSupport.report(activity, "settings-user-info");
        assertTrue(texts.toString(), texts.contains("demo@example.com"));
        // Back and a short idle return to the account screen before the next row is clicked.
        activity.onBackPressed();
        ShellTestSupport.idle(500);

        ShellTestSupport.click(activity, R.id.add_device_layout, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceConnectFragment);
        activity.onBackPressed();
        ShellTestSupport.idle(500);

        ShellTestSupport.click(activity, R.id.btn_sign_out, 500);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof SignInFragment);
        // Signing out leaves no session manager.
        assertNull(AMAPCore.sharedInstance().getSessionManager());
    }

    @Test
    public void deleteAccountFromTheDrawerAsksFirst() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        // The drawer item only opens a confirmation dialog, and its title is looked for among the
        // dialog window's texts.
        ShellTestSupport.drawer(activity, R.id.action_delete_account);
        List<String> texts = ShellTestSupport.texts(ShellTestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.shell_delete_account_title)));
        ((android.support.v7.app.AlertDialog) ShellTestSupport.lastDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShellTestSupport.idle(500);
        // Pressing the negative button cancels the deletion: the session remains and the room list
        // is still current.
        assertNotNull(AMAPCore.sharedInstance().getSessionManager());
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AllDevicesFragment);
    }

    @Test
    public void helpOpensManualShowsTermsAndListsRoomsWithServiceContacts() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.drawer(activity, R.id.action_help);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FujitsuHelpFragment);

        ShellTestSupport.click(activity, R.id.manual_textview, 500);
        // Robolectric records the intent the manual link started without launching anything, and
        // it is read here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.help_manual_link), intent.getDataString());

        ShellTestSupport.click(activity, R.id.terms_and_conditions, 500);
        String terms = ((TextView) ShellTestSupport.lastDialog().findViewById(R.id.terms_and_conditions_text)).getText().toString();
        // The terms dialog text names the region in use, here Europe.
        assertTrue(terms, terms.contains("Region: Europe"));
        ShellTestSupport.lastDialog().findViewById(R.id.terms_and_conditions_ok).performClick();

        // Another phone sets the Meeting Room's service contact: the list shows it once polled.
        AylaDevice meeting = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN("AC000W000100303");
        // The datapoint is written directly through the SDK and not through the help screen, so
        // only the screen's own polling can bring the new name into view; the 8 s idle gives it
        // time.
        meeting.getProperty("service_contact_name").createDatapoint("Bob Coolman", null, null, null);
        ShellTestSupport.idle(8000);
        List<String> texts = ShellTestSupport.report(activity, "settings-help");
        assertTrue(texts.toString(), texts.contains("Office") && texts.contains("Meeting Room") && texts.contains("Bob Coolman"));
    }

    @Test
    public void countryChosenAtFirstStartIsKeptAndSetsTheRegion() throws Exception {
        MainActivity activity = ShellTestSupport.startApp();
        // At first start the country picker appears. Picking a country stores both the country
        // name and the region code that goes with it, US here.
        ShellTestSupport.pickCountry(activity, "United States");
        assertEquals("United States", RegionUtils.getCountrySelected(activity));
        assertEquals("US", RegionUtils.getRegionSelected(activity));
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof SignInFragment);

        MainActivity again = ShellTestSupport.startApp();
        // A second start goes straight to sign-in, which shows the stored country is read back
        // instead of asked for again.
        assertTrue(ShellTestSupport.currentFragment(again) instanceof SignInFragment);
    }
}
