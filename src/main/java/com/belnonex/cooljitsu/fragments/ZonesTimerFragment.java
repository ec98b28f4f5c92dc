/*
 * Lets the user tick the zones and choose the temperature sensor for a schedule, and hands both
 * back when the view is destroyed. onCreate loads the starting values from the arguments into
 * working fields. onCreateView builds one check box per configured zone and a spinner whose rows
 * match sensorSettings by index. The change callbacks then update zonesActive and
 * roomTempSensorSetting in place. Because the result is reported from onDestroyView, every way of
 * leaving the screen reports it; there is no cancel.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.ArrayList;

/**
 * Picks the zones a schedule opens and the sensor that measures the room temperature, for the
 * current device. Only the configured zones are offered; without a common zone the last open zone
 * cannot be closed. The pick goes to the listener when the screen closes (OK, back or up).
 */
public class ZonesTimerFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * zones is the schedule's zone bit field (zone n is bit n - 1); roomTempSetting is 0 for the
     * indoor unit, 3 for optional sensor 1 and 4 for optional sensor 2.
     */
    public interface ZonePickerListener {
        void onZonesPicked(int zones, int roomTempSetting);
    }

    /**
     * Argument keys for the starting zone bit field and sensor setting.
     */
    private static final String ZONES_ACTIVE = "zones_active";
    private static final String ROOM_TEMP_SENSOR_SETTING = "room_temp_sensor_setting";

    /**
     * Kept only as a field, so a fragment the system rebuilds reports to nobody; onDestroyView
     * checks for null.
     */
    private ZonePickerListener listener;
    private FujitsuDevice fujitsuDevice;
    /**
     * Working copy of the zone bit field, changed in place and reported as it stands. Bits of
     * zones that are not configured are kept, because no check box touches them.
     */
    private int zonesActive;
    private int roomTempSensorSetting;
    /**
     * Cleared and refilled in onCreateView, so a rebuilt view does not keep the boxes of the old
     * one.
     */
    private final ArrayList<CheckBox> zoneCheckBoxes = new ArrayList<>();
    /**
     * Parallel to the spinner rows: entry i is the setting for row i.
     */
    private final ArrayList<Integer> sensorSettings = new ArrayList<>();

    public static ZonesTimerFragment newInstance(int zonesActive, int roomTempSensorSetting, ZonePickerListener listener) {
        ZonesTimerFragment fragment = new ZonesTimerFragment();
        Bundle args = new Bundle();
        args.putInt(ZONES_ACTIVE, zonesActive);
        args.putInt(ROOM_TEMP_SENSOR_SETTING, roomTempSensorSetting);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once, so the screen keeps working on this device even if the current device changes
        // later.
        fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
        zonesActive = getArguments().getInt(ZONES_ACTIVE);
        roomTempSensorSetting = getArguments().getInt(ROOM_TEMP_SENSOR_SETTING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zones_timer, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.zones_title));

        // Boxes are built from zonesActive, not from the arguments, so picks made before the view
        // was rebuilt are kept.
        zoneCheckBoxes.clear();
        LinearLayout zonesLayout = (LinearLayout) rootView.findViewById(R.id.zones_timer_zones);
        for (int zone : fujitsuDevice.getAllConfiguredZones()) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(fujitsuDevice.getZoneName(zone));
            checkBox.setTag(zone);
            checkBox.setChecked(fujitsuDevice.isZoneActive(zone, zonesActive));
            // The listener is attached after setChecked, so filling in the starting state does not
            // run onCheckedChanged or its last-zone check.
            checkBox.setOnCheckedChangeListener(this);
            zonesLayout.addView(checkBox);
            zoneCheckBoxes.add(checkBox);
        }

        // Indoor unit first, then each optional sensor that is present and connected.
        ArrayList<String> sensorNames = new ArrayList<>();
        sensorSettings.clear();
        sensorNames.add(getString(R.string.indoor_unit_sensor));
        sensorSettings.add(0);
        // Both the capability bit and the live connection status must hold; a sensor that is
        // fitted but not connected is not offered.
        if (DeviceCapabilitiesUtils.isOptionalZone1Connected(fujitsuDevice.getZoneDevCaps()) &&
                fujitsuDevice.getOptionalSensorConnStatus(1)) {
            sensorNames.add(fujitsuDevice.getOptionalSensorName(1));
            sensorSettings.add(3);
        }
        if (DeviceCapabilitiesUtils.isOptionalZone2Connected(fujitsuDevice.getZoneDevCaps()) &&
                fujitsuDevice.getOptionalSensorConnStatus(2)) {
            sensorNames.add(fujitsuDevice.getOptionalSensorName(2));
            sensorSettings.add(4);
        }
        ArrayAdapter<String> sensorAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.damper_spinner_simple_list_item, sensorNames);
        sensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sensorSpinner = (Spinner) rootView.findViewById(R.id.zones_timer_sensor_spinner);
        sensorSpinner.setAdapter(sensorAdapter);
        // A saved setting that is not in the list, e.g. 3 when sensor 1 is absent, gives indexOf
        // -1, so row 0 (the indoor unit) is shown instead.
        sensorSpinner.setSelection(Math.max(0, sensorSettings.indexOf(roomTempSensorSetting)));
        sensorSpinner.setOnItemSelectedListener(this);

        rootView.findViewById(R.id.zones_timer_done).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause: up navigation is on while this screen is shown, and the drawer
        // comes back once the screen leaves.
        MainActivity.getInstance().enableHomeAsUp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
    }

    /**
     * OK and the up button leave the screen like back does; the pick is reported as it closes.
     */
    @Override
    public void onClick(View v) {
        // No value is reported here; the result goes out from onDestroyView as the screen is
        // popped.
        MainActivity.getInstance().onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every exit with whatever the boxes and spinner left, so leaving by back also
        // keeps the changes.
        if (listener != null) {
            listener.onZonesPicked(zonesActive, roomTempSensorSetting);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the zone number; zone 3 gives 1 << 2 = 4.
        int zoneBit = 1 << ((Integer) buttonView.getTag() - 1);
        // The box is already unchecked when this runs, so isAnyZoneChecked is false only when this
        // was the last checked box.
        if (isChecked) {
            zonesActive |= zoneBit;
        } else if (!fujitsuDevice.isCommonZonePresent() && !isAnyZoneChecked()) {
            // Same rule as saving a schedule: without a common zone one zone must stay open.
            MainActivity.getInstance().showAlertDialog(getString(R.string.zone_timer_error), null, true);
            // Re-checking the box calls this method again with isChecked true, which sets a bit
            // that is still set, so zonesActive stays unchanged.
            buttonView.setChecked(true);
        } else {
            // Clearing zone 3 from 0b0101 removes bit 0b0100 and leaves 0b0001.
            zonesActive &= ~zoneBit;
        }
    }

    /**
     * Checks the boxes rather than zonesActive, so bits of zones that are not shown do not count
     * as open.
     */
    private boolean isAnyZoneChecked() {
        for (CheckBox checkBox : zoneCheckBoxes) {
            if (checkBox.isChecked()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes sensorSettings, which holds the settings in the same order as the
        // adapter rows.
        roomTempSensorSetting = sensorSettings.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
