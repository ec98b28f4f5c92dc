/*
 * Edits either one optional sensor (name and connected flag) or one zone (name and outlet count)
 * of a device found by its key. newInstance packs the device key, zone number, tag and
 * device-settings flag into the arguments and stores the listener in a field. onCreate reads them
 * back and builds a ZoneSettingsUtils with that listener, so the listener must be set before
 * onCreate runs. onCreateView binds the views and onResume fills them from the device. OK sends
 * only the values that changed through ZoneSettingsUtils and then dismisses the dialog.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.Utils.ZoneSettingsUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

public class ZoneDialogHelperFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Handed to ZoneSettingsUtils in onCreate, which reports results through it; it is not part of
     * the arguments bundle.
     */
    private ZoneSettingsUtils.ZoneSettingsListener callback;
    private ZoneSettingsUtils zoneSettingsUtils;
    private FujitsuDevice fujitsuDevice;

    private static final String DEVICE_KEY = "device_key";
    private static final String ZONE_NUMBER = "zone_number";
    private static final String IS_DEVICE_SETTINGS = "is_deviceSettings";
    private static final String TAG = "tag";

    /**
     * The tag decides the mode: "optional_sensor" edits a sensor, and any other value edits a
     * zone.
     */
    String mTag;
    String deviceKey;
    int zoneNumber;
    /**
     * Captured in buildLayout so the submit methods can tell whether the user changed anything.
     */
    String existingName;
    int existingNumOutlets;
    boolean isDeviceSettings;

    TextView outletsTv;
    Switch connectedSwitch;
    TextView titleTextView;
    EditText newNameEditText, numberOfOutletsTv;
    Button cancelBtn, okBtn;


    // newInstance constructor for creating fragment with arguments
    public static ZoneDialogHelperFragment newInstance(String deviceKey, int zoneNumber, String tag, boolean isDeviceSettings, ZoneSettingsUtils.ZoneSettingsListener zoneSettingsListener) {
        ZoneDialogHelperFragment fragment = new ZoneDialogHelperFragment();
        Bundle args = new Bundle();
        args.putInt(ZONE_NUMBER, zoneNumber);
        args.putString(DEVICE_KEY, deviceKey);
        args.putBoolean(IS_DEVICE_SETTINGS, isDeviceSettings);
        args.putString(TAG, tag);
        fragment.setArguments(args);
        // The listener goes into a field, not the Bundle, and must be present before onCreate
        // passes it to ZoneSettingsUtils.
        fragment.setCallback(zoneSettingsListener);
        return fragment;
    }


    public ZoneDialogHelperFragment() {
// Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceKey = getArguments().getString(DEVICE_KEY);
            mTag = getArguments().getString(TAG);
            zoneNumber = getArguments().getInt(ZONE_NUMBER);
            isDeviceSettings = getArguments().getBoolean(IS_DEVICE_SETTINGS);
        }

        // Without a key fujitsuDevice stays null, but buildLayout and the submit methods read it
        // without a check, so callers must pass a key.
        if (deviceKey != null) {
            fujitsuDevice = new FujitsuDeviceUtils().getDevice(deviceKey);
        }
        zoneSettingsUtils = new ZoneSettingsUtils(fujitsuDevice, callback);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_zone_dialog_helper, container, false);
        // Window features must be requested before the dialog's content is set, so this runs while
        // the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the fields are re-read from the device and the listeners
        // reattached each time the dialog returns to the foreground.
        buildLayout();
    }

    private void initViews(View rootView) {
        titleTextView = (TextView) rootView.findViewById(R.id.zone_dialog_title_tv);
        newNameEditText = (EditText) rootView.findViewById(R.id.edit_name_et);
        cancelBtn = (Button) rootView.findViewById(R.id.zone_cancel);
        okBtn = (Button) rootView.findViewById(R.id.zone_ok);
        numberOfOutletsTv = (EditText) rootView.findViewById(R.id.textView_numOutlets);
        outletsTv = (TextView) rootView.findViewById(R.id.zone_outlets_TV);
        connectedSwitch = (Switch) rootView.findViewById(R.id.connected_switch);
    }

    private void buildLayout() {
        // mTag must be non-null here, since equals is called on it.
        if (mTag.equals("optional_sensor")) {
            numberOfOutletsTv.setVisibility(View.INVISIBLE);
            connectedSwitch.setVisibility(View.VISIBLE);
            outletsTv.setText(R.string.optional_sensor_connected);
            // The current name is shown only as a hint, so the field starts empty and an untouched
            // field is treated as no rename.
            existingName = fujitsuDevice.getOptionalSensorName(zoneNumber);
            if(fujitsuDevice.getOptionalSensorConnStatus(zoneNumber)){
                outletsTv.setText(R.string.optional_sensor_connected);
                connectedSwitch.setChecked(true);
            }else{
                outletsTv.setText(R.string.optional_sensor_not_connected);
                connectedSwitch.setChecked(false);
            }
            // The zone number fills the title's format string; for zone 2, "2" is substituted into
            // the optional_sensor text.
            titleTextView.setText(String.format(MainActivity.getInstance().getResources().getString(R.string.optional_sensor), String.valueOf(zoneNumber)));
            newNameEditText.setHint(existingName);
            // The switch only relabels the text here; the device is changed on OK.
            connectedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        outletsTv.setText(R.string.optional_sensor_connected);
                    } else {
                        outletsTv.setText(R.string.optional_sensor_not_connected);
                    }
                }
            });
        } else {
            numberOfOutletsTv.setVisibility(View.VISIBLE);
            connectedSwitch.setVisibility(View.INVISIBLE);
            existingNumOutlets = fujitsuDevice.getNumberOfOutletsForZone(zoneNumber);
            numberOfOutletsTv.setText(String.valueOf(existingNumOutlets));
            existingName = fujitsuDevice.getZoneName(zoneNumber);
            titleTextView.setText(existingName);
            // For zone 9 the name is filled in and locked, and submitData never renames zone 9.
            if (zoneNumber == 9) {
                newNameEditText.setText(existingName);
                newNameEditText.setEnabled(false);

            }
            // When opened from device settings the outlet count is shown but cannot be edited.
            if (isDeviceSettings) {
                numberOfOutletsTv.setEnabled(false);
            }
        }
        // Both buttons route to onClick, which dispatches on view id.
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zone_cancel:
                dismiss();
                break;
            case R.id.zone_ok:
                // The same tag that chose the layout chooses which values are submitted.
                if (mTag.equals("optional_sensor")) {
                    submitOptionalSensorData();
                } else {
                    submitData();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Name and connection state are checked independently, and each changed value gets its own
     * wait dialog and ZoneSettingsUtils call. A rejected name returns before the connection check
     * and leaves the dialog open.
     */
    private void submitOptionalSensorData() {
        //hide virtual keyboard if needed
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        String newOptionalSensorName = null;
        if ((newNameEditText).getText() != null) {
            newOptionalSensorName = newNameEditText.getText().toString();
        }

        // A rename is sent only if the text is non-empty, differs from the current name and the
        // zone is not 9. For example, "ab" fails the 3-character minimum and 16 characters exceed
        // 15.
        if (!TextUtils.isEmpty(newOptionalSensorName) && !TextUtils.equals(newOptionalSensorName, existingName) && (zoneNumber != 9)) {
            if (newOptionalSensorName.length() < 3) {
                MakeToast.makeToastStringResource(R.string.invalid_sensor_name_min_limit);
                return;
            }
            if (newOptionalSensorName.length() > 15) {
                MakeToast.makeToastStringResource(R.string.invalid_sensor_name_max_limit);
                return;
            }
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            zoneSettingsUtils.setOptionalSensorName(newOptionalSensorName,zoneNumber);
        }
        // Compares the device's current state with the switch, so flipping the switch and back
        // sends nothing.
        if (fujitsuDevice.getOptionalSensorConnStatus(zoneNumber) != connectedSwitch.isChecked()) {
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            zoneSettingsUtils.setOptionalSensorConnStatus(connectedSwitch.isChecked(),zoneNumber);
        }
        dismiss();
    }

    /**
     * Follows the same pattern for zone name and outlet count, dismissing the dialog once any
     * changes are sent.
     */
    private void submitData() {
        //hide virtual keyboard if needed
        View view = MainActivity.getInstance().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        String zoneNewName = null, newNumberOfOutlets = null;
        if ((newNameEditText).getText() != null) {
            zoneNewName = newNameEditText.getText().toString();
        }
        if ((numberOfOutletsTv).getText() != null) {
            newNumberOfOutlets = numberOfOutletsTv.getText().toString();
        }

        if (!TextUtils.isEmpty(zoneNewName) && !TextUtils.equals(zoneNewName, existingName) && (zoneNumber != 9)) {
            if (zoneNewName.length() < 1) {
                MakeToast.makeToastStringResource(R.string.invalid_zone_name_min_limit);
                return;
            }
            // Names longer than 15 characters are rejected with a toast, and the dialog stays
            // open.
            if (zoneNewName.length() > 15) {
                MakeToast.makeToastStringResource(R.string.invalid_zone_name_max_limit);
                return;
            }
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            zoneSettingsUtils.setZoneName(zoneNewName,zoneNumber);
        }
        if (!TextUtils.isEmpty(newNumberOfOutlets)) {
            // Integer.parseInt throws NumberFormatException for text that is not a valid int, such
            // as a value beyond the int range.
            int newOut = Integer.parseInt(newNumberOfOutlets);
            // The outlet count is sent only when it differs from the value read in buildLayout.
            if (newOut != existingNumOutlets) {
                MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                zoneSettingsUtils.setZoneNumOutlets(newOut,zoneNumber);
            }
        }
        dismiss();
    }

    /**
     * Called by newInstance; a later call has no effect on the ZoneSettingsUtils already built in
     * onCreate.
     */
    public void setCallback(ZoneSettingsUtils.ZoneSettingsListener callback) {
        this.callback = callback;
    }
}
