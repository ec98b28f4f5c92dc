/*
 * Turns a list of building names into rows whose check box shows the name and marks the current
 * device's building, with edit and delete controls beside it. On each bind the adapter detaches
 * the check listener, sets the checked state and which controls show, then reattaches the listener
 * given to setBuildingSettingsCheckedChangedListener, so only user taps reach that listener. An
 * edit tap opens a TextEditDialogFragment through the fragment given to setFragment, and the
 * dialog's result goes to one of two EditBuildingsListener callbacks. A delete tap goes straight
 * to onBuildingRemoved. The current device is read once from FujitsuDataModel when the adapter is
 * built.
 */
package com.belnonex.cooljitsu.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.fragments.EditBuildingInfoFragment;
import com.belnonex.cooljitsu.fragments.TextEditDialogFragment;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.List;

/***
 *  ArrayAdapter for Edit Buildings list. This adapter is designed to show a list of Buildings, and
 *  allows the user to select the building. The building matching the building name of the current
 *  device is shown as checked. Each row except the home building also shows an "edit" button, that
 *  launches the text edit dialog, and a "delete" button.<br>
 *  <br>
 *  Set the {@link EditBuildingsListener} to listen for events.
 ***/

public class EditBuildingListAdapter extends ArrayAdapter<String> {

    private static final String LOG_TAG = "EditBuildingsAdapter";
    /**
     * The list given to the constructor. It is read at bind time and again when a tap happens, so
     * a click uses whatever name sits at that position at the moment of the tap.
     */
    private List<String> mBuildingList;
    private EditBuildingInfoFragment fragment;
    private Context context;
    /**
     * Captured in the constructor. If the model's current device changes later, this adapter keeps
     * comparing rows against the earlier device.
     */
    private FujitsuDevice fujitsuDevice;
    private EditBuildingsListener editBuildingsListener;
    private View.OnClickListener buildingSettingsClickListener;
    private CompoundButton.OnCheckedChangeListener buildingSettingsCheckedChangedListener;
    /**
     * Reassigned on every bind, so it holds the holder of the row bound most recently.
     */
    EditBuildingViewHolder holder;

    /**
     * Callbacks the adapter makes. A delete tap calls onBuildingRemoved. After an edit,
     * onCurrentRoomBuildingUpdated is called when the edited row is checked, and
     * onBuildingNameEdited otherwise.
     */
    public interface EditBuildingsListener {
        void onBuildingAdded(String buildingName);
        void onBuildingRemoved(String buildingName);
        void onBuildingNameEdited(String oldName, String newName);
        void onCurrentRoomBuildingUpdated(String existingBuildingName, String newBuildingName);
    }
    // View lookup cache
    public static class EditBuildingViewHolder {

        /**
         * Serves as both the row's name label and its selection mark.
         */
        CheckBox buildingSelected;
        TextView editBuildingInfo;
        TextView deleteBuilding;

    }

    /**
     * The list reference is kept for position lookups. FujitsuDataModel's current device must be
     * non-null here, because its building name is read on every bind.
     */
    public EditBuildingListAdapter(Context context, int resource, List<String> objects){
        super(context, resource, objects);
        this.context = context;
        mBuildingList = objects;
        final FujitsuDataModel dataModel = FujitsuDataModel.getInstance();
        fujitsuDevice = dataModel.getCurrentDevice();

    }

