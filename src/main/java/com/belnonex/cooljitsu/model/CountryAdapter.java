package com.belnonex.cooljitsu.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aylanetworks.agilelink.framework.Logger;
import com.belnonex.cooljitsu.Utils.RegionUtils;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the items made at construction, and every view reads that copy, so later
 * changes to the passed list or to the adapter's contents are not shown.
 */
public class CountryAdapter extends ArrayAdapter {

    private Context context;
    List<String> countries= new ArrayList<String>();
    public CountryAdapter(Context context, int resourceId, List<String> items) {
        super(context, resourceId, items);
        this.context = context;
        countries.addAll(items);
        Logger.logDebug("Countrys",countries.toString());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       return getCustomView(position, convertView, parent);

    }

    // The view for the dropdown items
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Both the closed spinner and its dropdown rows use this single layout. Position must be
     * within countries.
     */
    public View getCustomView(int position, View view, ViewGroup parent) {
        CountryViewHolder mViewHolder;
        if (view == null) {
                // Inflated with no parent, so no layout params from the spinner are applied.
                view = View.inflate(getContext(), R.layout.country_selection_spinner, null);
                mViewHolder = new CountryViewHolder();
                mViewHolder.countryView = (TextView) view.findViewById(R.id.spinner_text);
                mViewHolder.countryFlag = (ImageView) view.findViewById(R.id.countryFlag);
            } else {
                mViewHolder = (CountryViewHolder) view.getTag();
            }
        mViewHolder.countryView.setText(countries.get(position));
        mViewHolder.countryFlag.setImageDrawable(RegionUtils.getDrawableResource(countries.get(position), context));
            // The tag is set after binding so a view inflated here already carries its holder when
            // it comes back as convertView and the else branch reads it.
            view.setTag(mViewHolder);
            return view;
        }




    /**
     * Class used to hold our views for the spinner item. Reduces the number of findViewById calls
     * needed when the system is recycling our inflated dropDownItem layout
     */
    public static class CountryViewHolder {
        // TextView used to show the country
        TextView countryView;
        // ImageView used to show the flag image
        ImageView countryFlag;
    }

}
