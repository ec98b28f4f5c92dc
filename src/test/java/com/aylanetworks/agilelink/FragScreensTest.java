package com.aylanetworks.agilelink;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.fragments.FujitsuEditUserInfoFragment;
import com.belnonex.cooljitsu.fragments.InstallerLoginFragment;
import com.belnonex.cooljitsu.fragments.InstallerMenuFragment;
import com.belnonex.cooljitsu.fragments.TermsAndConditionsDialog;
import com.belnonex.cooljitsu.fragments.TextEditDialogFragment;
import com.belnonex.cooljitsu.fragments.TimePickerDialogFragment;
import com.belnonex.cooljitsu.fragments.TimeZoneSelectionFragment;
import com.belnonex.cooljitsu.fragments.ZonesTimerFragment;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.TemperatureDatabaseAdapter;
import com.belnonex.cooljitsu.registration.RegistrationUtils;
import com.belnonex.fglair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.LocalTime;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One test per job of the text, time and zone pickers, the installer entry, the user profile, the
 * terms, the time-zone headers and the asset database, through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FragScreensTest {

    /** A registration screen that waits for the Wi-Fi password in its own onDismiss. */
    public static class PasswordHost extends Fragment implements DialogInterface.OnDismissListener {
        String passwordSeen;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(getActivity());
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            passwordSeen = RegistrationUtils.getWifiPassword();
        }
    }

    private static Dialog lastDialog() {
        List<Dialog> dialogs = ShellTestSupport.shownDialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    @Test
    public void textEditDialogGivesTheTextToItsListenerAndTheWifiPasswordToItsHost() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        final String[] result = new String[3];
        TextEditDialogFragment dialog = TextEditDialogFragment.newInstance("DSN1", "Old name", FujitsuUtils.DEVICE_NAME);
        dialog.setTextChangedListener(new TextEditDialogFragment.TextChangeListener() {
            @Override
            public void textChanged(String tag, String newValue, String deviceKey) {
                result[0] = tag;
                result[1] = newValue;
                result[2] = deviceKey;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), FujitsuUtils.TEXT_EDIT_DIALOG);
        ShellTestSupport.idle(0);
        EditText text = (EditText) lastDialog().findViewById(R.id.text_edit_text);
        assertEquals("Old name", text.getText().toString());
        text.setText("Study");
        lastDialog().findViewById(R.id.text_edit_ok).performClick();
        ShellTestSupport.idle(0);
        assertEquals("device_Name|Study|DSN1", result[0] + "|" + result[1] + "|" + result[2]);

        PasswordHost host = new PasswordHost();
        activity.pushFragment(host);
        ShellTestSupport.idle(0);
        TextEditDialogFragment.newInstance(null, null, "wifi_select").show(host.getFragmentManager(), "WIFI_SELECT_TAG");
        ShellTestSupport.idle(0);
        ((EditText) lastDialog().findViewById(R.id.text_edit_text)).setText("secret-1");
        lastDialog().findViewById(R.id.text_edit_ok).performClick();
        ShellTestSupport.idle(0);
        assertEquals("secret-1", host.passwordSeen);
        assertEquals("secret-1", FujitsuUtils.getWifiPassword());
    }

    @Test
    public void timePickerOpensAtTheTimeAndReportsTheChosenTime() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        final int[] chosen = new int[2];
        TimePickerDialogFragment.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                chosen[0] = hourOfDay;
                chosen[1] = minute;
            }
        }, LocalTime.of(7, 45)).show(activity.getSupportFragmentManager(), null);
        ShellTestSupport.idle(0);
        Dialog dialog = lastDialog();
        assertTrue(dialog instanceof TimePickerDialog);
        ((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellTestSupport.idle(0);
        assertEquals(7, chosen[0]);
        assertEquals(45, chosen[1]);
    }

    @Test
    public void zonesTimerOffersTheConfiguredZonesAndReportsThePick() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, "Open Plan"));
        ShellTestSupport.idle(3000);
        final int[] picked = {-1, -1};
        activity.pushFragment(ZonesTimerFragment.newInstance(0x3, 0, new ZonesTimerFragment.ZonePickerListener() {
            @Override
            public void onZonesPicked(int zones, int roomTempSetting) {
                picked[0] = zones;
                picked[1] = roomTempSetting;
            }
        }));
        ShellTestSupport.idle(0);
        LinearLayout zones = (LinearLayout) activity.findViewById(R.id.zones_timer_zones);
        assertEquals(4, zones.getChildCount());
        assertEquals("Lounge", ((CheckBox) zones.getChildAt(0)).getText().toString());
        assertTrue(((CheckBox) zones.getChildAt(1)).isChecked());
        assertFalse(((CheckBox) zones.getChildAt(2)).isChecked());
        zones.getChildAt(2).performClick();
        activity.findViewById(R.id.zones_timer_done).performClick();
        ShellTestSupport.idle(0);
        assertEquals(0x7, picked[0]);
        assertEquals(0, picked[1]);
    }

    @Test
    public void installerEntryShowsTheNoticeAndOpensTheInstallerMenu() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        ShellTestSupport.idle(3000);
        activity.pushFragment(InstallerLoginFragment.newInstance());
        ShellTestSupport.idle(0);
        assertTrue(ShellTestSupport.texts(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.installer_notice)));
        activity.findViewById(R.id.installer_continue).performClick();
        ShellTestSupport.idle(0);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof InstallerMenuFragment);
    }

    @Test
    public void userInfoShowsTheProfileSavesItAndChangesThePassword() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        activity.pushFragment(FujitsuEditUserInfoFragment.newInstance());
        ShellTestSupport.idle(500);
        EditText firstName = (EditText) activity.findViewById(R.id.user_info_first_name);
        assertEquals("Dana", firstName.getText().toString());
        firstName.setText("Dora");
        activity.findViewById(R.id.user_info_save).performClick();
        ShellTestSupport.idle(500);
        assertEquals(activity.getString(R.string.user_info_profile_saved), ShadowToast.getTextOfLatestToast());

        activity.pushFragment(FujitsuEditUserInfoFragment.newInstance());
        ShellTestSupport.idle(500);
        assertEquals("Dora", ((EditText) activity.findViewById(R.id.user_info_first_name)).getText().toString());

        String[] account = ShellTestSupport.seedAccount();
        ((EditText) activity.findViewById(R.id.user_info_current_password)).setText(account[1]);
        ((EditText) activity.findViewById(R.id.user_info_new_password)).setText("new-pass-2");
        activity.findViewById(R.id.user_info_change_password).performClick();
        ShellTestSupport.idle(500);
        assertEquals(activity.getString(R.string.user_info_password_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsShowTheTextOfTheSelectedCountrysRegion() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        TermsAndConditionsDialog dialog = new TermsAndConditionsDialog(activity, null, false);
        dialog.show();
        ShellTestSupport.idle(0);
        String terms = ((TextView) dialog.findViewById(R.id.terms_and_conditions_text)).getText().toString();
        assertTrue(terms, terms.contains("Region: Europe"));
        dialog.findViewById(R.id.terms_and_conditions_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timeZoneListGetsLetterHeaders() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        ShellTestSupport.expandAllBuildings(activity);
        assertTrue(ShellTestSupport.tapRoom(activity, "Living Room"));
        ShellTestSupport.idle(3000);
        activity.pushFragment(TimeZoneSelectionFragment.newInstance());
        ShellTestSupport.idle(0);
        ShellTestSupport.layout(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(1, list.getItemDecorationCount());
        int header = (int) (20 * activity.getResources().getDisplayMetrics().density);
        assertEquals(header, list.getChildAt(0).getTop());
    }

    @Test
    public void databaseConvertsTemperaturesAndNamesErrorsAndCountries() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        Context context = activity.getApplicationContext();
        TemperatureDatabaseAdapter adapter = FujitsuDataModel.getInstance().getDatabaseAdapter(context);
        assertEquals(24.0f, adapter.getCelsius(24.0f), 0f);
        assertEquals(75.0f, adapter.getFahrenheit(24.0f), 0f);
        assertEquals(22.0f, adapter.getCelsiusForFahrenheit(72.0f), 0f);
        assertEquals(22.5, adapter.getDisplayTempCelsius(7250), 1e-9);
        assertEquals(73, adapter.getDisplayTempFahrenheit(7250));
        assertEquals("000B", adapter.getErrorHexValue(11));
        assertEquals(activity.getString(R.string.error_code_compressor), adapter.getErrorString(11));
        List<String> countries = adapter.getCountryList();
        assertTrue(countries.contains("United Kingdom") && !countries.contains("China"));
        assertEquals("EU", adapter.getRegion("United Kingdom"));
    }
}
