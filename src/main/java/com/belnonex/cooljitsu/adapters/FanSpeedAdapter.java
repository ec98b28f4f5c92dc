/*
 * Binds a list of integer fan speeds into rows. Each row has a label and an image, both obtained
 * from FujitsuDeviceUtils for that speed value. List rows and drop-down rows share the same layout
 * and binding.
 */
package com.belnonex.cooljitsu.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.fglair.R;

import java.util.List;

public class FanSpeedAdapter extends ArrayAdapter<Integer> {
    List<Integer> fanSpeeds;

    public FanSpeedAdapter(Context context, int resource, List<Integer> objects){
        super(context, resource, objects);
        fanSpeeds = objects;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        return getCustomView(position, convertView, parent);

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(final int position, View convertView, ViewGroup parent){
        // The item is unboxed to int, so a null entry throws a NullPointerException.
        int fanSpeed = getItem(position);
        FanSpeedViewHolder holder;

        // A recycled row reuses the holder from its tag, so each bind only sets the text and the
        // image.
        if (convertView == null) {
            convertView = View.inflate(this.getContext(), R.layout.list_item_fanspeed, null);

            holder = new FanSpeedViewHolder();

            holder.fanSpeed = (TextView) convertView.findViewById(R.id.fanspeed_label);
            holder.fanSpeedImage = (ImageView) convertView.findViewById(R.id.fanspeed_Image);

        } else {
            holder = (FanSpeedViewHolder) convertView.getTag();
        }

        holder.fanSpeed.setText(FujitsuDeviceUtils.getFanSpeed(fanSpeed));
        holder.fanSpeedImage.setImageDrawable(FujitsuDeviceUtils.getFanSpeedImage(fanSpeed));

        // Stores the holder so the recycled-view branch can retrieve it on the next bind.
        convertView.setTag(holder);
        return convertView;
    }

    // View lookup caches
    public static class FanSpeedViewHolder {
        TextView fanSpeed;
        ImageView fanSpeedImage;
    }
}
