/*
 * A dialog that shows one of three pick lists for a Fujitsu device: fan speed, vertical airflow or
 * horizontal airflow, chosen by a tag string. It is built through newInstance, which sets the
 * device, the FanSettingUtils, the tag and the swing map directly and also saves the DSN, tag and
 * map in the arguments. onCreate restores those fields when no device was set, and onCreateView
 * then builds the list for the tag. A tap on a row sends the choice through
 * FanSettingUtils.toggleFanMode, usually shows the main activity's wait dialog, and closes this
 * dialog.
 */
package com.belnonex.cooljitsu.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.FanSettingUtils;
import com.belnonex.cooljitsu.adapters.FanSpeedAdapter;
import com.belnonex.cooljitsu.adapters.HorizontalSwingAdapter;
import com.belnonex.cooljitsu.adapters.VerticalSwingAdapter;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * this fragment handles fan settings
 */
public class FanSettingsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Argument key for the device serial; onCreate uses it to look the device up in
     * FujitsuDataModel when the fragment arrives without a device.
     */
    public static String DEVICE_DSN_KEY = "device_dsn";
    private static String LOG_TAG = "FanSpeedDialog";
    /**
     * These three values are the only tags onCreateView turns into a list, so callers of
     * newInstance must pass one of them exactly.
     */
    private static final String FAN_SPEED_TAG = "fanSpeedTag";
    private static final String VERTICAL_AIRFLOW_TAG = "verticalAirflowTag";
    private static final String HORIZONTAL_AIRFLOW_TAG = "horizontalAirflowTag";
    private static final String TAG_KEY = "tag";
    private static final String SWING_POSITIONS_KEY = "swing_positions";
    /**
     * Labels for the supported speeds, appended by checkAvailableFanSpeeds and never cleared, so
     * each call adds the labels again.
     */
    ArrayList<String> fanSpinnerArray = new ArrayList<>();

    FujitsuDataModel dataModel;
    String deviceKey;
    TextView titleTextView;
    private String mTag;
    FanSettingUtils fanSettingUtils;
    /**
     * Speed values read from the device capabilities; initFanSpeedLayout sorts this list in place,
     * and the row positions index it directly.
     */
    List<Integer> mAllFanSpeedsAvailable;
    FujitsuDevice fujitsuDevice;
    /**
     * Keyed by airflow position numbers that start at 1, because the click handlers look up
     * position + 1 for list row position.
     */
    HashMap<Integer, Float> swingPositions;


    public HashMap<Integer, Float> getSwingPositions() {
        return swingPositions;
    }

    public void setSwingPositions(HashMap<Integer, Float> horizontalSwingPositions) {
        this.swingPositions = horizontalSwingPositions;
    }

    public void setFujitsuDevice(FujitsuDevice fujitsuDevice) {
        this.fujitsuDevice = fujitsuDevice;
    }

    public void setFanSettingUtils(FanSettingUtils fanSettingUtils) {
        this.fanSettingUtils = fanSettingUtils;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    /**
     * The DSN, tag and swing map go into the arguments bundle as well, so that a dialog the system
     * rebuilds gets them back; the utils are then those of the fan settings screen under it.
     */
    public static FanSettingsDialogFragment newInstance(String dsn, FanSettingUtils fanSettingUtils,
                                                        String tag,
                                                        FujitsuDevice fujitsuDevice,
                                                        HashMap <Integer,Float> swingPositions) {
        FanSettingsDialogFragment frag = new FanSettingsDialogFragment();
        frag.setTag(tag);
        // A null map leaves the field null, and both airflow layouts call size() on it, so those
        // tags need a non-null map.
        if(swingPositions!=null){
            frag.setSwingPositions(swingPositions);
        }
        frag.setFanSettingUtils(fanSettingUtils);
        frag.setFujitsuDevice(fujitsuDevice);

        Bundle args = new Bundle();
        args.putString(DEVICE_DSN_KEY, dsn);
        args.putString(TAG_KEY, tag);
        args.putSerializable(SWING_POSITIONS_KEY, swingPositions);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataModel = FujitsuDataModel.getInstance();
        deviceKey = getArguments().getString(DEVICE_DSN_KEY);
        // A null device means the fields set by newInstance are gone, as when the system rebuilt
        // the fragment, so they are all read back from the arguments.
        if (fujitsuDevice == null) {
            fujitsuDevice = dataModel.getDevice(deviceKey);
            mTag = getArguments().getString(TAG_KEY);
            swingPositions = (HashMap<Integer, Float>) getArguments().getSerializable(SWING_POSITIONS_KEY);
            // This cast needs the fragment in shell_content to be a FanSettingFragment; anything
            // else there throws ClassCastException, and an empty container gives a null pointer.
            fanSettingUtils = ((FanSettingFragment) getFragmentManager().findFragmentById(R.id.shell_content)).fanSettingUtils;
        }
        // The speed list is built from the device given before the fragment was shown, or the
        // DSN's when the system rebuilt it.
        mAllFanSpeedsAvailable = DeviceCapabilitiesUtils.getFanSpeeds(fujitsuDevice
                .getDeviceCapabilities());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialogfragment_fanspeed, container, false);

        int tag;

        // Maps the tag to a case number; an unknown tag gives -1, and the inflated list is then
        // left without an adapter.
        switch(mTag) {
            case FAN_SPEED_TAG:
                tag = 0;
                break;
            case VERTICAL_AIRFLOW_TAG:
                tag = 1;
                break;
            case HORIZONTAL_AIRFLOW_TAG:
                tag = 2;
                break;
            default:
                tag = -1;
                break;
        }

        switch(tag){
            case 0:
                initFanSpeedLayout(rootView);
                break;
            case 1:
                initVerticalAirflowLayout(rootView);
                break;
            case 2:
                initHorizontalAirflowLayout(rootView);
                break;
            default:
                break;
        }
        initControls(rootView);
        return rootView;
    }

    @Override
    public void onClick(View v) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window's own title bar is removed because each layout sets the title in
        // titleTextView instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void initControls(View rootView) {
    }

    private void initHorizontalAirflowLayout(View rootView) {
        titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.horizontal_airflow_title);
        ListView fanSpeedListView = (ListView) rootView.findViewById(R.id.listView);
        List<HashMap<Integer, Float>> horizontalPositions;
        // Row count is one per map entry, plus the swing row when supported. For example, a map
        // with keys 1 to 4 and swing support gives five rows.
        horizontalPositions = new ArrayList<>(swingPositions.size());
        int horizontalPositionsSize = swingPositions.size();
        // one extra row for the swing option
        if (DeviceCapabilitiesUtils.isHorizontalAirflowSwingSupported(fujitsuDevice
                .getDeviceCapabilities())) {
            horizontalPositionsSize ++;
        }
        for (int i = 0; i < horizontalPositionsSize; i++) {
            // Every row holds the same map, so the adapter receives the whole position map for
            // each row it draws.
            horizontalPositions.add(swingPositions);
        }
        HorizontalSwingAdapter adapter = new HorizontalSwingAdapter(getActivity(), R.layout
                .list_item_horizontal_airflow, horizontalPositions);
        fanSpeedListView.setAdapter(adapter);
        fanSpeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the swing row has no map entry. With keys 1 to 4, a tap on row 4 looks up
                // key 5, finds null and flips swing to the opposite of its current state.
                if(swingPositions.get(position+1) == null){
                    MainActivity.getInstance().showWaitDialog(R.string.working_title, R
                            .string.please_wait);
                    fanSettingUtils.toggleFanMode("af_horizontal_swing",!fujitsuDevice.getHorizontalSwingEnabled());
                }else{
                    // Swing is switched off before a fixed direction is sent. This swing-off
                    // command is sent without the wait dialog.
                    if(fujitsuDevice.getHorizontalSwingEnabled()){
                        fanSettingUtils.toggleFanMode("af_horizontal_swing",false);
                    }
                    // A tap on row 2 sends direction 3 only if the device is not already at 3;
                    // otherwise no direction command is sent.
                    if(position+1!=fujitsuDevice.getCurrentHorizontalAirflowPosition()){
                        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                        fanSettingUtils.toggleFanMode("af_horizontal_direction",position+1);
                    }
                }
                // The dialog closes on every tap, whichever branch ran.
                dismissDialog();
            }
        });
    }

    private void dismissDialog() {
        // getDialog can be null when the fragment has no dialog, so dismiss is only called on one
        // that exists.
        if(getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void initVerticalAirflowLayout(View rootView) {
        titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.vertical_airflow_title);
        ListView fanSpeedListView = (ListView) rootView.findViewById(R.id.listView);
        List<HashMap<Integer, Float>> verticalPositions;
        verticalPositions = new ArrayList<>(swingPositions.size());
        int verticalPositionsSize = swingPositions.size();
        // one extra row for the swing option
        if (DeviceCapabilitiesUtils.isVerticalAirflowSwingSupported(fujitsuDevice
                .getDeviceCapabilities())) {
            verticalPositionsSize ++;
        }
        for (int i = 0; i < verticalPositionsSize; i++) {
            verticalPositions.add(swingPositions);
        }
        VerticalSwingAdapter adapter = new VerticalSwingAdapter(getActivity(), R.layout
                .list_item_vertical_airflow, verticalPositions);
        fanSpeedListView.setAdapter(adapter);
        fanSpeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same row-to-key rule as the horizontal list: row position p means key p + 1, and
                // a missing key is the swing row.
                if(swingPositions.get(position+1) == null){
                    MainActivity.getInstance().showWaitDialog(R.string.working_title, R
                            .string.please_wait);
                    fanSettingUtils.toggleFanMode("af_vertical_swing",!fujitsuDevice.getVerticalSwingEnabled());
                }else{
                    if(fujitsuDevice.getVerticalSwingEnabled()){
                        fanSettingUtils.toggleFanMode("af_vertical_swing",false);
                    }
                    // Row 0 sends direction 1 only when the device reports a different vertical
                    // position.
                    if(position+1!=fujitsuDevice.getCurrentVerticalAirflowPosition()){
                        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                        fanSettingUtils.toggleFanMode("af_vertical_direction",position+1);
                    }
                }
                dismissDialog();
            }
        });
    }


    private void initFanSpeedLayout(View rootView) {
        titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        titleTextView.setText(MainActivity.getInstance().getString(R.string.fan_speed));
        ListView fanSpeedListView = (ListView) rootView.findViewById(R.id.listView);
        // Sorting before building the adapter keeps rows in ascending speed order and lets a
        // tapped position index the same value in the click handler.
        Collections.sort(mAllFanSpeedsAvailable);
        checkAvailableFanSpeeds();

        FanSpeedAdapter adapter = new FanSpeedAdapter(getActivity(),R.layout.list_item_fanspeed,mAllFanSpeedsAvailable);
        fanSpeedListView.setAdapter(adapter);
        fanSpeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int currentFanSpeed = fujitsuDevice.getFanSpeed();
                // Picking the speed the device already has does nothing, and the dialog stays
                // open.
                if (currentFanSpeed == mAllFanSpeedsAvailable.get(position)) {
                } else {
                    Log.e(LOG_TAG, "fan speed selected " + String.valueOf(mAllFanSpeedsAvailable.get(position)));
                    fanSettingUtils.toggleFanMode("fan_speed",mAllFanSpeedsAvailable.get(position));
                    // The dialog is dismissed before the wait dialog is shown, so only the wait
                    // dialog stays on screen.
                    dismissDialog();
                    MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                }
            }
        });

    }

    private void checkAvailableFanSpeeds() {
        // Labels are added in the fixed order 0 to 4, whatever order the capabilities list has.
        // For example, speeds {3, 1, 4} give low, high, auto.
        if(mAllFanSpeedsAvailable.contains(0)){
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_quiet));
        }
        if(mAllFanSpeedsAvailable.contains(1)){
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_low));
        }
        if(mAllFanSpeedsAvailable.contains(2)){
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_medium));
        }
        if(mAllFanSpeedsAvailable.contains(3)){
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_high));
        }
        if(mAllFanSpeedsAvailable.contains(4)){
            fanSpinnerArray.add(getResources().getString(R.string.fan_speed_auto));
        }
    }
}
