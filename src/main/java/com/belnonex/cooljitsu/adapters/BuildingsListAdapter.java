/*
 * Backs an expandable list whose groups are building title strings and whose children are device
 * keys, found in childTitles under each group's title. Each child key is resolved through the
 * FujitsuDataModel singleton to a FujitsuDevice, which fills the device name, the service contact
 * fields, and the error and weekly timer icons. A group row shows a home or building icon and an
 * error icon when any of its devices has an error code above 1. Its on/off text is computed but
 * always hidden. Group and child ids are plain positions.
 */
package com.belnonex.cooljitsu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.HashMap;
import java.util.List;

public class BuildingsListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> parentTitles; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<String>> childTitles;

    /**
     * The adapter keeps these references and reads them on every call, so every parent title needs
     * an entry in childTitles. Otherwise the lookups in getChildrenCount, getChild and the views
     * throw on the null list.
     */
    public BuildingsListAdapter(Context context, List<String> parentTitles,
                                HashMap<String, List<String>> childTitles) {
        this.context = context;
        this.parentTitles = parentTitles;
        this.childTitles = childTitles;
    }

    @Override
    public int getGroupCount() {
        return this.parentTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.childTitles.get(this.parentTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.parentTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.childTitles.get(this.parentTitles.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are list positions and hasStableIds returns false, so an id names a row's place, not
        // a particular building or device.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        //the title of the building/group
        String headerTitle = (String) getGroup(groupPosition);
        // A recycled row is reused as is, so every field below is set on each call to clear values
        // left from the row's previous group. Rows are inflated with no parent.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.help_list_parent_item, null);
        }

        ImageView homeIcon = (ImageView) convertView.findViewById(R.id.home_icon);
        ImageView buildingIcon = (ImageView) convertView.findViewById(R.id.building_icon);
        TextView parentTitle = (TextView) convertView.findViewById(R.id.group_timer_name);
        ImageView errorIcon = (ImageView) convertView.findViewById(R.id.error_imageView);
        TextView onOffTextView = (TextView) convertView.findViewById(R.id.on_off_textView);

        // Only the exact title "Home Group" is shown as the localized home string with the home
        // icon. INVISIBLE on the unused icon keeps its space, so titles stay aligned.
        if (headerTitle.equals("Home Group")) {

            parentTitle.setText(FujitsuUtils.getHomeString());
            homeIcon.setVisibility(View.VISIBLE);
            buildingIcon.setVisibility(View.INVISIBLE);
        } else {
            parentTitle.setText(headerTitle);
            homeIcon.setVisibility(View.INVISIBLE);
            buildingIcon.setVisibility(View.VISIBLE);
        }

        // Sets the text from the group's devices but then hides it with GONE, so the label is
        // never visible.
        boolean isOpModeOn = isAnyDeviceOn(groupPosition);
        onOffTextView.setText(isOpModeOn
                ? context.getString(R.string.on).toUpperCase() : context.getString(R.string.off).toUpperCase());
        onOffTextView.setVisibility(View.GONE);


        errorIcon.setVisibility(
                hasDeviceWithError(groupPosition) ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Op mode above 1 counts as on, so 0 and 1 are off and 2 is on. The loop stops at the first
     * match, and an empty group gives false. Each key must resolve to a device, because the result
     * of getDevice is dereferenced.
     */
    private boolean isAnyDeviceOn(int groupPosition) {
        // if any of the devices' opmode is on then the groups opmode will be on
        boolean ret = false;
        List<String> devices = this.childTitles.get(this.parentTitles.get(groupPosition));
        for (String deviceName : devices) {
            FujitsuDevice fujitsuDevice = getDataModel().getDevice(deviceName);
            if (fujitsuDevice.getOpMode() > 1) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Error codes 0 and 1 do not count. The first device above 1 ends the search, and an empty
     * group shows no icon.
     */
    private boolean hasDeviceWithError(int groupPosition) {
        // if any of the devices have an error code, the error icon will appear next to the group name
        boolean ret = false;
        List<String> devices = this.childTitles.get(this.parentTitles.get(groupPosition));
        for (String deviceName : devices) {
            FujitsuDevice fujitsuDevice = getDataModel().getDevice(deviceName);
            if (fujitsuDevice.getErrorCode() > 1) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.help_list_child_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.device_name);
        TextView contactName = (TextView) convertView.findViewById(R.id.contact_name_textview);
        TextView contactPhoneNumber = (TextView) convertView.findViewById(R.id.contact_phone_number_textview);
        TextView contactEmail = (TextView) convertView.findViewById(R.id.contact_email_textview);
        ImageView errorCodeIcon = (ImageView) convertView.findViewById(R.id.error_imageView_child);
        ImageView weeklyTimerIcon = (ImageView) convertView.findViewById(R.id.weekly_timer_imageView);

        FujitsuDataModel dm = getDataModel();

        // The child position indexes the group's key list, and the key is then resolved to a
        // device in the data model.
        List<String> currentDevices = this.childTitles.get(this.parentTitles.get(groupPosition));
        String deviceKey = currentDevices.get(childPosition);

        FujitsuDevice fujitsuDevice = dm.getDevice(deviceKey);

        // Same error threshold as the group row. INVISIBLE rather than GONE keeps the icon's
        // space, so names line up across rows.
        errorCodeIcon.setVisibility(fujitsuDevice.getErrorCode() > 1 ? View.VISIBLE : View.INVISIBLE);
        weeklyTimerIcon.setVisibility(fujitsuDevice.isWeeklyTimerActive() ? View.VISIBLE : View.INVISIBLE);

        title.setText(fujitsuDevice.getDeviceName());

        contactName.setText(fujitsuDevice.getServiceContactName());

        contactPhoneNumber.setText(fujitsuDevice.getServiceContactNumber());

        contactEmail.setText(fujitsuDevice.getServiceContactEmail());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Fetches the singleton on each call, so rows always reflect its current devices.
     */
    private FujitsuDataModel getDataModel() {
        return FujitsuDataModel.getInstance();
    }

}
