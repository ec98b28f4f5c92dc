/*
 * Lists zones by title, one row per title, with the number of outlets the given device reports for
 * that zone. The list and its drop-down share getCustomView, which inflates a row and keeps its
 * two text views in a holder stored as the view's tag.
 */
package com.belnonex.cooljitsu.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the available zones and their number of outlets
 *
 */
public class ZonesListAdapter extends ArrayAdapter<String> {
    private static final String LOG_TAG = "Zone List Adapter";
    /**
     * The constructor casts the given list, so it must be an ArrayList or construction fails with
     * a ClassCastException.
     */
    ArrayList<String> zoneTitles;

    /**
     * Source of outlet counts; it must not be null, since every row asks it for a count.
     */
    private FujitsuDevice fujitsuDevice;


    public ZonesListAdapter(Context context, int textViewResourceId,
                            List<String> objects, FujitsuDevice givenDevice) {
        super(context, textViewResourceId, objects);
        zoneTitles = (ArrayList<String>) objects;

        fujitsuDevice = givenDevice;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }


    /**
     * Row position maps to a 1-based zone number: row 0 shows the outlets of zone 1, row 2 those
     * of zone 3.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        //get the actual data
        String displayString = getItem(position);

        ZoneListHolder holder;

        if (convertView == null) {
            view = View.inflate(getContext(), R.layout.list_item_zone_setup, null);
            holder = new ZoneListHolder();

            holder.zoneNameTV = (TextView) view.findViewById(R.id.zone_name_textView);
            holder.numOfOutletsTV = (TextView) view.findViewById(R.id.number_of_outlets);

        } else {
            // Recycled views carry their holder in the tag set below, so the text views are not
            // looked up again.
            holder = (ZoneListHolder) view.getTag();
        }

        holder.zoneNameTV.setText(displayString);
        holder.numOfOutletsTV.setText(String.valueOf(fujitsuDevice.getNumberOfOutletsForZone(position+1)));
        view.setTag(holder);
        return view;
    }

    /**
     * View holder used when displaying a zone
     */
    public static class ZoneListHolder {
        TextView zoneNameTV;
        TextView numOfOutletsTV;


    }
}
