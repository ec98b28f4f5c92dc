/*
 * Lets the user open or close each configured zone of a device by hand and choose which sensor
 * measures room temperature, then writes the choices through ZoneSettingsUtils. Views are wired in
 * onCreateView and filled from the device in onResume; edits set isChanged, which makes the back
 * key ask before leaving. Saving requires at least one checked zone unless the device has a common
 * zone. It sends the sensor setting and one open/close write per changed configured zone, and
 * counts those writes in pendingZoneUpdates. When the last answer arrives, the screen closes, or
 * an error dialog offers to save again.
 */
package com.belnonex.cooljitsu.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.ZoneSettingsUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.views.TwoLineToggleButton;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment to control main Zone control manual screen.
 *
 */
public class ZoneControlManualFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, ZoneSettingsUtils.ZoneSettingsListener,
        TwoLineToggleButton.OnCheckedChangeListener {

    /**
     * Number of zone toggles; every zone loop runs from index 0 to 7 and uses zone number index +
     * 1.
     */
    private static final int ZONE_COUNT = 8;
    private FujitsuDevice fujitsuDevice;
    private ZoneSettingsUtils zoneSettingsUtils;
    private Spinner sensorSpinner;
    private Button saveBtn;
    private TwoLineToggleButton[] _zoneToggleButtons = new TwoLineToggleButton[ZONE_COUNT];
    private ArrayList<Integer> configuredZones;  // List of configured zones on the device
    private ArrayAdapter<String> sensorArrayAdapter;
    /**
     * Unsaved-edit flag, set by any click other than Save and by choosing a sensor other than the
     * device's. It is cleared by submitData and by Cancel in the error dialog. The back key
     * listener uses it to decide whether to ask before leaving.
     */
    private boolean isChanged = false;
    private ArrayList<String> sensorTypesArray = new ArrayList<String>();
    /**
     * Last spinner choice; it stays null until onItemSelected runs, and while it is null
     * updateSensorType sends nothing.
     */
    private String sensorSelected;
    private boolean isSpringSelected;
    /** Zone writes of the last save still unanswered, and whether one of them failed. */
    private int pendingZoneUpdates;
    private boolean zoneUpdateFailed;

    /**
     * newInstance sets this; onCreate needs it to build ZoneSettingsUtils, and takes the current AC
     * when the system rebuilt the fragment without it.
     */
    public void setFujitsuDevice(FujitsuDevice fujitsuDevice) {
        this.fujitsuDevice = fujitsuDevice;
    }

    public static ZoneControlManualFragment newInstance(FujitsuDevice device) {
        ZoneControlManualFragment fragment = new ZoneControlManualFragment();
        fragment.setFujitsuDevice(device);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fujitsuDevice == null) {
            fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
        }
        // This fragment is the listener, so results of the writes made through zoneSettingsUtils
        // arrive in the Updated callbacks below.
        zoneSettingsUtils = new ZoneSettingsUtils(fujitsuDevice, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zone_control_manual, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.zones_title));
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zone names and open states are read from the device again each time the screen resumes.
        buildLayout();
        handleBackPress();
        // The up arrow goes straight to the activity's back handling, without the unsaved-changes
        // prompt that the back key listener adds.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });
    }

    private void handleBackPress() {
        // The root view must be focusable and hold focus to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one press acts once. The event is consumed
                // whether the prompt or the back navigation follows, and other keys pass through.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (isChanged ) {
                            makeAlertDialog();
                        } else
                            MainActivity.getInstance().onBackPressed();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
    }


    /**
     * Error message for error during one or more zones has been changed.
     **/
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.error);
        String message = MainActivity.getInstance().getResources()
                .getString(R.string.error_configuring_zone_outlets);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        // Save runs submitData again, which resends only the zones whose toggle still differs from
        // the device. Cancel discards the edits and leaves, and cancelling the dialog keeps the
        // screen open.
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                submitData();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isChanged = false;
                MainActivity.getInstance().onBackPressed();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void initViews(View v) {
        sensorSpinner = (Spinner) v.findViewById(R.id.optional_sensor_manual_spinner);
        sensorTypesArray = makeSensorArray();
        // The spinner's positions follow sensorTypesArray, which onItemSelected indexes.
        sensorArrayAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.damper_spinner_simple_list_item,
                sensorTypesArray
        );
        sensorArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sensorSpinner.setAdapter(sensorArrayAdapter);

        // With only the indoor unit in the list no selection is preset, so the spinner stays on
        // its first entry. The listener is detached here and attached again at the end of
        // makeConfiguredZonesVisible. If this preset is later reported, it equals the device's
        // current name, so isChanged stays false.
        if (makeSensorArray().size() != 1) {
            sensorSpinner.setOnItemSelectedListener(null);
            String sensorSelected = fujitsuDevice.getRoomTempSensorSettingName();
            sensorSpinner.setSelection(sensorArrayAdapter.getPosition(sensorSelected));
        }
        isSpringSelected = fujitsuDevice.getSpringDamperEnabled();

        saveBtn = (Button) v.findViewById(R.id.save_Btn);

        // Each toggle reports clicks to onClick, which marks the screen changed, and checked
        // changes to onCheckedChanged, which enforces the open-zone rule; slot i holds zone i + 1.
        TwoLineToggleButton zoneBtn1 = (TwoLineToggleButton) v.findViewById(R.id.zone_1_manual_layout);
        zoneBtn1.setOnClickListener(this);
        zoneBtn1.setOnCheckedChangedListener(this);
        _zoneToggleButtons[0] = zoneBtn1;

        TwoLineToggleButton zoneBtn2 = (TwoLineToggleButton) v.findViewById(R.id.zone_2_manual_layout);
        zoneBtn2.setOnClickListener(this);
        zoneBtn2.setOnCheckedChangedListener(this);
        _zoneToggleButtons[1] = zoneBtn2;

        TwoLineToggleButton zoneBtn3 = (TwoLineToggleButton) v.findViewById(R.id.zone_3_manual_layout);
        zoneBtn3.setOnClickListener(this);
        zoneBtn3.setOnCheckedChangedListener(this);
        _zoneToggleButtons[2] = zoneBtn3;

        TwoLineToggleButton zoneBtn4 = (TwoLineToggleButton) v.findViewById(R.id.zone_4_manual_layout);
        zoneBtn4.setOnClickListener(this);
        zoneBtn4.setOnCheckedChangedListener(this);
        _zoneToggleButtons[3] = zoneBtn4;

        TwoLineToggleButton zoneBtn5 = (TwoLineToggleButton) v.findViewById(R.id.zone_5_manual_layout);
        zoneBtn5.setOnClickListener(this);
        zoneBtn5.setOnCheckedChangedListener(this);
        _zoneToggleButtons[4] = zoneBtn5;

        TwoLineToggleButton zoneBtn6 = (TwoLineToggleButton) v.findViewById(R.id.zone_6_manual_layout);
        zoneBtn6.setOnClickListener(this);
        zoneBtn6.setOnCheckedChangedListener(this);
        _zoneToggleButtons[5] = zoneBtn6;

        TwoLineToggleButton zoneBtn7 = (TwoLineToggleButton) v.findViewById(R.id.zone_7_manual_layout);
        zoneBtn7.setOnClickListener(this);
        zoneBtn7.setOnCheckedChangedListener(this);
        _zoneToggleButtons[6] = zoneBtn7;

        TwoLineToggleButton zoneBtn8 = (TwoLineToggleButton) v.findViewById(R.id.zone_8_manual_layout);
        zoneBtn8.setOnClickListener(this);
        zoneBtn8.setOnCheckedChangedListener(this);
        _zoneToggleButtons[7] = zoneBtn8;

        saveBtn.setOnClickListener(this);
    }


    private ArrayList<String> makeSensorArray() {
        // The indoor unit is always position 0. An optional sensor is added only when the
        // capabilities show it connected and its connection status is true, so with only sensor 2
        // connected the list is the indoor unit followed by sensor 2's name.
        ArrayList<String> sensorArray = new ArrayList<String>();
        sensorArray.add(getString(R.string.indoor_unit_sensor));
        if (DeviceCapabilitiesUtils.isOptionalZone1Connected(fujitsuDevice.getZoneDevCaps()) &&
                fujitsuDevice.getOptionalSensorConnStatus(1)) {
            sensorArray.add(fujitsuDevice.getOptionalSensorName(1));
        }
        if (DeviceCapabilitiesUtils.isOptionalZone2Connected(fujitsuDevice.getZoneDevCaps()) &&
                fujitsuDevice.getOptionalSensorConnStatus(2)) {
            sensorArray.add(fujitsuDevice.getOptionalSensorName(2));
        }
        return sensorArray;
    }

    private void buildLayout() {
        makeConfiguredZonesVisible();
    }

    private void makeConfiguredZonesVisible() {
        configuredZones = fujitsuDevice.getAllConfiguredZones();

        for (int i = 0; i < ZONE_COUNT; i++) {
            TwoLineToggleButton zoneBtn = _zoneToggleButtons[i];
            int zoneNum = i + 1;

            // Unconfigured zones are made INVISIBLE, which keeps their place in the layout, and
            // they get no name or state from the device.
            if (!configuredZones.contains(zoneNum)) {
                zoneBtn.setVisibility(View.INVISIBLE);
            } else {
                zoneBtn.setTopLabel(fujitsuDevice.getZoneName(zoneNum));
                zoneBtn.setChecked(fujitsuDevice.getOpenCloseSettingForZone(zoneNum));
            }
        }
        sensorSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!(v.getId() == R.id.save_Btn)) {
            isChanged = true;
        }
        switch (v.getId()) {
            case R.id.save_Btn:
                submitData();
                break;
            default:
                // no-op
        }
    }

    private boolean atLeastOneActivatedZone() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            TwoLineToggleButton zoneBtn = _zoneToggleButtons[i];
            if (zoneBtn.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends nothing and shows the locked alert when no zone is checked and the device has no
     * common zone. Otherwise it sends the sensor setting, then one open/close write per configured
     * zone whose toggle differs from the device. For example, configured zones 1 to 3 with only
     * zone 2 switched on give one write and a count of 1.
     */
    private void submitData() {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        Log.e("Submit", configuredZones.toString());

        // Without a common zone, at least one zone must stay open
        if (!fujitsuDevice.isCommonZonePresent() && !atLeastOneActivatedZone()) {
            MainActivity.getInstance().dismissWaitDialog();
            String title = getString(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n%s",
                    fujitsuDevice.getDeviceName(),
                    getString(R.string.zone_manual_screen_common_error));
            MainActivity.getInstance().showAlertDialog(title, message, true);
            return;
        }
        updateSensorType();

        boolean propertyUpdateSent = false;
        // Reset for each save, so a failure from an earlier save does not show the error dialog
        // again.
        zoneUpdateFailed = false;
        for (int i = 0; i < ZONE_COUNT; i++) {
            TwoLineToggleButton zoneBtn = _zoneToggleButtons[i];
            int zoneNum = i + 1;
            if (configuredZones.contains(zoneNum)) {
                if (zoneBtn.isChecked() != fujitsuDevice.getOpenCloseSettingForZone(zoneNum)) {
                    // Counted before sending, so onZoneOpenCloseSettingUpdated can tell when the
                    // last write of this save has answered.
                    pendingZoneUpdates++;
                    zoneSettingsUtils.setOpenCloseSettingsForZone(zoneBtn.isChecked(), zoneNum);
                    propertyUpdateSent = true;
                }
            }
        }
        // With no zone write sent, no open/close callback will come, so the wait dialog is closed
        // and the screen left here; the sensor write is not waited for.
        if (!propertyUpdateSent) {
            MainActivity.getInstance().dismissWaitDialog();
            MainActivity.getInstance().onBackPressed();
        }
        isChanged = false;
    }

    /**
     * Matches the chosen display name against the indoor unit and the two optional sensor names,
     * and sends the matching setting code; a name matching none sends nothing. It runs on every
     * save, whether or not the choice changed.
     */
    private void updateSensorType() {
        if (sensorSelected != null) {
            if (sensorSelected.equals(getString(R.string.indoor_unit_sensor))) {
                zoneSettingsUtils.setRoomTempSensorSetting(0);
            } else if (sensorSelected.equals(fujitsuDevice.getOptionalSensorName(1))) {
                zoneSettingsUtils.setRoomTempSensorSetting(3);
            } else if (sensorSelected.equals(fujitsuDevice.getOptionalSensorName(2))) {
                zoneSettingsUtils.setRoomTempSensorSetting(4);
            }
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        sensorSelected = sensorTypesArray.get(position);
        if (!sensorSelected.equals(fujitsuDevice.getRoomTempSensorSettingName())) {
            isChanged = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
//no-op
    }

    /**
     * Confirms leaving with unsaved edits: OK goes back without saving, while Cancel or cancelling
     * the dialog keeps the screen.
     */
    private void makeAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.exit_zone_settings);
        String message = MainActivity.getInstance().getResources()
                .getString(R.string.exit_zone_settings_body);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MainActivity.getInstance().onBackPressed();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onZoneServiceModeUpdated(boolean success, boolean exitingServiceMode) {
        //NO-OP
    }

    @Override
    public void onZoneOutletUpdated(boolean success) {
    }

    /**
     * Results of sensor writes are ignored here, so a failed sensor update from a save shows no
     * error.
     */
    @Override
    public void onZoneSensorUpdated(boolean updateSuccess) {
    }

    @Override
    public void onZoneDamperUpdated(boolean updateSuccess) {
    }

    /**
     * Called for each zone update that was sent. Once the last one has answered, the screen closes,
     * or, if any of them failed, the error dialog offers to save again.
     */
    @Override
    public void onZoneOpenCloseSettingUpdated(boolean updateSuccess) {
        // Within a save the failure flag only turns on, so one failed write is still reported if
        // later ones succeed. For example, three writes where the second fails count down 2, 1, 0
        // and then show the error dialog.
        zoneUpdateFailed |= !updateSuccess;
        if (--pendingZoneUpdates > 0) {
            return;
        }
        MainActivity.getInstance().dismissWaitDialog();
        if (zoneUpdateFailed) {
            showErrorDialog();
        } else {
            MainActivity.getInstance().onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(TwoLineToggleButton buttonView, boolean isChecked) {
        // Only a change made while the button is pressed by touch is checked, so programmatic
        // setChecked calls, including the one below, are not.
        if (buttonView.isPressed()) {
            // Switching a zone off is undone, with the locked alert, when the device has no common
            // zone and no toggle remains checked.
            if (!isChecked && !fujitsuDevice.isCommonZonePresent() && !atLeastOneActivatedZone()) {
                Resources res = getResources();
                String title = res.getString(R.string.locked);
                String message = String.format(Locale.getDefault(), "%s\n\n%s",
                        fujitsuDevice.getDeviceName(),
                        res.getString(R.string.zone_manual_screen_common_error));
                MainActivity.getInstance().showAlertDialog(title, message, true);
                buttonView.setChecked(true);
            }
        }
    }
}
