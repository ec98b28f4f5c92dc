/*
 * Shows and edits one device's zone sensor settings: the names and connection status of two
 * optional sensors, and the damper type (spring or actuator). newInstance puts a device key and an
 * installer flag into the arguments. onCreate uses the key to look up the device and builds a
 * ZoneSettingsUtils helper around it. Spinner picks, sensor dialogs and the done button send
 * requests through that helper. The ZoneSettingsListener callbacks then dismiss the wait dialog
 * and either rebuild the layout or navigate away. The installer flag decides whether leaving the
 * screen first exits zone service mode.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.Utils.CustomBackPressed;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.Utils.ZoneSettingsUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Locale;

public class ZoneSettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, AylaDevice.DeviceChangeListener, ZoneSettingsUtils.ZoneSettingsListener, CustomBackPressed {
    private static final String LOG_TAG = "zoneSettingsFragment";
    private static final String DEVICE_KEY = "device_key";
    private static final String INSTALLER_SCREEN = "from_installer";
    private static final String EDIT_OUTLETS_DIALOG = "outletsDialog";

    private ZoneSettingsUtils zoneSettingsUtils;
    private ZoneDialogHelperFragment zoneDialogHelperFragment;

    private FujitsuDevice fujitsuDevice;
    FujitsuDataModel dataModel;
    private boolean isFromInstaller = false;

    ArrayList<String> damperTypesArray = new ArrayList<String>();
    ArrayAdapter<String> damperArrayAdapter;
    Spinner damperTypeSpinner;
    View damperViewLayout;
    View editOptional1View;
    View editOptional2View;
    TextView optionalSensor1NameTV;
    TextView optionalSensor2NameTV;
    TextView optionalSensor1ConnStatus;
    TextView optionalSensor2ConnStatus;
    Button doneBtn;
    String deviceKey;
    /**
     * Set to true by the spinner's touch listener and cleared by buildLayout and onItemSelected,
     * so only a selection the user touched sends a damper write.
     */
    boolean isSpinnerClicked = false;

    /**
     * fromInstaller is a boxed Boolean, so passing null throws a NullPointerException when
     * putBoolean unboxes it.
     */
    public static ZoneSettingsFragment newInstance(String deviceKey,Boolean fromInstaller) {
        ZoneSettingsFragment fragment = new ZoneSettingsFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_KEY, deviceKey);
        args.putBoolean(INSTALLER_SCREEN,fromInstaller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, deviceKey stays null and isFromInstaller stays false.
        if (getArguments() != null) {
            deviceKey = getArguments().getString(DEVICE_KEY);
            isFromInstaller = getArguments().getBoolean(INSTALLER_SCREEN);
        }

        if(deviceKey!=null) {
            fujitsuDevice = new FujitsuDeviceUtils().getDevice(deviceKey);
        }

        // The helper is built even when no device was looked up; onResume later calls
        // startListening(this) on it.
        zoneSettingsUtils = new ZoneSettingsUtils(fujitsuDevice,ZoneSettingsFragment.this);
    }

    private void setZoneServiceMode() {
        // Sends the request only when the device is not already in zone service mode;
        // onZoneServiceModeUpdated dismisses the wait dialog.
        if(!fujitsuDevice.getZoneServiceMode()){
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            zoneSettingsUtils.setZoneServiceMode(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zone_settings, container, false);
        initViews(rootView);
        // The action bar title is the sensors string, read through getAllResources.
        MainActivity.getInstance().updateActionBar(getAllResources().getString(R.string.sensors));
        return rootView;
    }


    private void initViews(View rootView){
        optionalSensor1NameTV = (TextView) rootView.findViewById(R.id.optional_sensor_1_tv);
        optionalSensor2NameTV = (TextView) rootView.findViewById(R.id.optional_sensor_2_tv);
        editOptional1View = (View)rootView.findViewById(R.id.optional_sensor_1_layout);
        editOptional2View = (View)rootView.findViewById(R.id.optional_sensor_2_layout);
        optionalSensor1ConnStatus = (TextView)rootView.findViewById(R.id.optional_sensor_1_conn_status_tv);
        optionalSensor2ConnStatus = (TextView)rootView.findViewById(R.id.optional_sensor_2_conn_status_tv);
        doneBtn = (Button)rootView.findViewById(R.id.zone_done_btn);
        doneBtn.setOnClickListener(this);
        damperTypeSpinner=(Spinner)rootView.findViewById(R.id.damperType_spinner);
        damperViewLayout = (View)rootView.findViewById(R.id.damper_type_layout);
        // The adapter must exist before onResume runs buildLayout, which looks up spinner
        // positions in it.
        enableDamperSpinner(rootView);
    }

    private void enableDamperSpinner(View view){
        damperTypesArray=makeDamperArray();

        // The adapter shares damperTypesArray (spring at index 0, actuator at index 1), so
        // onItemSelected can map a position back to its label with damperTypesArray.get(position).
        damperArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.damper_spinner_simple_list_item, damperTypesArray);
        damperArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        damperTypeSpinner.setAdapter(damperArrayAdapter);
    }

    private ArrayList<String> makeDamperArray(){
        ArrayList<String>dampArray=new ArrayList<String>();

        dampArray.add(getAllResources().getString(R.string.damper_type_spring));
        dampArray.add(getAllResources().getString(R.string.damper_type_actuator));

        return dampArray;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout is rebuilt on every resume, so it always reflects the device's current sensor
        // and damper state.
        buildLayout();
        // In the installer flow, Up exits zone service mode, and onZoneServiceModeUpdated
        // navigates once the result arrives; otherwise it re-enables the drawer and goes back at
        // once.
        MainActivity.getInstance().enableHomeAsUp(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isFromInstaller){
                            exitZoneServiceModeInstaller();
                        }else{
                            MainActivity.getInstance().enableDrawer();
                            getActivity().onBackPressed();
                        }
                    }
                }
        );

        // These registrations pair with the removals in onPause, so helper and device callbacks
        // only reach a resumed fragment.
        zoneSettingsUtils.startListening(this);
        fujitsuDevice.getDevice().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
        zoneSettingsUtils.stopListening();
        fujitsuDevice.getDevice().removeListener(this);
    }

    private void buildLayout(){

        // Device capabilities decide whether the optional sensor rows are filled in and made
        // clickable, or hidden.
        if(DeviceCapabilitiesUtils.areOptionalSensorsAvailable(fujitsuDevice.getDeviceCapabilities())){
            optionalSensor1NameTV.setText(fujitsuDevice.getOptionalSensorName(1));
            optionalSensor2NameTV.setText(fujitsuDevice.getOptionalSensorName(2));
            if(fujitsuDevice.getOptionalSensorConnStatus(1) ){
                optionalSensor1ConnStatus.setText(getAllResources().getString(R.string.optional_sensor_connected));
            }else{
                optionalSensor1ConnStatus.setText(getAllResources().getString(R.string.optional_sensor_not_connected));
            }
            if(fujitsuDevice.getOptionalSensorConnStatus(2)){
                optionalSensor2ConnStatus.setText(getAllResources().getString(R.string.optional_sensor_connected));
            }else{
                optionalSensor2ConnStatus.setText(getAllResources().getString(R.string.optional_sensor_not_connected));
            }

            editOptional2View.setOnClickListener(this);
            editOptional1View.setOnClickListener(this);

        }else{
            // Hidden rows get no click listener, so the sensor cases in onClick cannot fire for
            // this device.
            editOptional1View.setVisibility(View.GONE);
            editOptional2View.setVisibility(View.GONE);
        }

        // The listener is removed, the spinner disabled and the flag cleared before the
        // programmatic setSelection, so restoring the stored damper type does not send it back to
        // the device as a new choice.
        damperTypeSpinner.setOnItemSelectedListener(null);
        damperTypeSpinner.setEnabled(false);
        isSpinnerClicked = false;

        // Example: with the spring damper enabled, getPosition finds the spring label at index 0
        // and the spinner shows it; otherwise it shows the actuator at index 1.
        if(fujitsuDevice.getSpringDamperEnabled()){
            damperTypeSpinner.setSelection(damperArrayAdapter.getPosition(getAllResources().getString(R.string.damper_type_spring)));
        }else{
            damperTypeSpinner.setSelection(damperArrayAdapter.getPosition(getString(R.string.damper_type_actuator)));
        }
        damperTypeSpinner.setOnItemSelectedListener(this);
        damperTypeSpinner.setEnabled(true);
        // Returning false lets the spinner still handle the touch and open its dropdown; the
        // listener only marks the next selection as made by the user.
        damperTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSpinnerClicked = true;
                return false;
            }
        });

        // Closes any wait dialog opened before this rebuild, such as the one shown for a damper
        // change.
        MainActivity.getInstance().dismissWaitDialog();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Selections the user did not touch are ignored. Example: the user touches the spinner and
        // picks index 1 (actuator), so setSpringDamper(false) is sent and a wait dialog stays up
        // until onZoneDamperUpdated.
        if(isSpinnerClicked) {
            if (damperTypesArray.get(position).equals(getAllResources().getString(R.string.damper_type_spring))) {
                MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                zoneSettingsUtils.setSpringDamper(true);
            } else {
                MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                zoneSettingsUtils.setSpringDamper(false);
            }
            // Clearing the flag limits each touch to a single damper request.
            isSpinnerClicked = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // The two sensor row ids open the sensor dialog for zone 1 or 2; the done button id
        // submits.
        switch(v.getId()){
            case R.id.optional_sensor_1_layout :
                makeOptionalSensorDialog(1);
                break;
            case R.id.optional_sensor_2_layout:
                makeOptionalSensorDialog(2);
                break;
            case R.id.zone_done_btn:
                submitData();
                break;
        }
    }

    private void submitData(){

        // In the installer flow, done means exiting zone service mode. Otherwise setup is finished
        // only when checkZoneOutlets returns true; when it returns false, nothing happens here.
        if(isFromInstaller){
            exitZoneServiceModeInstaller();
        }else if(fujitsuDevice.checkZoneOutlets()){
            MainActivity.getInstance().showWaitDialog(R.string.Finishing_Zone_Set_Up,R.string.please_wait);
            zoneSettingsUtils.finishZoneSetup();
        }
    }

    private void makeOptionalSensorDialog(int selectedZone) {
        // The branches differ only in the zone number, and any value other than 1 is treated as 2.
        // The dialog gets the optional_sensor mode and this fragment, and it is shown under the
        // EDIT_OUTLETS_DIALOG tag.
        if(selectedZone==1){
            zoneDialogHelperFragment = ZoneDialogHelperFragment.newInstance(deviceKey, 1,"optional_sensor",false,ZoneSettingsFragment.this);
        }else{
            zoneDialogHelperFragment = ZoneDialogHelperFragment.newInstance(deviceKey, 2,"optional_sensor",false,ZoneSettingsFragment.this);
        }
        zoneDialogHelperFragment.show(getFragmentManager(), EDIT_OUTLETS_DIALOG);
    }

    private Resources getAllResources() {
        // Resources come from the MainActivity singleton, not from this fragment's own context.
        return MainActivity.getInstance().getResources();
    }

    //ZoneSettingsListener callbacks:
    @Override
    public void onZoneServiceModeUpdated(boolean success, boolean queryingServer) {
        // The wait dialog is dismissed before either branch runs, whether the request succeeded or
        // failed.
        MainActivity.getInstance().dismissWaitDialog();

        // Installer flow: an alert shows the outcome with the device name, then the top back stack
        // entry is popped. Other flow: the back stack is cleared to the root, and only on success
        // is this device's dashboard pushed. On failure the error is only logged and the root
        // screen stays.
        if(isFromInstaller){
            if(!success){
                MainActivity.getInstance().showAlertDialog(getString(R.string.error), String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.placeHolder1_failed_to_set_Zone_Service_Mode, fujitsuDevice.getDeviceName()), getString(R.string.please_try_again)), true);
            }else {
                MainActivity.getInstance().showAlertDialog(getString(R.string.exited_zone_service_mode, fujitsuDevice.getDeviceName()), null, true);
            }
            popBackStack();
        }else{
            MainActivity.getInstance().popBackstackToRoot();
            if(success) {
                Fragment fragment = DeviceDashboardFragment.newInstance(deviceKey);
                MainActivity.getInstance().pushFragment(fragment);
            }else{
                Log.e(LOG_TAG,"failed to exit zone serviceMode");
            }
        }
    }

    @Override
    public void onZoneOutletUpdated(boolean success) {

    }

    @Override
    public void onZoneSensorUpdated(boolean success) {

        // On success, the rebuild shows the updated sensor names and connection status.
        if(success){
            MainActivity.getInstance().dismissWaitDialog();
            buildLayout();
        }else{
            Log.e(LOG_TAG,"Failed to update zone sensor");
        }
    }

    @Override
    public void onZoneDamperUpdated(boolean success) {

        // Both outcomes rebuild the layout, so after a failure the spinner returns to the damper
        // type the device still reports; the error alert names the device.
        if(success){
            MainActivity.getInstance().dismissWaitDialog();
            buildLayout();
        }else{
            Log.e(LOG_TAG, "Failed to update spring damper");
            MainActivity.getInstance().dismissWaitDialog();
            String title = getString(R.string.error);
            String message = String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.failed_to_update_zone_damper_type, fujitsuDevice.getDeviceName()), getString(R.string.please_try_again));
            MainActivity.getInstance().showAlertDialog(title, message, true);
            buildLayout();
        }
    }

    @Override
    public void onZoneOpenCloseSettingUpdated(boolean success) {

    }

    @Override
    public boolean onBackPressed() {
        // Returns true only in the installer flow, where the back press is used to exit zone
        // service mode; false leaves the press unhandled by this fragment.
        boolean ret = false;

        if(isFromInstaller){
            exitZoneServiceModeInstaller();
            ret =  true;
        }
        return ret;
    }

    private void exitZoneServiceModeInstaller(){
        MainActivity.getInstance().showWaitDialog(R.string.exiting_zone_service_mode, R.string.please_wait);
        zoneSettingsUtils.setZoneServiceMode(false);
    }

    private void popBackStack(){
        // Reads the entry at index count minus 1, so at least one back stack entry must exist. The
        // inclusive pop then removes that entry itself.
        FragmentManager.BackStackEntry backEntry =MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryAt(MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() - 1);
        MainActivity.getInstance().getSupportFragmentManager().popBackStackImmediate(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // Reacts only to property changes on a device whose name matches this one, ignoring case.
        // If the device reports that it is no longer in zone service mode, the user is alerted.
        if(device.getDeviceName().equalsIgnoreCase(fujitsuDevice.getDeviceName()) && change.getType().equals(Change.ChangeType.Property)){
            if(!fujitsuDevice.getZoneServiceMode()){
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
