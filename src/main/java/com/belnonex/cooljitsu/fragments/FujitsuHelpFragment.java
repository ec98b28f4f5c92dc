/*
 * Shows the help screen: a manual link, a terms-and-conditions dialog, and an expandable list of
 * devices grouped by building name. onCreateView wires the views, and onResume attaches this
 * fragment as listener to the Ayla device manager and to each device before rebuilding the list
 * from FujitsuDataModel; onPause detaches them. deviceChanged records each reporting DSN and
 * rebuilds the list once every known key has reported; after that, changes only redraw rows. While
 * the registration flag is set, a refresh handshake with the device named by
 * mStatusChangedDeviceKey runs, guarded by a one-minute timer.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.adapters.BuildingsListAdapter;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.registration.RefreshUtils;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Fragment displays the help links and the list of devices
 */

public class FujitsuHelpFragment extends Fragment implements View.OnClickListener, AylaDevice.DeviceChangeListener,
        AylaDeviceManager.DeviceManagerListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    private static final String TAG = FujitsuHelpFragment.class.getSimpleName();
    private String mManualUrl;
    protected ExpandableListView buildingsAndRoomsElv;
    protected TextView mManualLinkTv, mEmptyTv;
    private FujitsuDataModel mDataModel;
    private BuildingsListAdapter mBuildingsListAdapter;
    /**
     * DSNs of devices that have reported a change since initializeList last ran; its size is
     * compared with the data model's key count to trigger the first full rebuild.
     */
    private Set<String> mDeviceKeysAvailable;
    /**
     * When true, the next deviceListChanged outside a registration reloads devices from the data
     * model and then clears this flag.
     */
    private boolean mIsUnregistered = false;
    /**
     * Created in onCreateView, so the refresh logic in deviceChanged expects the view to have been
     * created first.
     */
    private SpinnerTimeout mSpinnerTimeout;
    /**
     * Set by a successful refresh callback; marks the second phase of the registration handshake.
     */
    private boolean mIsRefreshed = false;
    /**
     * DSN of the device whose refresh handshake is tracked; it is set to "" when the handshake
     * ends, so later changes no longer match.
     */
    private String mStatusChangedDeviceKey;
    private boolean mIsRegistered = false;
    /**
     * Keeps the "all devices reported" rebuild in deviceChanged to a single run.
     */
    private boolean mIsBuildingGroupsFetched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataModel = FujitsuDataModel.getInstance();
        if (AMAPCore.sharedInstance() != null) {
            mDataModel.getFujitsuDevices();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fujitsu_help, container, false);
        // 60000 ms total with 1000 ms ticks: onFinish fires after one minute unless cancelled, and
        // the ticks do nothing.
        mSpinnerTimeout = new SpinnerTimeout(60000L, 1000L);
        MainActivity.getInstance().updateActionBar(getString(R.string.action_help));
        initControls(rootView);
        return rootView;
    }

    /**
     * This method is to setup the listeners
     *
     * @param rootView - prepared view containing the compiled layout
     */
    private void initControls(View rootView) {
        rootView.findViewById(R.id.terms_and_conditions).setOnClickListener(this);
        rootView.findViewById(R.id.manual_textview).setOnClickListener(this);
        initializeList(rootView);
    }


    /**
     * This method is to initialize list view and it's listeners
     *
     * @param rootView - prepared view containing the compiled layout
     */
    private void initializeList(View rootView) {
        Resources res = MainActivity.getInstance().getResources();
        Log.d(TAG, "initializeList");
        buildingsAndRoomsElv = (ExpandableListView) rootView.findViewById(R.id.list_view);
        buildingsAndRoomsElv.setOnGroupClickListener(this);
        buildingsAndRoomsElv.setOnChildClickListener(this);
        mEmptyTv = (TextView) rootView.findViewById(R.id.empty);
        // The fetching text stays until createBuildingsListAdapter finds keys and hides it.
        mEmptyTv.setVisibility(View.VISIBLE);
        mEmptyTv.setText(R.string.fetching_devices);
        // Resetting the set here restarts the count toward the first full rebuild whenever this
        // method runs again, as it does on timeout.
        mDeviceKeysAvailable = new HashSet<String>();
        mManualLinkTv = (TextView) rootView.findViewById(R.id.manual_textview);
        // Build flavour check: the China flavour uses its own manual link
        if ("Cooljitsu".equals("FGLairChina")) {
            mManualUrl = res.getString(R.string.help_manual_link_china);
        } else {
            mManualUrl = res.getString(R.string.help_manual_link);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manual_textview:
                // Opens the URL chosen in initializeList in whichever app handles ACTION_VIEW.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mManualUrl));
                startActivity(myIntent);
                break;
            case R.id.terms_and_conditions:
                TermsAndConditionsDialog dialog = new TermsAndConditionsDialog(getActivity(), null, false);
                dialog.show();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only while the fragment is resumed and are removed in onPause, so
        // callbacks reach it only while it is visible.
        startListening();
        updateDeviceList();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    /**
     * This method is to add back the listeners
     */
    protected void startListening() {
        // Without a shared core instance, no listeners are added.
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance() == null ? null : AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.i(TAG, "startListening: add device manager listener");
            deviceManager.addListener(this);
            // The manager listener reports list changes only; property changes need a listener on
            // each device.
            for (AylaDevice device : deviceManager.getDevices()) {
                device.addListener(this);
            }
        }
    }

    /**
     * This method is to remove the listeners
     */
    protected void stopListening() {
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance() == null ? null : AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.i(TAG, "stopListening: remove device manager listener");
            deviceManager.removeListener(this);
            for (AylaDevice device : deviceManager.getDevices()) {
                device.removeListener(this);
            }
        }
    }

    /**
     * This method is to update Device List
     */
    public void updateDeviceList() {
        // Reloads the model before reading keys; the adapter is rebuilt from scratch each time.
        mDataModel.getFujitsuDevices();
        Set<String> deviceKeys = mDataModel.getDeviceKeys();
        mBuildingsListAdapter = createBuildingsListAdapter(deviceKeys);
        if (mBuildingsListAdapter != null) {
            buildingsAndRoomsElv.setVisibility(View.VISIBLE);
            buildingsAndRoomsElv.setAdapter(mBuildingsListAdapter);
            // Every group is expanded here because onGroupClick consumes clicks, so the user
            // cannot expand groups.
            for (int i = 0; i < mBuildingsListAdapter.getGroupCount(); i++) {
                buildingsAndRoomsElv.expandGroup(i);
            }
        } else {
            buildingsAndRoomsElv.setVisibility(View.GONE);
        }
    }

    /**
     * This method is to create BuildingsListAdapter
     *
     * @param deviceKeys - keys of the devices to group by building
     * @return Buildings List Adapter
     */
    protected BuildingsListAdapter createBuildingsListAdapter(Set<String> deviceKeys) {
        // A null or empty key set returns no adapter and leaves the empty text as it is.
        if (deviceKeys != null && !deviceKeys.isEmpty()) {
            MainActivity.getInstance().setNoDevicesMode(false);
            if (mEmptyTv != null) {
                mEmptyTv.setVisibility(View.GONE);
            }
            List<String> buildings = createParentArray(deviceKeys);
            HashMap<String, List<String>> devices = new HashMap<String, List<String>>();
            String buildingName;
            // Each building scans every key, and devices with a null or empty building name count
            // as "Home Group". For example, A (Office), B (""), C (Office) give Home Group→[B] and
            // Office→[A, C]; child order follows the set's iteration order.
            for (String building : buildings) {
                List<String> child = new ArrayList<String>();
                for (String deviceKey : deviceKeys) {
                    // Every key is expected to map to a device; a null result would throw on the
                    // next line.
                    FujitsuDevice fujitsuDevice = mDataModel.getDevice(deviceKey);
                    buildingName = fujitsuDevice.getFujitsuBuildingName();
                    if (buildingName == null || buildingName.isEmpty()) {
                        buildingName = "Home Group";
                    }
                    if (buildingName.equals(building)) {
                        child.add(deviceKey);
                    }
                }
                devices.put(building, child);
            }
            mBuildingsListAdapter = new BuildingsListAdapter(MainActivity.getInstance(), buildings, devices);
        } else {
            mBuildingsListAdapter = null;
        }
        // When there are no keys, this returns null. In that case updateDeviceList hides the list.
        return mBuildingsListAdapter;
    }

    /**
     * This method is to create the sorted list of building names, with the home group first
     *
     * @param deviceKeys - keys of the devices to collect building names from
     * @return list of building names
     */
    private List<String> createParentArray(Set<String> deviceKeys) {
        List<String> buildings = new ArrayList<String>();
        // Both an explicit "Home Group" name and an empty name mark the home group, which is kept
        // out of the sort and added at the front afterwards.
        boolean isHomeGroupPresent = false;
        for (String deviceKey : deviceKeys) {
            FujitsuDevice fujitsuDevice = mDataModel.getDevice(deviceKey);
            String buildingName = fujitsuDevice.getFujitsuBuildingName();
            if (!TextUtils.isEmpty(buildingName)) {
                if (buildingName.equals("Home Group")) {
                    isHomeGroupPresent = true;
                } else {
                    // The contains check drops duplicate names, so each building appears once; the
                    // match is case-sensitive.
                    if (!buildings.contains(buildingName)) {
                        buildings.add(buildingName);
                    }
                }
            } else {
                isHomeGroupPresent = true;
            }
        }
        // Sorting ignores case: ["beta","Alpha","Gamma"] becomes ["Alpha","beta","Gamma"].
        Collections.sort(buildings, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        // Reversing, appending and reversing again puts Home Group first and keeps the rest
        // ascending: [Alpha, beta] → [beta, Alpha] → [beta, Alpha, Home Group] → [Home Group,
        // Alpha, beta].
        if (isHomeGroupPresent) {
            Collections.reverse(buildings);
            buildings.add("Home Group");
            Collections.reverse(buildings);
        }
        return buildings;
    }


    public void setIsUnregister(boolean isUnregistered) {
        mIsUnregistered = isUnregistered;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        Log.d(TAG, "onGroupClick");
        // Returning true consumes the click, so groups stay expanded as updateDeviceList left
        // them.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Log.d(TAG, "onChildClick");
        // Child clicks are consumed without any further action.
        return true;
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // The DSN is used as the data model key in the lookups below.
        String deviceKey = device.getDsn();
        mDeviceKeysAvailable.add(deviceKey);
        Log.d(TAG, mDeviceKeysAvailable.toString());
        // The handshake branch applies only to the tracked device while mIsRegistered is set, and
        // it returns early, skipping the rebuild logic below.
        if (mStatusChangedDeviceKey != null && deviceKey.equals(mStatusChangedDeviceKey)) {
            FujitsuDevice fujitsuDevice = mDataModel.getDevice(deviceKey);
            if (mIsRegistered) {
                // First phase: no refresh has succeeded yet and the device's refresh flag is not
                // set, so a refresh is sent and the timer started; success cancels the timer and
                // moves to the second phase.
                if (!mIsRefreshed && !fujitsuDevice.getRefreshSet()) {
                    RefreshUtils utils = new RefreshUtils(fujitsuDevice, new RefreshUtils.RefreshCallback() {
                        @Override
                        public void onRefreshSent(boolean success) {

                        }

                        @Override
                        public void onRefreshEchoed(boolean success) {

                        }

                        @Override
                        public void onRefreshSuccessful(boolean success) {
                            mIsRefreshed = true;
                            mSpinnerTimeout.cancel();
                        }
                    });
                    Log.d(TAG, "Setting refresh to true");
                    mSpinnerTimeout.start();
                    utils.setRefresh();
                    return;
                }
                // Second phase: after a successful refresh, the device reporting its flag cleared
                // ends the handshake. This cancels the timer, clears both flags, dismisses the
                // wait dialog and rebuilds the list.
                if (!fujitsuDevice.getRefreshSet() && mIsRefreshed) {
                    mSpinnerTimeout.cancel();
                    Log.d(TAG, "refresh functionality is set back to 0");
                    mIsRegistered = false;
                    mIsRefreshed = false;
                    MainActivity.getInstance().dismissWaitDialog();
                    updateDeviceList();
                    mStatusChangedDeviceKey = "";
                    if (mEmptyTv != null) {
                        mEmptyTv.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        // With 3 model keys, the rebuild runs when the third distinct DSN reports, once only, and
        // never during registration or for a null change. Later changes just redraw rows, without
        // regrouping.
        if (mDeviceKeysAvailable.size() == mDataModel.getDeviceKeys().size() && !mIsBuildingGroupsFetched && !mIsRegistered && change != null) {
            Log.d(TAG, "all device's refreshed");
            mIsBuildingGroupsFetched = true;
            updateDeviceList();
        } else {
            if (mIsBuildingGroupsFetched && mBuildingsListAdapter != null && change != null) {
                mBuildingsListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error) {

    }

    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> deviceFailures) {

    }

    @Override
    public void deviceManagerInitFailure(AylaError error, AylaDeviceManager.DeviceManagerState failureState) {

    }

    @Override
    public void deviceListChanged(ListChange change) {
        // Detaching then re-attaching covers devices that joined the list as well as the existing
        // ones.
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            for (AylaDevice device : deviceManager.getDevices()) {
                device.removeListener(this);
                device.addListener(this);
            }
        }
        updateDeviceList();
        // Outside a registration, or once its refresh has succeeded, an empty model shows the bold
        // welcome text; during registration the setting-up text is shown instead.
        if (!mIsRegistered || mIsRefreshed) {
            if (mDataModel.getDeviceKeys().isEmpty()) {
                mEmptyTv.setVisibility(View.VISIBLE);
                mEmptyTv.setText(R.string.welcome_text);
                mEmptyTv.setTypeface(mEmptyTv.getTypeface(), Typeface.BOLD);
                // setPaddingRelative takes pixels, so the 211 top offset does not scale with
                // screen density.
                mEmptyTv.setPaddingRelative(0, 211, 0, 0);
            }
            if (mIsUnregistered) {
                mDataModel.getFujitsuDevices();
                setIsUnregister(false);
            }
        } else {
            mEmptyTv.setText(R.string.setting_up_new_device);
            mEmptyTv.setTypeface(mEmptyTv.getTypeface(), Typeface.BOLD);
            mEmptyTv.setPaddingRelative(0, 211, 0, 0);
        }
    }

    @Override
    public void deviceManagerError(AylaError error) {

    }

    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState) {
    }

    /**
     * Only onFinish acts; the timer is cancelled by a successful refresh or by the end of the
     * handshake.
     */
    private class SpinnerTimeout extends CountDownTimer {

        SpinnerTimeout(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Log.d(TAG, "Spinner Timeout");
            // On timeout the wait dialog is dismissed and a toast is shown; both handshake flags
            // are cleared, so later changes skip the handshake branch.
            MainActivity.getInstance().dismissWaitDialog();
            Toast.makeText(getActivity(), "Refresh failed for new device", Toast.LENGTH_LONG).show();
            mIsRefreshed = false;
            mIsRegistered = false;
            // Re-running initializeList on the current view clears the set of seen DSNs and shows
            // the fetching text again before the model reload and rebuild.
            initializeList(getView());
            mDataModel.getFujitsuDevices();
            updateDeviceList();
        }
    }
}
