/*
 * Lists a device's zones so their outlet counts can be edited while the device is in zone service
 * mode, and leaves that mode on exit. onCreate looks up the device and creates a ZoneSettingsUtils
 * with this fragment as its listener. onResume builds the list, wires the Up button and registers
 * for ZoneSettingsUtils results and device changes; onPause removes both. Tapping a row opens
 * ZoneDialogHelperFragment with this fragment as its callback, so saved outlets come back through
 * onZoneOutletUpdated, which rebuilds the list. In the installer flow the next button is hidden,
 * and back or Up turns zone service mode off; onZoneServiceModeUpdated then pops the back stack.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.Utils.CustomBackPressed;
import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.Utils.ZoneSettingsUtils;
import com.belnonex.cooljitsu.adapters.ZonesListAdapter;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Locale;

public class ZoneOutletSettingsFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, AylaDevice.DeviceChangeListener,
        ZoneSettingsUtils.ZoneSettingsListener, CustomBackPressed {

    private static final String LOG_TAG = "ZoneOutletsFragment";
    private static final String DEVICE_KEY_PARAM = "device_key";

    private String deviceKey;
    /**
     * Required by every lifecycle and callback method below; it stays null if no key was passed.
     */
    private FujitsuDevice fujitsuDevice;
    FujitsuDeviceUtils deviceUtils;
    ListView zonesListView;
    Button nextBtn;
    ZonesListAdapter zonesListAdapter;
    ArrayList<String> zonesArray;
    private static final String EDIT_OUTLETS_DIALOG = "outletsDialog";
    /**
     * Kept so a failed outlet update can close the dialog if it is still on screen.
     */
    private ZoneDialogHelperFragment zoneDialogHelperFragment;
    private ZoneSettingsUtils zoneSettingsUtils;
    private static final String INSTALLER_SCREEN = "from_installer";
    /**
     * Stays false when the fragment has no arguments.
     */
    private boolean isFromInstaller = false;

    /**
     * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public static ZoneOutletSettingsFragment newInstance(String deviceKey, Boolean fromInstaller) {
        ZoneOutletSettingsFragment fragment = new ZoneOutletSettingsFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_KEY_PARAM, deviceKey);
        args.putBoolean(INSTALLER_SCREEN, fromInstaller);
        fragment.setArguments(args);
        return fragment;
    }

    public ZoneOutletSettingsFragment() {
// Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceKey = getArguments().getString(DEVICE_KEY_PARAM);
            isFromInstaller = getArguments().getBoolean(INSTALLER_SCREEN);
        }

        deviceUtils = new FujitsuDeviceUtils();
        if (!TextUtils.isEmpty(deviceKey)) {
            fujitsuDevice = deviceUtils.getDevice(deviceKey);
        }

        // This fragment receives the zone service mode and outlet results from the calls made here
        // and from the dialog.
        zoneSettingsUtils = new ZoneSettingsUtils(fujitsuDevice, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zone_outlet_settings, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.zones_title));
        initViews(rootView);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        buildLayout();
        // In the installer flow Up shows a wait dialog before leaving the mode; otherwise the mode
        // is turned off with no wait dialog. Either result arrives in onZoneServiceModeUpdated.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFromInstaller) {
                    exitZoneServiceModeInstaller();
                } else {
                    disableZoneServiceMode();
                }
            }
        });
        // Paired with the removals in onPause, so callbacks only reach this fragment while it is
        // resumed.
        zoneSettingsUtils.startListening(this);
        fujitsuDevice.getDevice().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-enables the drawer whenever the screen is left.
        MainActivity.getInstance().enableDrawer();
        zoneSettingsUtils.stopListening();
        fujitsuDevice.getDevice().removeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void buildLayout() {
        // The list is rebuilt from the device's current zone names, so after a successful update
        // it shows the device's state.
        zonesArray = makeZoneArray();
        zonesListAdapter = new ZonesListAdapter(MainActivity.getInstance(), R.layout.list_item_zone_setup, zonesArray, fujitsuDevice);
        zonesListView.setAdapter(zonesListAdapter);
        zonesListView.setOnItemClickListener(this);
    }

    private ArrayList<String> makeZoneArray() {
        return fujitsuDevice.getZoneNames();
    }

    private void initViews(View rootView) {
        zonesListView = (ListView) rootView.findViewById(R.id.zones_listView);
        nextBtn = (Button) rootView.findViewById(R.id.zone_settings_next_btn);
        nextBtn.setOnClickListener(this);
        // Installers leave through back or Up, so the next step is hidden.
        if (isFromInstaller){
            nextBtn.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The action_next id falls through to the same handling as the next button.
            case R.id.action_next:
            case R.id.zone_settings_next_btn:
                boolean outletsResult;
                Log.e(LOG_TAG, "next clicked");
                (MainActivity.getInstance()).showWaitDialog(R.string.working_title, R.string.please_wait);
                // The device's outlet check decides between going on to zone settings and showing
                // an error; the wait dialog is dismissed on both branches.
                outletsResult = fujitsuDevice.checkZoneOutlets();
                if (outletsResult) {
                    (MainActivity.getInstance()).dismissWaitDialog();
                    ZoneSettingsFragment zoneSettingsFragment = ZoneSettingsFragment.newInstance(deviceKey, false);
                    (MainActivity.getInstance()).pushFragment(zoneSettingsFragment);
                } else {
                    MainActivity.getInstance().dismissWaitDialog();
                    makeErrorDialog();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Cancel and OK only close the alert, leaving the user on this list to fix outlet counts.
     */
    private void makeErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.error);
        builder.setMessage(MainActivity.getInstance().getResources().getString(R.string.error_minimum_zone_outlets_required));
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * An list item on list view was clicked.
     *
     * @param parent   {@link AdapterView} where the click was performed
     * @param view     {@link android.view.View} that was clicked
     * @param position Position of view that was clicked on
     * @param id       ID of the view that was clicked on
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions start at 0 and zone numbers at 1, so the first row opens zone 1. The
        // "outlets" tag puts the dialog in zone mode, and false keeps the outlet field editable.
        zoneDialogHelperFragment = ZoneDialogHelperFragment.newInstance(deviceKey, (position + 1), "outlets", false, this);
        FragmentManager fm = getFragmentManager();
        zoneDialogHelperFragment.show(fm, EDIT_OUTLETS_DIALOG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action-bar home item always turns the mode off, without the installer branch the
            // Up listener uses, and reports the event as handled.
            case android.R.id.home:
                disableZoneServiceMode();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void disableZoneServiceMode() {
        zoneSettingsUtils.setZoneServiceMode(false);
    }

    public void setFujitsuDevice(FujitsuDevice fujitsuDevice) {
        this.fujitsuDevice = fujitsuDevice;
    }

    @Override
    public void onZoneServiceModeUpdated(boolean success, boolean value) {
        (MainActivity.getInstance()).dismissWaitDialog();
        if (isFromInstaller){
            if (!success) {
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.error),
                        String.format(Locale.getDefault(),
                                "%s\n\n%s",
                                getString(R.string.placeHolder1_failed_to_set_Zone_Service_Mode, fujitsuDevice.getDeviceName()),
                                getString(R.string.please_try_again)),
                        true);
            } else {
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.exited_zone_service_mode, fujitsuDevice.getDeviceName()),
                        null,
                        true);
            }
            popBackStack();
        }else if (!value) {
            (MainActivity.getInstance()).dismissWaitDialog();
            MainActivity.getInstance().enableDrawer();
            (MainActivity.getInstance()).onBackPressed();
        }
    }

    @Override
    public void onZoneOutletUpdated(boolean success) {
        (MainActivity.getInstance()).dismissWaitDialog();
        if (success) {
            buildLayout();
            Log.e(LOG_TAG, "Zone updated");
        } else {
            if (zoneDialogHelperFragment != null && zoneDialogHelperFragment.getDialog() != null && zoneDialogHelperFragment.getDialog().isShowing()) {
                zoneDialogHelperFragment.dismiss();
            }
            String title = getString(R.string.error);
            String message;
            if (fujitsuDevice.getZoneServiceMode()) {
                message = String.format(Locale.getDefault(),
                        "%s\n\n%s",
                        getString(R.string.failed_to_update_zone_info, fujitsuDevice.getDeviceName()),
                        getString(R.string.please_try_again));
            } else {
                message = String.format(Locale.getDefault(),
                        "%s\n\n%s",
                        getString(R.string.Your_AC_unit_has_left_zone_service_mode),
                        getString(R.string.please_try_again));
            }
            MainActivity.getInstance().showAlertDialog(title, message, true);
        }
    }

    /**
     * Sensor, damper and open/close results are not used on this screen.
     */
    @Override
    public void onZoneSensorUpdated(boolean success) {

    }

    @Override
    public void onZoneDamperUpdated(boolean success) {

    }

    @Override
    public void onZoneOpenCloseSettingUpdated(boolean success) {

    }

    @Override
    public boolean onBackPressed() {
        // Returns false outside the installer flow, leaving back handling to the caller.
        boolean isconsumed = false;
        if (isFromInstaller) {
            exitZoneServiceModeInstaller();
            isconsumed = true;
        }
        return isconsumed;
    }

    private void exitZoneServiceModeInstaller() {
        (MainActivity.getInstance()).showWaitDialog(R.string.exiting_zone_service_mode, R.string.please_wait);
        zoneSettingsUtils.setZoneServiceMode(false);
    }

    private void popBackStack() {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the top entry itself is removed
        // too. With an empty back stack the index becomes -1 and getBackStackEntryAt throws, so at
        // least one entry is required.
        int index = (MainActivity.getInstance()).getSupportFragmentManager().getBackStackEntryCount() - 1;
        FragmentManager.BackStackEntry backEntry = (MainActivity.getInstance()).getSupportFragmentManager().getBackStackEntryAt(index);
        MainActivity.getInstance().getSupportFragmentManager().popBackStackImmediate(backEntry.getId(), 1);
    }


    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // Events from other devices are filtered out by comparing names case-insensitively.
        if (device.getDeviceName().equalsIgnoreCase(fujitsuDevice.getDeviceName())) {
            // Every property change while the mode is off shows the alert again, so several
            // changes produce several alerts.
            if (change.getType().equals(Change.ChangeType.Property) && !fujitsuDevice.getZoneServiceMode()) {
                MainActivity.getInstance().showAlertDialog(getString(R.string.Your_AC_unit_has_left_zone_service_mode), getString(R.string.please_try_again), true);
            }
        }
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error) {
    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error) {

    }
}
