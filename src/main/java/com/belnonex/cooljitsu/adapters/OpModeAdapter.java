/*
 * Binds a list of integer operation modes into rows with a single label. Each label's text comes
 * from TimerUtils.getOpModeString for that mode. List rows and drop-down rows share the same
 * layout and binding.
 */
package com.belnonex.cooljitsu.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.fglair.R;

import java.util.List;

public class OpModeAdapter extends ArrayAdapter<Integer> {
    List<Integer> opModes;

    public OpModeAdapter(Context context, int resource, List<Integer> objects){
        super(context, resource, objects);
        opModes = objects;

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
        int oMode = getItem(position);
        OpModeViewHolder holder;

        // A new row is inflated with a fresh holder. A recycled row returns the holder from the
        // tag set at the end of its last bind.
        if (convertView == null) {
            convertView = View.inflate(this.getContext(), R.layout.list_item_opmode, null);

            holder = new OpModeViewHolder();

            holder.opMode = (TextView) convertView.findViewById(R.id.op_mode);

        } else {
            holder = (OpModeViewHolder) convertView.getTag();
        }

        // Only the label changes on each bind.
        holder.opMode.setText(TimerUtils.getOpModeString(oMode));

        convertView.setTag(holder);
        return convertView;
    }

    // View lookup caches
    public static class OpModeViewHolder {
        TextView opMode;
    }
}
