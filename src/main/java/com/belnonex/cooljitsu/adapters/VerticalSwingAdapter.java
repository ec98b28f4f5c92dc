/*
 * Shows vertical airflow choices as rows in a list and in a spinner drop-down, each row drawn from
 * the angle stored under key position + 1 in the first map of the list passed in. getView and
 * getDropDownView both hand off to getCustomView, which inflates a row on first use, keeps its
 * views in a holder attached as the view's tag, and fills the row each time. A row with no stored
 * angle becomes a "swing" row showing an image instead of an arrow, but only when the current
 * device's capability check passes; otherwise the row shows its 1-based number and an arrow at the
 * stored angle.
 */
package com.belnonex.cooljitsu.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.views.FanSettingsArrow;
import com.belnonex.fglair.R;

import java.util.HashMap;
import java.util.List;

public class VerticalSwingAdapter extends ArrayAdapter<HashMap<Integer, Float>> {

    /**
     * The whole list given to the constructor; i holds its size at construction.
     */
    List pos;
    /**
     * Angles keyed from 1, so row 0 reads key 1, row 1 reads key 2, and so on.
     */
    HashMap<Integer, Float> swingPositions;
    int i;

    public VerticalSwingAdapter(Context context, int textViewResourceId,
                                List<HashMap<Integer, Float>> objects) {
        super(context, textViewResourceId, objects);

        // The list must hold at least one map, since only the first one supplies the angles for
        // every row.
        swingPositions = objects.get(0);
        Log.e("Swing positions ", String.valueOf(swingPositions));
        pos = objects;
        i = pos.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        return getCustomView(position, convertView, parent);

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {


        return getCustomView(position, convertView, parent);

    }

    /**
     * Both the list and the drop-down use this, so the two always look the same.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        //get the actual data
        Float angleSelected = swingPositions.get(position + 1);

        VericalAirflowViewHolder holder;

        // A recycled view already has a holder in its tag, so views are looked up only when a new
        // row is inflated here.
        if (convertView == null) {
            view = View.inflate(getContext(), R.layout.list_item_vertical_airflow, null);
            holder = new VericalAirflowViewHolder();
            holder.verticalSwingPosition = (TextView) view.findViewById(R.id.vertical_airflow_label2);
            holder.verticalFanDirectionLabel = (TextView) view.findViewById(R.id.vertical_airflow_label);
            holder.verticalFanSettingArrow = (FanSettingsArrow) view.findViewById(R.id.swing_vertical_arc);
            holder.verticalFanSettingArrow.directionSelected(0);
            holder.verticalSwingImage = (ImageView) view.findViewById(R.id.vertical_swing_image);

            // Set the initial settings here based on position
            if ((swingPositions.get(position + 1) == null)&&(
                    DeviceCapabilitiesUtils.isDevCapSupported(FujitsuDataModel.getInstance().
                            getCurrentDevice().getDeviceCapabilities(),
                            1024))) {
                holder.verticalSwingPosition.setText(MainActivity.getInstance().getString(R.string.swing));
                holder.verticalFanSettingArrow.setVisibility(View.INVISIBLE);
                holder.verticalSwingImage.setVisibility(View.VISIBLE);
                holder.verticalFanDirectionLabel.setVisibility(View.INVISIBLE);
            } else {
                holder.verticalSwingPosition.setText(String.valueOf(position + 1));
                holder.verticalFanSettingArrow.directionSelected(0);
                holder.verticalFanSettingArrow.angleSelected(angleSelected);
                holder.verticalFanDirectionLabel.setVisibility(View.VISIBLE);
                holder.verticalSwingImage.setVisibility(View.GONE);
            }
        } else {
            holder = (VericalAirflowViewHolder) view.getTag();
        }

        // Update state as necessary
        if ((swingPositions.get(position + 1) == null)&&(
                DeviceCapabilitiesUtils.isDevCapSupported(FujitsuDataModel.getInstance().
                        getCurrentDevice().getDeviceCapabilities(),
                        1024))) {
            holder.verticalSwingPosition.setText(MainActivity.getInstance().getString(R.string.swing));
            holder.verticalFanSettingArrow.setVisibility(View.INVISIBLE);
            holder.verticalSwingImage.setVisibility(View.VISIBLE);
            holder.verticalFanDirectionLabel.setVisibility(View.INVISIBLE);
        } else {
            holder.verticalSwingPosition.setText(String.valueOf(position + 1));
            holder.verticalFanSettingArrow.directionSelected(0);
            holder.verticalFanSettingArrow.angleSelected(angleSelected);
            // Shown again here because a recycled view may have hidden the arrow while it was a
            // swing row.
            holder.verticalFanSettingArrow.setVisibility(View.VISIBLE);
            holder.verticalSwingImage.setVisibility(View.INVISIBLE);
            holder.verticalFanDirectionLabel.setVisibility(View.VISIBLE);
            holder.verticalSwingImage.setVisibility(View.GONE);
        }

        // Without the tag, a later recycled view would return a null holder from getTag and the
        // row could not be filled.
        view.setTag(holder);

        return view;
    }

    /**
     * View holder used when displaying a vertical airflow position
     */
    public static class VericalAirflowViewHolder {
        TextView verticalSwingPosition;
        TextView verticalFanDirectionLabel;
        FanSettingsArrow verticalFanSettingArrow;
        ImageView verticalSwingImage;
    }


}
