/*
 * Shows a list of time zone strings in a RecyclerView, one text row per entry, and reports the
 * string of a tapped row to the listener passed to the constructor. filterList swaps in a new list
 * and redraws every row. The click handler reads from the current list at click time, so it
 * resolves against whatever list was last supplied.
 */
package com.belnonex.cooljitsu.timers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnonex.fglair.R;

import java.util.List;

/**
 * RecyclerView Adapter for available timezone selections.
 */

public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder>
{
    private Context context;
    private List<String> timezones;
    private TimeZoneListener timeZoneListener;


    public interface TimeZoneListener
    {
        void onTimeZoneSelected(String timezone);
    }

    /**
     * The list is stored by reference, so changes the caller makes to it appear on the next bind.
     */
    public TimeZoneAdapter(Context context, List<String> timezones, TimeZoneListener timeZoneListener)
    {
        this.context = context;
        this.timezones = timezones;
        this.timeZoneListener = timeZoneListener;
    }

    @Override
    public TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView = inflater.inflate(R.layout.list_item_time_zone, parent, false);

        return new TimeZoneViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TimeZoneViewHolder holder, int position)
    {
        String temp = timezones.get(position);
        holder.timeZoneTextView.setText(temp);
    }

    @Override
    public int getItemCount()
    {
        return timezones.size();
    }

    class TimeZoneViewHolder extends RecyclerView.ViewHolder
    {
        TextView timeZoneTextView;

        TimeZoneViewHolder(View view)
        {
            super(view);

            timeZoneTextView = (TextView) view.findViewById(R.id.time_zone_text_view);
            // The listener is set once, when the holder is created. Because holders are reused for
            // other rows, it looks up the position at click time with getAdapterPosition instead
            // of capturing the bound position.
            timeZoneTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    timeZoneListener.onTimeZoneSelected(timezones.get(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * notifyDataSetChanged rebinds all rows rather than computing differences. The new list also
     * becomes the source for getItemCount and for clicks.
     */
    public void filterList(List<String> timezones)
    {
        this.timezones = timezones;

        notifyDataSetChanged();
    }
}
