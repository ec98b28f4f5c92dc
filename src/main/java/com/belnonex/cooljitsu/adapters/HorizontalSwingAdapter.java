/*
 * Builds rows for horizontal airflow choices and draws each position's angle on a
 * FanSettingsArrow. Every row looks up its angle in the first map of the given list, keyed by
 * 1-based position, while the row count is the list's size as ArrayAdapter counts it. A row with
 * no angle entry becomes a swing row, showing an image in place of the arrow, when
 * DeviceCapabilitiesUtils reports capability 2048 for the current device. That capability is read
 * from FujitsuDataModel on every bind.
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

public class HorizontalSwingAdapter extends ArrayAdapter<HashMap<Integer, Float>> {

    HashMap<Integer, Float> swingPositions;
    List totalPositions;
    /**
     * Holds the list's size as it was at construction.
     */
    int i;

    public HorizontalSwingAdapter(Context context, int resource, List<HashMap<Integer, Float>> objects){
        super(context, resource, objects);
        // Throws if the list is empty. Only this first map is read when binding.
        swingPositions = objects.get(0);
        totalPositions= objects;
        Log.e("swing positions ", swingPositions.toString());
        i = objects.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        return getCustomView(position, convertView, parent);

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        // Keys in the map are 1-based, so position 0 reads key 1. With {1=30.0, 2=60.0}, row 0
        // shows the label 1 and an arrow at 30.0.
        Float swingPosition = swingPositions.get(position + 1);
        HorizontalAirflowViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(this.getContext(), R.layout.list_item_horizontal_airflow, null);

            holder = new HorizontalAirflowViewHolder();

            holder.horizontalSwingPosition = (TextView) convertView.findViewById(R.id.horizontal_airflow_label2);
            holder.horizontalFanDirectionLabel = (TextView) convertView.findViewById(R.id.horizontal_airflow_label);
            holder.horizontalFanSettingArrow = (FanSettingsArrow) convertView.findViewById(R.id.swing_horizontal_arc);
            // Applied once per inflated view, not on every bind.
            holder.horizontalFanSettingArrow.directionSelected(1);
            holder.horizontalSwingImage = (ImageView) convertView.findViewById(R.id.horizontal_swing_image);



            // A missing position entry stands for the swing option when the device supports it
            if((swingPositions.get(position + 1)== null) &&
                    (DeviceCapabilitiesUtils.isDevCapSupported(FujitsuDataModel.getInstance().getCurrentDevice().
                            getDeviceCapabilities(), 2048) )){
                holder.horizontalSwingPosition.setText(MainActivity.getInstance().getString(R.string.swing));
                holder.horizontalFanSettingArrow.setVisibility(View.INVISIBLE);
                holder.horizontalSwingImage.setVisibility(View.VISIBLE);
				holder.horizontalFanDirectionLabel.setVisibility(View.INVISIBLE);
            }else {
                // This branch leaves the arrow and image visibility alone; the block below sets
                // them on every bind.
                holder.horizontalSwingPosition.setText(String.valueOf(position + 1));
                holder.horizontalFanSettingArrow.angleSelected(swingPosition);
				holder.horizontalFanDirectionLabel.setVisibility(View.VISIBLE);
            }

        } else {
            holder = (HorizontalAirflowViewHolder) convertView.getTag();
        }


        // Runs for new and recycled rows alike. Unlike the branch above, it also resets the arrow
        // and image visibility, so a recycled swing row is restored as a position row and the
        // other way round.
        if((swingPositions.get(position + 1)== null) && (DeviceCapabilitiesUtils.isDevCapSupported(FujitsuDataModel.getInstance()
                .getCurrentDevice().getDeviceCapabilities(), 2048))){
            holder.horizontalSwingPosition.setText(MainActivity.getInstance().getString(R.string.swing));
            holder.horizontalFanSettingArrow.setVisibility(View.INVISIBLE);
            holder.horizontalSwingImage.setVisibility(View.VISIBLE);
			holder.horizontalFanDirectionLabel.setVisibility(View.INVISIBLE);
        }else {
            holder.horizontalSwingPosition.setText(String.valueOf(position + 1));
            holder.horizontalFanSettingArrow.angleSelected(swingPosition);
            holder.horizontalFanSettingArrow.setVisibility(View.VISIBLE);
            holder.horizontalSwingImage.setVisibility(View.INVISIBLE);
			holder.horizontalFanDirectionLabel.setVisibility(View.VISIBLE);
        }


        // Stores the holder so the recycled-view branch can retrieve it on the next bind.
        convertView.setTag(holder);

        return convertView;
    }

    // View lookup caches
    public static class HorizontalAirflowViewHolder {

        TextView horizontalSwingPosition;
        TextView horizontalFanDirectionLabel;
        FanSettingsArrow horizontalFanSettingArrow;
        ImageView horizontalSwingImage;

    }

}