    /**
     * List rows and drop-down rows use the same layout and the same binding.
     */
    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent){
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent){
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(final int position, View convertView, ViewGroup parent){

        final String building = mBuildingList.get(position);

        // A new row gets a fresh holder. A recycled row gets the holder stored in its tag at the
        // end of its previous bind.
        if (convertView == null) {
            convertView = View.inflate(this.getContext(), R.layout.list_item_edit_buildings, null);

            holder=new EditBuildingViewHolder();
            //getView Building layout
            holder.buildingSelected = (CheckBox) convertView.findViewById(R.id.building_name);
            holder.editBuildingInfo=(TextView)convertView.findViewById(R.id.edit_building);
            holder.deleteBuilding = (TextView)convertView.findViewById(R.id.delete_building);

        } else {
            holder =(EditBuildingViewHolder)convertView.getTag();
        }

            holder.buildingSelected.setText(building);

            // The listener is detached so the setChecked calls below don't pass a programmatic
            // change to the external listener. It is reattached once the state is set.
            holder.buildingSelected.setOnCheckedChangeListener(null);

            // There are three cases. The row naming the device's building is checked, with its
            // controls shown. Failing that, the home row is checked, with its controls hidden,
            // when the device's building is empty or "Home Group". Every other row is unchecked.
            // For a device in "Office", the "Office" row is checked and the home row is unchecked.
            if (holder.buildingSelected.getText().equals(fujitsuDevice.getFujitsuBuildingName())) {

                Log.d(LOG_TAG, "getCustomView: Building " + building + " setting checked to true " + "Current building Name " +
                        fujitsuDevice.getFujitsuBuildingName());

                holder.buildingSelected.setChecked(true);
                holder.editBuildingInfo.setVisibility(View.VISIBLE);
                holder.deleteBuilding.setVisibility(View.VISIBLE);
            }
            else if (checkIfBuildingIsHome(holder)) {
                Log.d(LOG_TAG, "getCustomView: Home Building " + building + " setting checked to true " + "Current building Name" +
                        fujitsuDevice.getFujitsuBuildingName());
                holder.buildingSelected.setChecked(true);
                holder.editBuildingInfo.setVisibility(View.INVISIBLE);
                holder.deleteBuilding.setVisibility(View.INVISIBLE);
            }
            else {
                holder.buildingSelected.setChecked(false);
                holder.editBuildingInfo.setVisibility(View.VISIBLE);
                holder.deleteBuilding.setVisibility(View.VISIBLE);
            }

            // The home row never shows edit or delete, even when it matched the first case above
            // because the device's building name equals the home string.
            if (holder.buildingSelected.getText().equals(FujitsuUtils.getHomeString())) {

                holder.editBuildingInfo.setVisibility(View.INVISIBLE);
                holder.deleteBuilding.setVisibility(View.INVISIBLE);
            }



        holder.buildingSelected.setOnCheckedChangeListener(getBuildingSettingsCheckedChangedListener());

        // Captures this row's holder, because the next bind overwrites the holder field before any
        // tap can happen.
        final EditBuildingViewHolder rowHolder = holder;
        holder.editBuildingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTextEdit("edit_building_name",
                        mBuildingList.get(position), rowHolder);
            }
        });

        holder.deleteBuilding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the name at tap time, so setEditBuildingsListener must have been called
                // before a delete tap.
                editBuildingsListener.onBuildingRemoved(mBuildingList.get(position));
            }
        });


        // Stores the holder so the recycled-view branch above can retrieve it on the next bind.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Returns true only when the row's trimmed text equals the home string and the device's
     * building name is empty or "Home Group". For a home row and a device name of "", it returns
     * true. For a device name of "Lab", it returns false.
     */
    private boolean checkIfBuildingIsHome(EditBuildingViewHolder holder) {
        boolean isHome;
        if ((holder.buildingSelected.getText().toString().trim().equals(FujitsuUtils.getHomeString())) &&
                (fujitsuDevice.getFujitsuBuildingName().isEmpty() ||
                        fujitsuDevice.getFujitsuBuildingName().equals("Home Group"))) {
            isHome = true;
            Log.e(LOG_TAG, "checkIfBuildingIsHome: building name - " + fujitsuDevice.getFujitsuBuildingName() +
                    " is in Home Group");
        } else {
            isHome = false;
            Log.w(LOG_TAG, "checkIfBuildingIsHome: building name - " + holder.buildingSelected.getText() +
                    ", home building string - " + FujitsuUtils.getHomeString());
        }
        return isHome;
    }


    /**
     * The tag is passed through to the dialog; holder is the tapped row's. setFragment must have been called first. The dialog
     * opens only while that fragment still has a FragmentManager; otherwise nothing is shown.
     */
    private void launchTextEdit(final String tag, final String existingName, final EditBuildingViewHolder holder) {
        final TextEditDialogFragment dialogFragment =
                TextEditDialogFragment.newInstance(fujitsuDevice.getDeviceKey(), existingName, tag);

        dialogFragment.setTextChangedListener(new TextEditDialogFragment.TextChangeListener() {
            @Override
            public void textChanged(String tag, String newValue, String deviceKey) {
                // Without a listener, the new name from the dialog is dropped.
                if (editBuildingsListener != null) {

                    // The row is checked again when the callback runs. If the row has since been
                    // rebound to another name, the text no longer matches and the plain rename
                    // callback is used. Renaming the checked building is reported as an update to
                    // the current room's building.
                    if (holder.buildingSelected.getText().equals(existingName) && holder.buildingSelected.isChecked()) {
                        Log.w(LOG_TAG, "launchTextEdit: calling onCurrentRoomBuildingUpdated "  +
                                "with existing building name - " + existingName + ",  new building name - " + newValue
                                + ", for device " + fujitsuDevice.getDeviceKey());
                        editBuildingsListener.onCurrentRoomBuildingUpdated(existingName, newValue);
                    }
                    else {
                        Log.w(LOG_TAG, "launchTextEdit: calling onBuildingNameEdited "  + "with existing building name - "
                                + existingName + ",  new building name - " + newValue);
                        editBuildingsListener.onBuildingNameEdited(existingName, newValue);
                    }
                }
            }
        });

        if (getFragment().getFragmentManager() != null) {
            dialogFragment.show(getFragment().getFragmentManager(), "TextEditDialog");
        }
    }

    public EditBuildingsListener getEditBuildingsListener() {
        return editBuildingsListener;
    }

    public void setEditBuildingsListener(EditBuildingsListener editBuildingsListener) {
        this.editBuildingsListener = editBuildingsListener;
    }

    public EditBuildingInfoFragment getFragment() {
        return fragment;
    }

    public void setFragment(EditBuildingInfoFragment fragment) {
        this.fragment = fragment;
    }

    public View.OnClickListener getBuildingSettingsClickListener() {
        return buildingSettingsClickListener;
    }

    public void setBuildingSettingsClickListener(View.OnClickListener buildingSettingsClickListener) {
        this.buildingSettingsClickListener = buildingSettingsClickListener;
    }

    /**
     * This listener is attached to each row's check box during bind, so setting it after rows are
     * shown affects only rows bound afterwards.
     */
    private CompoundButton.OnCheckedChangeListener getBuildingSettingsCheckedChangedListener() {
        return buildingSettingsCheckedChangedListener;
    }

    public void setBuildingSettingsCheckedChangedListener(CompoundButton.OnCheckedChangeListener buildingSettingsCheckedChangedListener) {
        this.buildingSettingsCheckedChangedListener = buildingSettingsCheckedChangedListener;
    }

}
