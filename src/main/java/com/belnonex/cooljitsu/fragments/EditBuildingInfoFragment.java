/*
 * Shows the screen where the user lists, adds, renames and removes "buildings", which are groups
 * of devices. A building exists only as the building_name property stored on each device. The
 * building list is rebuilt from the shared FujitsuDataModel on each resume, after each property
 * write and on device changes, with the home entry always appended last. User actions come in
 * through the list adapter callbacks, checkbox and click listeners, and the text-edit dialog. They
 * end in one or more asynchronous setFujitsuProperty("building_name", …) writes, bracketed by a
 * wait dialog. Multi-device writes stop data-model polling and use shared counters to detect when
 * the last callback has arrived.
 */
package com.belnonex.cooljitsu.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.adapters.EditBuildingListAdapter;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for the adapter's row buttons and checkboxes, for the text dialog and for
 * changes on the current device. All work therefore returns here whatever view triggered it.
 */
public class EditBuildingInfoFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, AylaDevice.DeviceChangeListener, EditBuildingListAdapter.EditBuildingsListener,
        TextEditDialogFragment.TextChangeListener {

    private static final String LOG_TAG = "EditBuildingFragment";

    /**
     * Tapping this view opens the text dialog tagged "add_building_tag", whose result reaches
     * onBuildingAdded through textChanged.
     */
    protected View mAddView;

    protected ListView mBuildingListView;

    private FujitsuDataModel mDataModel;
    /**
     * The room whose building is being edited. Several handlers dereference it without a null
     * check, so they assume a device was supplied or found again in onCreate.
     */
    private FujitsuDevice mFujitsuDevice;

    /**
     * The batch writes in deleteBuilding and moveAllRoomsInBuilding share these three fields. Each
     * batch resets both counters before it sends its writes. Only the most recent failing device
     * name is kept for the not-responding dialog.
     */
    private int mDevicesUpdated = 0;
    private int mPropertyUpdateFailures = 0;
    private String mFailedDeviceName;

    /**
     * Keys of the online devices selected for the current batch write. It stays null until the
     * first batch starts and is cleared when the batch finishes. deviceChanged treats a non-null
     * empty list as "no batch in flight" before it rebuilds on Field changes.
     */
    private ArrayList<String> devicesKeysWithBuildingName;

    /**
     * Deduplicated building names from the last getBuildingsList call, with the home entry
     * appended last. onBuildingAdded checks new names against it, so it is only current as of the
     * last rebuild.
     */
    private ArrayList<String> buildings;

    private EditBuildingListAdapter.EditBuildingsListener editBuildingsListener;

    private EditBuildingListAdapter editBuildingListAdapter;

    private List<String> buildingsList;

    /**
     * The device key is also kept in the arguments bundle, so onCreate can look the device up
     * again after the system recreates the fragment. If it cannot be found the device is null;
     * onResume, onPause and buildLayout check for that.
     */
    public static EditBuildingInfoFragment newInstance(FujitsuDevice device) {
        EditBuildingInfoFragment fragment = new EditBuildingInfoFragment();
        Bundle args = new Bundle();
        args.putString("device_key", device != null ? device.getDeviceKey() : null);
        fragment.setArguments(args);
        fragment.mFujitsuDevice = device;
        return fragment;
    }

    public EditBuildingListAdapter.EditBuildingsListener getEditBuildingsListener() {
        return editBuildingsListener;
    }

    public void setEditBuildingsListener(EditBuildingListAdapter.EditBuildingsListener editBuildingsListener) {
        this.editBuildingsListener = editBuildingsListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataModel = FujitsuDataModel.getInstance();
        if (mFujitsuDevice == null && getArguments() != null && getArguments().getString("device_key") != null) {
            mFujitsuDevice = mDataModel.getDevice(getArguments().getString("device_key"));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_edit_building_info, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        // The list is rebuilt on every resume so that building changes made elsewhere while paused
        // show up. The device listener is added here and removed in onPause, so deviceChanged only
        // runs while the fragment is visible.
        super.onResume();
        buildLayout();
        if (mFujitsuDevice != null) {
            mFujitsuDevice.getDevice().addListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFujitsuDevice != null) {
            mFujitsuDevice.getDevice().removeListener(this);
        }
    }

    private void initViews(View rootView) {
        mAddView = rootView.findViewById(R.id.add_building_view);
        mAddView.setOnClickListener(this);
        mBuildingListView = (ListView) rootView.findViewById(R.id.edit_building_list_view);
    }

    /**
     * Installs a new adapter instead of notifying the old one, so each call also recomputes the
     * buildings field.
     */
    private void buildLayout() {
        //builds the layout for the buildings, used to reload the list items when changes are made
        mBuildingListView.setItemsCanFocus(true);
        mBuildingListView.setAdapter(getBuildingAdapter());
        if (mFujitsuDevice != null) {
            // Tells the activity the current device changed so that views outside this fragment
            // refresh too.
            MainActivity.getInstance().onCurrentDeviceUpdated(mFujitsuDevice);
        }
    }

    private void updateBuildingsList() {
        buildingsList = getBuildingsList();
        editBuildingListAdapter.notifyDataSetChanged();
    }

    private EditBuildingListAdapter getBuildingAdapter() {
        buildingsList = getBuildingsList();
        // The adapter receives this fragment as its building, checkbox and click listener, so
        // every row action is routed back into the handlers below.
        editBuildingListAdapter = new EditBuildingListAdapter(getActivity(), R.layout.list_item_edit_buildings, buildingsList);
        editBuildingListAdapter.setEditBuildingsListener(this);
        editBuildingListAdapter.setFragment(this);
        editBuildingListAdapter.setBuildingSettingsCheckedChangedListener(this);
        editBuildingListAdapter.setBuildingSettingsClickListener(this);
        return editBuildingListAdapter;
    }

    /**
     * Collects each distinct non-empty building name across all devices and skips the stored "Home
     * Group" value, because the home entry is added separately by the sort step. For example,
     * devices in "Attic", "attic", "Home Group" and "" yield ["attic", "Attic"] in whatever order
     * the sort leaves them, plus the home entry.
     */
    private List<String> getBuildingsList() {
        mDataModel.getFujitsuDevices();
        Set<String> deviceKeys = mDataModel.getDeviceKeys();
        buildings = new ArrayList<>();
        if (deviceKeys != null) {
            // The result depends on the iteration order of the key set, but the sort below makes
            // the final order independent of it, except for names equal ignoring case.
            for (String key : deviceKeys) {
                FujitsuDevice fujitsuDevice;
                fujitsuDevice = mDataModel.getDevice(key);
                String building = fujitsuDevice.getFujitsuBuildingName();
                if (!TextUtils.isEmpty(building)) {
                    if (!buildings.contains(building) && !building.equals("Home Group")) {
                        buildings.add(building);
                    }
                }
            }
        }
        return sortBuildingsAlphabetically(buildings);
    }

    /**
     * Sorts the list in place and returns the same list object, which is also the buildings field.
     */
    private List<String> sortBuildingsAlphabetically(ArrayList<String> buildings) {
        //sort alphabetically
        Collections.sort(buildings, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Case-insensitive comparison, so ["b", "A", "c"] becomes ["A", "b", "c"] before
                // the home entry is appended.
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        // Add Home group at the end of the list
        buildings.add(FujitsuUtils.getHomeString());
        Log.w(LOG_TAG, "sorted array with home " + buildings.toString());
        return buildings;
    }

    @Override
    public void onClick(View v) {
        // Only the add view is acted on here. The delete and edit ids only log, because those row
        // actions reach this fragment through the EditBuildingsListener callbacks instead.
        switch (v.getId()) {
            case R.id.add_building_view:
                Log.w(LOG_TAG, "onClick: Add new building name");
                // The tag "add_building_tag" is what textChanged switches on to route the entered
                // text into onBuildingAdded.
                TextEditDialogFragment dialogFragment = TextEditDialogFragment.newInstance(mFujitsuDevice.getDeviceKey(), null, "add_building_tag");
                dialogFragment.setTextChangedListener(this);
                dialogFragment.show(getFragmentManager(), "TextEditDialog");
                break;
            case R.id.delete_building:
                Log.w(LOG_TAG, "onClick: Delete building name");
                break;
            case R.id.edit_building:
                Log.w(LOG_TAG, "onClick: Edit building name");
                break;
        }
    }

    /**
     * Number of rooms linked to the specified building
     *
     * @param buildingName
     * @return number of device keys
     */
    private int getNumberOfRooms(String buildingName) {
        // Compares the stored building name exactly and case-sensitively, so "Home Group" must be
        // passed in its stored form rather than the localized home string.
        Set<String> deviceKeys = mDataModel.getDeviceKeys();
        int numberOfRooms = 0;
        if (deviceKeys != null) {
            for (String key : deviceKeys) {
                FujitsuDevice fujitsuDevice;
                fujitsuDevice = mDataModel.getDevice(key);
                if (fujitsuDevice.getFujitsuBuildingName().equals(buildingName)) {
                    numberOfRooms++;
                }
            }
        }
        return numberOfRooms;
    }

    /**
     * Returns the first device associated with the specified building name
     *
     * @param buildingName
     * @return Device with matching building name or null if the building has no devices associated with it
     */
    private FujitsuDevice getRoomInBuilding(String buildingName) {
        // The device set has no defined order, so "first" means first in the data model's key
        // iteration order.
        Set<String> deviceKeys = mDataModel.getDeviceKeys();
        FujitsuDevice fujitsuDevice;
        if (deviceKeys != null) {
            for (String key : deviceKeys) {
                fujitsuDevice = mDataModel.getDevice(key);
                if (fujitsuDevice.getFujitsuBuildingName().equals(buildingName)) {
                    return fujitsuDevice;
                }
            }
        }
        return null;
    }

    /**
     * With no tag it falls back to "add_device_tag". textChanged takes no action for that tag.
     */
    public void launchTextEdit(String tag) {
        if (tag == null || tag.isEmpty()) {
            tag = "add_device_tag";
        }
        TextEditDialogFragment dialogFragment = TextEditDialogFragment.newInstance(mFujitsuDevice.getDeviceKey(), null, tag);
        dialogFragment.setTextChangedListener(this);
        dialogFragment.show(getFragmentManager(), "TextEditDialog");
    }

    /**
     * Moves current room to a new building
     * Showing alert dialog option to move all rooms to the same building or just the current room
     *
     * @param buildingName new building name
     */
    @Override
    public void onBuildingAdded(String buildingName) {
        // The name is read before any write, because the branches below compare it against the
        // room count of the old building.
        String existingBuildingName = mFujitsuDevice.getFujitsuBuildingName();
        // Rejects "Home" in any letter case, so the user cannot create a second building that
        // looks like the home group.
        if ("Home".equalsIgnoreCase(buildingName)) {
            Log.w(LOG_TAG, "onBuildingAdded: there can only be one Home Group building name");
            showHomeBuildingAlreadyExistsAlertDialog();
        } else if (buildings.contains(buildingName)) {
            Log.w(LOG_TAG, "onBuildingAdded: " + buildingName + " already exists in buildings " + buildings.toString());
            showAddBuildingAlertDialog(buildingName);
        } else {
            Log.w(LOG_TAG, "onBuildingAdded: " + buildingName + " already exists in buildings " + buildings.toString());
            // This wait dialog stays up until a property callback or a deviceChanged Property
            // event dismisses it. If showAlertDialog follows instead, cancelling that dialog
            // dismisses it.
            MainActivity.getInstance().showWaitDialog(R.string.adding_new_building, R.string.please_wait);
            // With more than one room, the old building still has members after the move, so the
            // move can go ahead directly. With one room, moving it leaves the old building empty,
            // so the user is warned first.
            if (getNumberOfRooms(existingBuildingName) > 1) {
                moveRoomToNewBuilding(buildingName, mFujitsuDevice);
            } else {
                showAlertDialog(existingBuildingName, buildingName, mFujitsuDevice, false, true);
            }
        }
    }

    /**
     * Removes building name from any rooms linked to building
     * Sets rooms to Home building
     *
     * @param buildingName
     */
    @Override
    public void onBuildingRemoved(String buildingName) {
        // The home group is the fallback for deleted buildings and cannot be removed itself.
        if (buildingName.equals(FujitsuUtils.getHomeString())) {
            MainActivity.getInstance().showAlertDialog(getString(R.string.invalid_delete_home_group), null, true);
        } else {
            Log.w(LOG_TAG, "onBuildingRemoved: " + buildingName);
            showDeleteAlert(buildingName);
        }
    }

    /**
     * Moves the current room to another building; if it is the only room in its old building
     * an alert dialog is shown first
     *
     * @param oldBuildingName existing building name
     * @param buildingName    new building name
     */
    @Override
    public void onCurrentRoomBuildingUpdated(String oldBuildingName, String buildingName) {
        Log.e(LOG_TAG, "onCurrentRoomBuildingUpdated: from " + oldBuildingName + " to " + buildingName);
        // Same rule as onBuildingAdded: a direct move when the old building keeps other rooms, and
        // a warning first when this room is its last.
        if (getNumberOfRooms(oldBuildingName) > 1) {
            moveRoomToNewBuilding(buildingName, mFujitsuDevice);
        } else {
            showAlertDialog(oldBuildingName, buildingName, mFujitsuDevice, true, false);
        }
    }

    /**
     * Edits the name for a given building
     *
     * @param oldName existing building name
     * @param newName edited building name after
     */
    @Override
    public void onBuildingNameEdited(String oldName, String newName) {
        //update the rooms linked to this building - set building name to the new Building Name
        if (!TextUtils.isEmpty(oldName)) {
            Log.w(LOG_TAG, "onBuildingNameEdited: from " + oldName + " to " + newName);
            // With several rooms, each online room in the old building is rewritten to the new
            // name. With one room, the alert path is taken with that single room.
            if (getNumberOfRooms(oldName) > 1) {
                Log.w(LOG_TAG, "onBuildingNameEdited: " + oldName + " only has multiple rooms");
                moveAllRoomsInBuilding(oldName, newName);
            } else {
                Log.w(LOG_TAG, "onBuildingNameEdited: " + oldName + " only has one room " + getRoomInBuilding(oldName).getDeviceKey());
                showAlertDialog(oldName, newName, getRoomInBuilding(oldName), true, false);
            }
        }
    }

    /**
     * Writes building_name for a single device. The wait dialog is dismissed and the list rebuilt
     * on both success and failure, so the screen always shows the stored state.
     */
    private void moveRoomToNewBuilding(String newBuilding, FujitsuDevice fujitsuDevice) {
        if (fujitsuDevice != null) {
            MainActivity.getInstance().showWaitDialog(R.string.renamingBuildings, R.string.please_wait);
            // Copied into final locals so the anonymous callback can log them after the
            // asynchronous write returns.
            final String oldBuilding = fujitsuDevice.getFujitsuBuildingName();
            final String newBuildingName = newBuilding;
            Log.w(LOG_TAG, "moveRoomToNewBuilding: from " + oldBuilding + " to " + newBuildingName + " for " + fujitsuDevice.getDeviceKey());
            fujitsuDevice.setFujitsuProperty("building_name", newBuilding, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                    MainActivity.getInstance().dismissWaitDialog();
                    if (success) {
                        Log.w(LOG_TAG, "onPropertyUpdated: successfully moved (" + deviceKey + ") " +
                                "from " + oldBuilding + " to " + newBuildingName);
                    } else {
                        Log.e(LOG_TAG, "onPropertyUpdated: failed to move (" + deviceKey + ") " +
                                "from " + oldBuilding + " to " + newBuildingName);
                    }
                    buildLayout();
                }

                @Override
                public void onPropertyChanged(String deviceKey) {

                }
            });
        }
    }

    /**
     * Moves every online device of the building back to "Home Group", which removes the building
     * from the list, because buildings exist only as device properties.
     */
    private void deleteBuilding(String existingBuildingName) {
        // Pause the DM polling
        mDataModel.stopPolling();

        devicesKeysWithBuildingName = new ArrayList<>();

        MainActivity.getInstance().showWaitDialog(R.string.renamingBuildings, R.string.please_wait);
        Set<String> deviceKeys = mDataModel.getDeviceKeys();
        if (deviceKeys != null) {
            for (String key : deviceKeys) {
                FujitsuDevice fujitsuDevice;
                fujitsuDevice = mDataModel.getDevice(key);
                // Offline devices are left out of the batch, so their building_name stays
                // unchanged.
                if (fujitsuDevice.getFujitsuBuildingName().equals(existingBuildingName) && mDataModel.isOnline(key)) {
                    devicesKeysWithBuildingName.add(key);
                }
            }

            // With no matching online devices nothing is written, and only the wait dialog needs
            // closing.
            if (devicesKeysWithBuildingName.size() < 1) {
                //no rooms need to renamed
                MainActivity.getInstance().dismissWaitDialog();
            } else {
                mDevicesUpdated = 0;
                mPropertyUpdateFailures = 0;

                // The expected callback count is fixed before any write starts. Callbacks compare
                // the shared counter against it to detect the end of the batch.
                final int devicesKeysWithBuildingNameSize = devicesKeysWithBuildingName.size();

                for (String key : devicesKeysWithBuildingName) {
                    if (mDataModel.isOnline(key)) {
                        final FujitsuDevice device = mDataModel.getDevice(key);

                        if (device != null) {
                            // The stored value "Home Group" is written, not the localized home
                            // string, because the list code filters on this exact value.
                            device.setFujitsuProperty("building_name", "Home Group", new PropertyUpdateUtils.PropertyUpdateListener() {
                                @Override
                                public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                                    if (success) {
                                        Log.w(LOG_TAG, "onPropertyUpdated: successfully set (building_name) for " + deviceKey + " to Home Group");
                                    } else {
                                        Log.e(LOG_TAG, "onPropertyUpdated: failed to set (building_name) for " + deviceKey + " to Home Group");
                                        mPropertyUpdateFailures += 1;
                                        mFailedDeviceName = device.getDeviceName();
                                    }

                                    mDevicesUpdated++;

                                    // The finishing steps run only when the number of callbacks
                                    // equals the number of matched keys. For example, with 3
                                    // matched keys and results success, failure, success, the
                                    // counter reaches 3 on the last callback and
                                    // mPropertyUpdateFailures is 1, so the not-responding dialog
                                    // is shown with the name of the device that failed.
                                    if (mDevicesUpdated == devicesKeysWithBuildingNameSize) {
                                        // Resume DM polling.
                                        mDataModel.startPolling();

                                        editBuildingListAdapter.notifyDataSetChanged();
                                        // Clearing, rather than nulling, the key list lets
                                        // deviceChanged resume rebuilding on Field changes.
                                        devicesKeysWithBuildingName.clear();

                                        MainActivity.getInstance().dismissWaitDialog();

                                        if (mPropertyUpdateFailures > 0) {
                                            MainActivity.getInstance().showDeviceNotRespondingDialog(mFailedDeviceName);
                                        }

                                        buildLayout();
                                    }
                                }

                                @Override
                                public void onPropertyChanged(String deviceKey) {

                                }
                            });
                        }
                    }
                }
            }
        } else {
            MainActivity.getInstance().dismissWaitDialog();
        }
    }

    /**
     * Batch rename: every online device whose building equals oldName gets newName. It uses the
     * same stop-polling, counter and finish sequence as deleteBuilding.
     */
    private void moveAllRoomsInBuilding(String oldName, final String newName) {
        // Pause the DM polling
        mDataModel.stopPolling();

        devicesKeysWithBuildingName = new ArrayList<>();

        MainActivity.getInstance().showWaitDialog(R.string.renamingBuildings, R.string.please_wait);
        Set<String> deviceKeys = mDataModel.getDeviceKeys();
        if (deviceKeys != null) {
            for (String key : deviceKeys) {
                FujitsuDevice fujitsuDevice;
                fujitsuDevice = mDataModel.getDevice(key);
                // Matching is exact on the stored name, so rooms that differ only in letter case
                // are not renamed.
                if (fujitsuDevice.getFujitsuBuildingName().equals(oldName) && mDataModel.isOnline(key)) {
                    devicesKeysWithBuildingName.add(key);
                }
            }

            if (devicesKeysWithBuildingName.size() < 1) {
                //no rooms need to renamed
                MainActivity.getInstance().dismissWaitDialog();
            } else {
                mDevicesUpdated = 0;
                mPropertyUpdateFailures = 0;

                final String existingBuildingName = oldName;
                final int devicesKeysWithBuildingNameSize = devicesKeysWithBuildingName.size();

                for (String key : devicesKeysWithBuildingName) {
                    if (mDataModel.isOnline(key)) {
                        final FujitsuDevice device = mDataModel.getDevice(key);

                        if (device != null) {
                            device.setFujitsuProperty("building_name", newName, new PropertyUpdateUtils.PropertyUpdateListener() {
                                @Override
                                public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                                    if (success) {
                                        Log.w(LOG_TAG, "onPropertyUpdated: successfully moved (" + deviceKey + ") " +
                                                "from " + existingBuildingName + " to " + newName);
                                    } else {
                                        Log.e(LOG_TAG, "onPropertyUpdated: failed to move (" + deviceKey + ") " +
                                                "from " + existingBuildingName + " to " + newName);
                                        mPropertyUpdateFailures += 1;
                                        mFailedDeviceName = device.getDeviceName();
                                    }

                                    mDevicesUpdated++;

                                    // For example, with 2 matched rooms the finish block runs on
                                    // the second callback, whichever of the two writes answers
                                    // last.
                                    if (mDevicesUpdated == devicesKeysWithBuildingNameSize) {
                                        devicesKeysWithBuildingName.clear();

                                        // Resume DM polling.
                                        mDataModel.startPolling();

                                        editBuildingListAdapter.notifyDataSetChanged();
                                        MainActivity.getInstance().dismissWaitDialog();

                                        if (mPropertyUpdateFailures > 0) {
                                            MainActivity.getInstance().showDeviceNotRespondingDialog(mFailedDeviceName);
                                        }

                                        buildLayout();
                                    }
                                }

                                @Override
                                public void onPropertyChanged(String deviceKey) {

                                }
                            });
                        }
                    }
                }
            }
        } else {
            MainActivity.getInstance().dismissWaitDialog();
        }
    }

    /**
     * Moves only the current device. Used by the checkbox flow and by the "already exists" dialog.
     */
    private void updateDeviceBuilding(String buildingName) {
        if (mFujitsuDevice != null) {
            MainActivity.getInstance().showWaitDialog(R.string.updating_buildings, R.string.please_wait);
            // The localized home text shown in the list is mapped back to the stored "Home Group"
            // value, ignoring case, before writing.
            if (buildingName.compareToIgnoreCase(FujitsuUtils.getHomeString()) == 0) {
                buildingName = "Home Group";
            }
            final String newBuildingName = buildingName;
            Log.w(LOG_TAG, "updateDeviceBuilding: for " + mFujitsuDevice.getDeviceName() +
                    " update building_name to " + buildingName);
            mFujitsuDevice.setFujitsuProperty("building_name", newBuildingName, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                    MainActivity.getInstance().dismissWaitDialog();
                    if (success) {
                        Log.w(LOG_TAG, "onPropertyUpdated: successfully updated (building_name) for " + deviceKey + ") to " + newBuildingName);
                    } else {
                        Log.w(LOG_TAG, "onPropertyUpdated: failed to update (building_name) for " + deviceKey + ") to " + newBuildingName);
                        // On failure the not-responding dialog names the current device, because
                        // it is the only one written.
                        MainActivity.getInstance().showDeviceNotRespondingDialog(mFujitsuDevice.getDeviceName());
                    }
                    buildLayout();
                }

                @Override
                public void onPropertyChanged(String deviceKey) {

                }
            });
        }
    }

    /**
     * Nothing is written until the user confirms. Confirming runs deleteBuilding for the named
     * building.
     */
    private void showDeleteAlert(final String buildingName) {
        Log.w(LOG_TAG, "showDeleteAlert: " + buildingName);
        MainActivity.getInstance().showAlertDialog(
                getString(R.string.remove_building),
                getString(R.string.placeHolder1_will_be_completely_removed_Are_you_sure_you_would_like_to_continue, buildingName),
                false,
                MainActivity.AlertDialogButtons.both, null, null,
                new MainActivity.showAlertDialogListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Log.w(LOG_TAG, "onPositiveButtonClicked: removing " + buildingName);
                        deleteBuilding(buildingName);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
    }

    /**
     * Warns that the old building will disappear. The two flags choose what OK does: both false
     * renames every room of the old building, and any true flag moves only the given device.
     */
    private void showAlertDialog(String existingBuildingName, String buildingName, FujitsuDevice fujitsuDevice, boolean isUpdateBuilding, boolean isAddBuilding) {
        Log.e(LOG_TAG, "showAlertDialog: updating building - " + isUpdateBuilding + ", adding building - " + isAddBuilding);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);
        // If the existing building name equals "Home Group" show the localized home group name
        String buildingMessage = existingBuildingName;
        // The stored home value is swapped for its localized label, so the message never shows the
        // raw "Home Group".
        if (existingBuildingName.equals("Home Group")) {
            buildingMessage = MainActivity.getInstance().getString(R.string.home_group_local);
        }
        builder.setMessage(String.format(getResources().getString(R.string.building_rename_alert), buildingMessage));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!isUpdateBuilding && !isAddBuilding) {
                    moveAllRoomsInBuilding(existingBuildingName, buildingName);
                } else {
                    moveRoomToNewBuilding(buildingName, fujitsuDevice);
                }
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);
        // Cancelling also dismisses the wait dialog, because callers such as onBuildingAdded
        // raised one before showing this alert.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                MainActivity.getInstance().dismissWaitDialog();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown when the entered name is "Home" in any letter case. It only informs the user and
     * changes nothing.
     */
    private void showHomeBuildingAlreadyExistsAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(getResources().getString(R.string.invalid_group_name));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers two ways out when the entered building already exists. OK moves the current room into
     * it, and "try again" reopens the add-building text dialog.
     */
    private void showAddBuildingAlertDialog(final String buildingName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(String.format(getResources().getString(R.string.invalid_add_building), buildingName));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateDeviceBuilding(buildingName);
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(R.string.try_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                launchTextEdit("add_building_tag");
            }
        });

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void textChanged(String tag, String newValue, String deviceKey) {
        Log.w(LOG_TAG, "textChanged: for " + tag + " with value " + newValue);
        // Only the add-building tag leads to an action. Other tags, including the default tag from
        // launchTextEdit, are ignored.
        switch (tag) {
            case "add_building_tag":
                onBuildingAdded(newValue);
                break;
            case "edit_building_name":
            default:
                break;
        }
    }

    /**
     * Current room in building updated on the fly
     * Update the buildings linked with the Current room
     *
     * @param buttonView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checkbox row's text is the building name as shown, so the localized home label is
        // mapped to the stored "Home Group" below.
        String newBuildingName = buttonView.getText().toString();
        String currentBuildingName = mFujitsuDevice.getFujitsuBuildingName();
        if (buttonView.getText().toString().equals(FujitsuUtils.getHomeString())) {
            newBuildingName = "Home Group";
        }
        // Toggling the room's own building means leaving it, so the target becomes "Home Group".
        // Leaving Home Group itself has no target, so the checkbox is reverted and nothing is
        // written.
        if (newBuildingName.equals(currentBuildingName)) {
            if (currentBuildingName.equals("Home Group")) {
                // Reset the checked state of the corresponding check box
                resetChecked(buttonView, isChecked);
                return;
            } else {
                newBuildingName = "Home Group";
            }
        }
        // If this room is the only one in its current building, the building will vanish, so the
        // rename warning is shown instead of the plain move prompt.
        if (getNumberOfRooms(currentBuildingName) == 1) {
            //update the rooms linked to this building - set building name to the new Building Name
            if (newBuildingName.equals("Home Group")) {
                newBuildingName = MainActivity.getInstance().getString(R.string.home_group_local);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setMessage(String.format(getResources().getString(R.string.building_rename_alert), currentBuildingName));

            final String finalBuildingName = newBuildingName;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    updateDeviceBuilding(finalBuildingName);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Declining reverts the checkbox so it keeps matching the stored building of
                    // the room.
                    resetChecked(buttonView, isChecked);
                }
            });
            builder.setCancelable(true);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // For example, a room in "Office" whose building still has another room, tapping
            // "Garage", sees "Office" to "Garage" in the prompt. Confirming writes "Garage" to the
            // room.
            final String finalNewBuildingName = newBuildingName;
            MainActivity.getInstance().showAlertDialog(
                    getString(R.string.Move_Room),
                    getString(R.string.Would_you_like_to_move_this_room_from_placeHolder1_to_placeHolder2, mFujitsuDevice.getFujitsuBuildingName(), newBuildingName),
                    false,
                    MainActivity.AlertDialogButtons.both, null, null,
                    new MainActivity.showAlertDialogListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            Log.w(LOG_TAG, "onCheckedChanged: updating " + mFujitsuDevice.getDeviceName() + " building_Name to " + finalNewBuildingName);
                            updateDeviceBuilding(finalNewBuildingName);
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                            // Reset the checked state of the corresponding check box
                            resetChecked(buttonView, isChecked);
                        }
                    });
        }
    }

    /**
     * Helper method that reverts the checked state of the corresponding check box
     * without notifying this listener
     *
     * @param buttonView
     * @param isChecked
     */
    private void resetChecked(CompoundButton buttonView, boolean isChecked) {
        // The listener is detached around setChecked. Otherwise the programmatic toggle would
        // re-enter onCheckedChanged and show another dialog.
        buttonView.setOnCheckedChangeListener(null);
        buttonView.setChecked(!isChecked);
        buttonView.setOnCheckedChangeListener(this);
    }

    @Override
    public void deviceChanged(AylaDevice aylaDevice, Change change) {
        if (change != null) {
            // List changes always rebuild. Field changes rebuild only when no batch is in flight,
            // so intermediate states are not redrawn during a multi-device write. Before the first
            // batch the list is null, so Field changes do not rebuild.
            if (change.getType().equals(Change.ChangeType.List) ||
                    (change.getType().equals(Change.ChangeType.Field) &&
                            devicesKeysWithBuildingName != null && devicesKeysWithBuildingName.isEmpty())) {
                buildLayout();
            }

            String deviceKey = aylaDevice.getDsn();
            // A property change on the current room usually means its building write has landed,
            // so the adapter is rebuilt and the pending wait dialog closed.
            if (change.getType().equals(Change.ChangeType.Property) &&
                    deviceKey.equals(mFujitsuDevice.getDeviceKey())) {
                mBuildingListView.setAdapter(getBuildingAdapter());
                mBuildingListView.invalidate();
                MainActivity.getInstance().dismissWaitDialog();
            }
        }
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanEnabled, AylaError error) {

    }
}
