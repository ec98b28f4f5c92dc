/*
 * Binds a list of status keys to rows that show an icon, a title, optional detail text and, for
 * filter-sign rows, a reset button. Each key is either a named string such as "error_code" or
 * "demand_control", or the decimal text of an OpStatus flag, so the lookups compare against
 * String.valueOf of the constants. getView drives three parallel lookups (icon, title, info),
 * which fall back to 0 or an empty string for unknown keys. A reset click runs the rules engine
 * check first and only then sends the reset through the device class, with a wait dialog covering
 * the request.
 */
package com.belnonex.cooljitsu.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.device.FujitsuDeviceB;
import com.belnonex.cooljitsu.device.FujitsuDeviceGen2;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.List;

/**
 * The adapter is itself the click listener for every row's reset button. onClick therefore does
 * not depend on which row was tapped and always resets the one bound device.
 */
public class OpStatusAdapter extends ArrayAdapter<String> implements View.OnClickListener {

    /**
     * The single device every row describes. It is read for the error code, demand control mode
     * and weekly timer name, and it is the target of the filter reset.
     */
    private FujitsuDevice device;


    /**
     * The list is handed to ArrayAdapter, which serves getItem. The resource id is passed through,
     * but getView inflates list_item_opstatus itself.
     */
    public OpStatusAdapter(Context context, int resource, List<String> objects, FujitsuDevice device) {
        super(context, resource, objects);
        this.device = device;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Keys come from the list given to the constructor. A null item would throw at the first
        // equals call in the lookups.
        String opStatus = getItem(position);
        ViewHolder holder;

        // New rows inflate the layout and cache their four views in a holder. Recycled rows reuse
        // the holder stored as the view's tag, and the tag is set again before returning.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_opstatus, null);
            holder = new ViewHolder();
            holder.opStatusIcon = (ImageView) convertView.findViewById(R.id.op_status_icon);
            holder.opStatusName = (TextView) convertView.findViewById(R.id.op_status_name);
            holder.opStatusInfo = (TextView) convertView.findViewById(R.id.op_status_info);
            holder.resetButton = (Button) convertView.findViewById(R.id.resetButton);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.opStatusIcon.setImageResource(getStatusIconId(opStatus));
        holder.opStatusName.setText(getStatusTitle(opStatus));

        // Set the info view, and if it is empty, simply hide it
        if (TextUtils.isEmpty(getStatusInfo(opStatus))) {
            holder.opStatusInfo.setVisibility(View.GONE);
        } else {
            holder.opStatusInfo.setVisibility(View.VISIBLE);
            holder.opStatusInfo.setText(getStatusInfo(opStatus));
        }


        // The button is explicitly shown or hidden, and its listener set or cleared, because a
        // recycled row may still carry the state of an earlier filter-sign row.
        if ("filter_sign_reset_display".equals(opStatus) || "filter_sign_reset".equals(opStatus)) {
            holder.resetButton.setVisibility(View.VISIBLE);
            holder.resetButton.setOnClickListener(this);
        } else {
            holder.resetButton.setVisibility(View.GONE);
            holder.resetButton.setOnClickListener(null);
        }
        // Defrost and mode-mismatch rows always end with the button hidden and unbound.
        if (opStatus.equals(String.valueOf(OpStatus.DEFROST_INDICATION)) || opStatus.equals(String.valueOf(OpStatus.DIFFERENT_MODE_DISPLAY))) {
            holder.resetButton.setVisibility(View.GONE);
            holder.resetButton.setOnClickListener(null);
        }


        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Maps a key to its title string. The error title appends the device's error code. Demand
     * control picks a string for mode 1, 2 or 3 and uses a generic title for any other value. An
     * unmatched key yields an empty title.
     */
    private String getStatusTitle(String opStatus) {
        if (opStatus.equals("error_code")) {
            return getContext().getString(R.string.op_status_error) + " " + device.getErrorCode();
        } else if (opStatus.equals("economy_mode")) {
            return getContext().getString(R.string.op_status_economy_mode);
        } else if (opStatus.equals("weekly_timer_active")) {
            return getContext().getString(R.string.op_status_weekly_timer);
        } else if (opStatus.equals("demand_control")) {
            int demandControl = device.getDemandControl();
            if (demandControl == 1) {
                return getContext().getString(R.string.op_status_demand_control_dr_mode_1);
            } else if (demandControl == 2) {
                return getContext().getString(R.string.op_status_demand_control_dr_mode_2);
            } else if (demandControl == 3) {
                return getContext().getString(R.string.op_status_demand_control_dr_mode_3);
            }
            return getContext().getString(R.string.op_status_demand_control);
        } else if (opStatus.equals("min_heat")) {
            return getContext().getString(R.string.op_status_min_heat);
        } else if (opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_ALL))) {
            return getContext().getString(R.string.central_prohibition_all_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_TIMER))) {
            return getContext().getString(R.string.central_prohibition_timer_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_SET_TEMPERATURE))) {
            return getContext().getString(R.string.central_prohibition_set_temp_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_SET_OPERATION_MODE))) {
            return getContext().getString(R.string.central_prohibition_set_operation_mode_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_OPERATION_STARTSTOP))) {
            return getContext().getString(R.string.central_prohibition_operation_start_stop_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_OPERATION_START))) {
            return getContext().getString(R.string.central_prohibition_operation_start_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_FILTER_RESET))) {
            return getContext().getString(R.string.central_prohibition_filter_reset_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.PROHIBITION_OF_OPERATION))) {
            return getContext().getString(R.string.central_prohibition_of_operation_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.REMOTE_CONTROLLER_SENSOR_CONTROL))) {
            return getContext().getString(R.string.remote_controller_sensor_control_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.DEFROST_INDICATION))) {
            return getContext().getString(R.string.defrost_indication_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.PROHIBITION_OF_OPERATION))) {
            return getContext().getString(R.string.central_prohibition_of_operation_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.DIFFERENT_MODE_DISPLAY))) {
            return getContext().getString(R.string.mode_mismatch_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.FILTER_CLEANING))) {
            return getContext().getString(R.string.filter_cleaning_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.STATE_OF_PROCESS_INSPECTION_OP))) {
            return getContext().getString(R.string.state_of_process_inspection_op_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.OIL_RECOVERY_OPERATION_START_DISPLAY))) {
            return getContext().getString(R.string.oil_recovery_operation_start_display_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.PUMPDOWN_OPERATION_START_DISPLAY))) {
            return getContext().getString(R.string.pumpdown_operation_start_display_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.CHECK_OPERATION_START_DISPLAY))) {
            return getContext().getString(R.string.check_run);
        } else if (opStatus.equals(String.valueOf(OpStatus.MAINTENANCE_DISPLAY))) {
            return getContext().getString(R.string.maintenance_display_title);
        } else if (opStatus.equals(String.valueOf(OpStatus.OIL_STATUS_AND_DIFFERENT_DEVICE_B))) {
            return getContext().getString(R.string.defrost_different_oil_title);
        } else if ("filter_sign_reset_display".equals(opStatus) || "filter_sign_reset".equals(opStatus)) {
            return getContext().getString(R.string.filer_sign);
        } else if ("filter_clean".equals(opStatus)) {
            return getContext().getString(R.string.filter_clean);
        }


        return "";
    }

    /**
     * Returns a drawable id, or 0 when no case matches. "economy_mode" has a title but no branch
     * here, so it gets 0. All eight prohibition keys share one icon, and the four flags from
     * OpStatus.getSetbackSetupOpStausforIcons share another.
     */
    private int getStatusIconId(String opStatus) {
        if (opStatus.equals("error_code")) {
            return R.drawable.ic_error;
        } else if (opStatus.equals("weekly_timer_active")) {
            return R.drawable.ic_timer;
        } else if (opStatus.equals("demand_control")) {
            return R.drawable.ic_demand_control;
        } else if (opStatus.equals("min_heat")) {
            return R.drawable.ic_min_heat;
        } else if (opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_ALL)) || opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_TIMER)) ||
                opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_SET_TEMPERATURE)) || opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_SET_OPERATION_MODE)) ||
                opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_OPERATION_STARTSTOP)) || opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_OPERATION_START)) ||
                opStatus.equals(String.valueOf(OpStatus.CENTRAL_PROHIBITION_FILTER_RESET)) || opStatus.equals(String.valueOf(OpStatus.PROHIBITION_OF_OPERATION))) {
            return R.drawable.ic_rc_prohibition;
        } else if (opStatus.equals(String.valueOf(OpStatus.REMOTE_CONTROLLER_SENSOR_CONTROL))) {
            return R.drawable.ic_remotecontrol;
        } else if (opStatus.equals(String.valueOf(OpStatus.DEFROST_INDICATION))) {
            return R.drawable.ic_icon_defrost_typea;
        } else if (opStatus.equals(String.valueOf(OpStatus.DIFFERENT_MODE_DISPLAY))) {
            return R.drawable.ic_mode_mismatch_typeb;
        } else if (opStatus.equals(String.valueOf(OpStatus.FILTER_CLEANING))) {
            return R.drawable.ic_filter;
        } else if (opStatus.equals(String.valueOf(OpStatus.STATE_OF_PROCESS_INSPECTION_OP))) {
            return R.drawable.ic_setback_setup;
        } else if (opStatus.equals(String.valueOf(OpStatus.OIL_RECOVERY_OPERATION_START_DISPLAY))) {
            return R.drawable.ic_oilrecovery;
        } else if (opStatus.equals(String.valueOf(OpStatus.PUMPDOWN_OPERATION_START_DISPLAY))) {
            return R.drawable.ic_setback_setup;
        } else if (opStatus.equals(String.valueOf(OpStatus.CHECK_OPERATION_START_DISPLAY))) {
            return R.drawable.ic_setback_setup;
        } else if (opStatus.equals(String.valueOf(OpStatus.MAINTENANCE_DISPLAY))) {
            return R.drawable.ic_setback_setup;
        } else if (opStatus.equals(String.valueOf(OpStatus.OIL_STATUS_AND_DIFFERENT_DEVICE_B))) {
            return R.drawable.ic_defrost_mode_mismatch_typeb;
        } else if ("filter_sign_reset_display".equals(opStatus) || "filter_sign_reset".equals(opStatus)) {
            return R.drawable.ic_filter;
        } else if ("filter_clean".equals(opStatus)) {
            return R.drawable.ic_filter;
        }

        return 0;
    }

    /**
     * Only five kinds of key produce detail text. Every other key returns an empty string, which
     * getView uses to hide the info view.
     */
    private String getStatusInfo(String opStatus) {
        if (opStatus.equals("error_code")) {
            // Error detail comes from the shared lookup, keyed by the device's current error code.
            return FujitsuDeviceUtils.getErrorCodeInfo(device.getErrorCode());
        } else if (opStatus.equals("weekly_timer_active")) {
            // Return 1 or 2
            if (device.getActiveWeeklyTimerName().equals(getContext().getString(R.string.schedule_1))) {
                return getContext().getString(R.string.weekly_timer_opstatus_1);
            } else {
                // Any active timer name other than the schedule_1 string, whatever it is, selects
                // the second message.
                return getContext().getString(R.string.weekly_timer_opstatus_2);
            }
        } else if (opStatus.equals(String.valueOf(OpStatus.OIL_STATUS_AND_DIFFERENT_DEVICE_B))) {
            return getContext().getString(R.string.defrost_different_oil_message);
        } else if ("filter_clean".equals(opStatus)) {
            return getContext().getString(R.string.filter_clean);
        } else if (opStatus.equals(String.valueOf(OpStatus.FILTER_CLEANING))) {
            return getContext().getString(R.string.filter_cleaning_message);
        }
        return "";
    }

    /**
     * Caches a row's views so that recycled rows skip findViewById. It is stored in, and read back
     * from, the row's tag.
     */
    private static class ViewHolder {
        ImageView opStatusIcon;
        TextView opStatusName;
        TextView opStatusInfo;
        Button resetButton;
    }

    /**
     * Acts only for FujitsuDeviceB and FujitsuDeviceGen2 devices; other device types ignore the
     * click. The property passed to the rules check is "filter_sign_reset_display" by default and
     * "filter_sign_reset" for Gen2. These are the same two keys that make getView show the reset
     * button.
     */
    @Override
    public void onClick(View v) {

        if (device instanceof FujitsuDeviceB || device instanceof FujitsuDeviceGen2) {
            String propertyToCheck = "filter_sign_reset_display";

            if (device instanceof FujitsuDeviceGen2) {
                propertyToCheck = "filter_sign_reset";
            }

            RulesEngine.getInstance().checkRules(device, propertyToCheck,
                    null, new RulesEngine.RulesListener() {
                        @Override
                        public void onRulesCheckComplete(RulesErrorMessage errorMessage) {
                            // A null message means the rules allow the change, so the reset goes
                            // ahead. Otherwise nothing is sent, and the rule's title and message
                            // are shown instead.
                            if (errorMessage == null) {
                                resetFilterDisplay();
                            } else {
                                // Cancel the operation and show the error message to the user
                                MainActivity.getInstance().showAlertDialog(errorMessage.getTitle(), errorMessage.getMessage(), true);
                            }
                        }
                    });
        }
    }

    /**
     * Opens a wait dialog, then asks the matching device class to reset its filter display,
     * passing one listener that reacts to the update result.
     */
    private void resetFilterDisplay() {
        PropertyUpdateUtils.PropertyUpdateListener listener = new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                // The dialog is dismissed and the filter-reset callback fired whether or not the
                // update succeeded. A failure also shows the device-not-responding dialog with the
                // device's name.
                MainActivity.getInstance().dismissWaitDialog();
                FujitsuUtils.getFilterReset().onFilterReset();
                if (!success) {
                    MainActivity.getInstance().showDeviceNotRespondingDialog(device.getDeviceName());
                }
            }

            // Only the update result matters here, so change notifications are ignored.
            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        };

        // The wait dialog opens before either device call is made, and the listener passed to that
        // call is what closes it.
        MainActivity.getInstance().showWaitDialog(null, null);
        if (device instanceof FujitsuDeviceB)
            ((FujitsuDeviceB) device).resetFilterDisplay(listener);

        if (device instanceof FujitsuDeviceGen2)
            ((FujitsuDeviceGen2) device).resetFilterDisplay(listener);

    }
}
