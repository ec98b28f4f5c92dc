/*
 * Shows the minimum-heat, powerful and economy toggles for one air conditioner inside a host
 * OpStatusDialogFragment. On each resume, buildLayout hides the rows whose capability bit is
 * absent and sets each icon's opacity from the device flags, at full opacity when on and at
 * ALPHA_SETTING when off or blocked by min heat. A tap first checks reachability, snapshots the
 * three flags, then toggles one property through FeatureFunctionUtils. That helper reports back in
 * onModeChanged, which closes the wait dialog and the host dialog. Min heat excludes the other
 * two: with min heat on they only show a locked alert, and toggling min heat first switches off
 * whichever of them is on.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.FeatureFunctionUtils;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.RulesEngine;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.Locale;

/**
 * This class shows the min heat, powerful and economy options.
 */
public class PowerfulFragment extends Fragment implements View.OnClickListener,
        FeatureFunctionUtils.FeatureFunctionsListener {

    View rootView;
    private final static String LOG_TAG = "Powerful Fragment";
    public static String DEVICE_DSN_KEY = "device_dsn";
    /**
     * Opacity for an icon whose feature is off or blocked by min heat; an icon at 1.0 means the
     * feature is on.
     */
    public static float ALPHA_SETTING = 0.50f;

    /**
     * Set through newInstance or the setter, or in onCreate to the current AC when the system
     * rebuilt the fragment. onCreate builds FeatureFunctionUtils from it.
     */
    FujitsuDevice fujitsuDevice;
    FujitsuDataModel dataModel;
    /**
     * Built in onCreate around the device with this fragment as listener; toggleMode results come
     * back through onModeChanged.
     */
    FeatureFunctionUtils featureFunctionUtils;

    View minimumHeat;
    View powerfulMode;
    View economyMode;

    ImageButton minimumHeatBtn;
    ImageButton powerfulModeBtn;
    ImageButton economyModeBtn;

    /**
     * Snapshot of the device flags taken in onClick before dispatch, so the update methods decide
     * from the state at tap time rather than rereading the device.
     */
    boolean minHeat;
    boolean powerful;
    boolean economy;

    /**
     * Host dialog closed in onModeChanged once a toggle finishes; newInstance supplies it, or
     * onCreate takes the parent fragment after a system rebuild.
     */
    OpStatusDialogFragment dialogFragment;
    public void setFujitsuDevice(FujitsuDevice fujitsuDevice) {
        this.fujitsuDevice = fujitsuDevice;
    }

    public void setDialogFragment(OpStatusDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    /**
     * Device and dialog live only in fields, not in an arguments bundle, so a rebuilt instance
     * falls into the null branch of onCreate.
     */
    public static PowerfulFragment newInstance(FujitsuDevice fujitsuDevice, OpStatusDialogFragment dialogFragment) {
        PowerfulFragment frag;
        frag = new PowerfulFragment();
        frag.setDialogFragment(dialogFragment);
        frag.setFujitsuDevice(fujitsuDevice);
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so visibility and opacity follow the device's current flags after
        // any change made elsewhere.
        buildLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataModel = FujitsuDataModel.getInstance();
        if (fujitsuDevice == null) {
            // rebuilt by the system: it sits in the dialog opened from the current AC's dashboard
            fujitsuDevice = dataModel.getCurrentDevice();
            dialogFragment = (OpStatusDialogFragment) getParentFragment();
        }
        // Created after the null check so that in the rebuild case it wraps the restored device
        // rather than null.
        featureFunctionUtils = new FeatureFunctionUtils(fujitsuDevice, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_powerful, container, false);

        initializeViews();

        return rootView;
    }

    private void initializeViews() {
        powerfulMode = rootView.findViewById(R.id.powerful_container);
        powerfulModeBtn = (ImageButton) rootView.findViewById(R.id.powerful_icon);

        economyMode = rootView.findViewById(R.id.economy_container);
        economyModeBtn = (ImageButton) rootView.findViewById(R.id.economy_icon);

        minimumHeat = rootView.findViewById(R.id.minimumHeat_container);
        minimumHeatBtn = (ImageButton) rootView.findViewById(R.id.minHeat_icon);
    }

    public void buildLayout(){
        // One capability bitmask drives all three rows; a row hidden with GONE stays hidden for
        // this view's life because nothing sets it visible again.
        int deviceDevCaps = fujitsuDevice.getDeviceCapabilities();
        powerfulMode.setOnClickListener(this);
        powerfulModeBtn.setOnClickListener(this);

        minimumHeat.setOnClickListener(this);
        minimumHeatBtn.setOnClickListener(this);

        economyMode.setOnClickListener(this);
        economyModeBtn.setOnClickListener(this);

        // Min heat on dims economy whatever its own flag says; otherwise the icon shows the
        // economy flag. Example: min heat true and economy true gives 0.5; min heat false and
        // economy true gives 1.0.
        if(DeviceCapabilitiesUtils.isEconomyModeSupported(deviceDevCaps)){
            if(fujitsuDevice.getMinHeat()) {
                economyModeBtn.setAlpha(ALPHA_SETTING);
            }else {
                if (fujitsuDevice.getEconomyMode()) {
                    economyModeBtn.setAlpha(1.0f);
                } else {
                    economyModeBtn.setAlpha(ALPHA_SETTING);
                }
            }
        }else {
            economyMode.setVisibility(View.GONE);
        }

        if(DeviceCapabilitiesUtils.isMinHeatSupported(deviceDevCaps)){
            if(fujitsuDevice.getMinHeat()){
                minimumHeatBtn.setAlpha(1.0f);
            }else {
                minimumHeatBtn.setAlpha(ALPHA_SETTING);
            }
        }else{
            minimumHeat.setVisibility(View.GONE);
        }

        // Same rule as economy: min heat on dims powerful, otherwise opacity follows the powerful
        // flag.
        if(DeviceCapabilitiesUtils.isPowerfulSupported(deviceDevCaps)){
            if(fujitsuDevice.getMinHeat()) {
                powerfulModeBtn.setAlpha(ALPHA_SETTING);
            }else {
                if (fujitsuDevice.getPowerfulMode()) {
                    powerfulModeBtn.setAlpha(1.0f);
                } else {
                    powerfulModeBtn.setAlpha(ALPHA_SETTING);
                }
            }
        }else{
            powerfulMode.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // A tap is refused only when the device is offline and LAN mode is also inactive; either
        // path being available lets it through.
        if (!fujitsuDevice.isOnline() && !fujitsuDevice.getDevice().isLanModeActive()){
            MakeToast.makeToastString(fujitsuDevice.getDeviceName() + " " + MainActivity.getInstance().getString(R.string.is_offline));
        }else {
            minHeat = fujitsuDevice.getMinHeat();
            economy = fujitsuDevice.getEconomyMode();
            powerful = fujitsuDevice.getPowerfulMode();

            // Each icon and its container share one action, so the whole row responds to a tap.
            switch (v.getId()) {
                case R.id.minHeat_icon:
                case R.id.minimumHeat_container:
                    updateMinHeat();
                    break;
                case R.id.powerful_icon:
                case R.id.powerful_container:
                    updatePowerfulMode();
                    break;
                case R.id.economy_icon:
                case R.id.economy_container:
                    updateEconomyMode();
                    break;
                default:
                    break;
            }
        }
    }

    private void updateEconomyMode() {
        // While min heat is on, economy cannot change: a locked alert with the property label and
        // reason is shown and nothing is sent. Otherwise economy is set to the opposite of the
        // snapshot, with no wait dialog shown first.
        if(minHeat){
            String title = getString(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    RulesEngine.getInstance().getPropertyNameLabel("economy_mode"),
                    getString(R.string.economy_mode_invalid_min_heat));
            MainActivity.getInstance().showAlertDialog(title, message, true);
        }else {
            featureFunctionUtils.toggleMode("economy_mode", !economy, this);
        }
    }

    private void updateMinHeat(){
        /**
         * If user want to set MIN_HEAT mode ON and powerful or economy mode is already ON,
         * then turn them off first.Powerful and economy cannot be ON if MIN_HEAT mode is ON.
         */
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        // The off-updates are sent without waiting for their results; their callbacks only log, so
        // the min_heat toggle below is sent before either is confirmed.
        if(powerful){
            setPowerfulModeOff();
        }
        if(economy){
            setEconomyModeOff();
        }

        // Runs in both directions, so the off-updates above also happen when min heat is being
        // switched off.
        featureFunctionUtils.toggleMode("min_heat", !minHeat, this);
    }

    private void updatePowerfulMode() {
        // Same lock as economy; only when min heat is off is the wait dialog shown and powerful
        // toggled against its snapshot.
        if(minHeat){
            String title = getString(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    RulesEngine.getInstance().getPropertyNameLabel("powerful_mode"),
                    getString(R.string.powerful_mode_invalid_min_heat));
            MainActivity.getInstance().showAlertDialog(title, message, true);
        }else {
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            featureFunctionUtils.toggleMode("powerful_mode", !powerful, this);
        }
    }

    public void setPowerfulModeOff(){
        // The icon is dimmed at once, before the device answers; the callback logs the same
        // message whatever success reports.
        powerfulModeBtn.setAlpha(ALPHA_SETTING);
        fujitsuDevice.updateProperty("powerful_mode", false, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyKey, boolean success) {
                Log.d(LOG_TAG, "Powerful mode turned off");
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    public void setEconomyModeOff(){
        economyModeBtn.setAlpha(ALPHA_SETTING);
        fujitsuDevice.updateProperty("economy_mode", false, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyKey, boolean success) {
                Log.d(LOG_TAG, "Economy mode turned off");
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private Resources getResource() {
        return AgileLinkApplication.getAppContext().getResources();
    }

    @Override
    public void featureProhibitionActive(String property) {

    }

    @Override
    public void onModeChanged(String propertyName, boolean success) {
        // The wait dialog and the host dialog close in both outcomes; dismissAllowingStateLoss
        // lets the host close even if the callback arrives after the activity saved its state. A
        // failure adds a not-responding dialog naming the device.
        MainActivity.getInstance().dismissWaitDialog();
        if(success){
            dialogFragment.dismissAllowingStateLoss();
        }else {
            Log.e(LOG_TAG, "failed to update property, showing dialog " + propertyName);
            dialogFragment.dismissAllowingStateLoss();
            MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
        }
    }

    @Override
    public void onFeatureFunctionUpdated(String propertyName) {

    }
}
