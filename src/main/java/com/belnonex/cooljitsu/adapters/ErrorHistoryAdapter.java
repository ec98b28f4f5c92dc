/*
 * Shows a device's error history. Each row formats a datapoint's UTC creation time in the current
 * device's time zone, then uses the datapoint's integer value to look up an error hex code and a
 * description in the temperature database adapter. The constructor reads the database adapter and
 * the time zone from FujitsuDataModel, and every bind uses both. The time zone is static, so every
 * instance formats times with the zone of the most recently constructed adapter.
 */
package com.belnonex.cooljitsu.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.TemperatureDatabaseAdapter;
import com.belnonex.fglair.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Adapter for holding Error Codes and their time stamps
 * along with their Error description (text)
 */
public class ErrorHistoryAdapter extends RecyclerView.Adapter<ErrorHistoryAdapter.ErrorViewHolder> {

    /**
     * Read by position on bind and for the item count, so it must not be null.
     */
    private List<AylaDatapoint> errorHistoryDataPoints;
    private TemperatureDatabaseAdapter databaseAdapter;

    /**
     * Read from the current device each time an adapter is created, so a current device must
     * exist then.
     */
    private static TimeZone timeZone;
    private static DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa",Locale.getDefault());

    class ErrorViewHolder extends RecyclerView.ViewHolder {

        TextView dateTimeTextView;
        TextView errorCodeTextView;
        TextView errorNameTextView;

        ErrorViewHolder(View itemView) {
            super(itemView);
            dateTimeTextView = (TextView) itemView.findViewById(R.id.dateTimeTextView);
            errorCodeTextView = (TextView) itemView.findViewById(R.id.errorCodeTextView);
            errorNameTextView = (TextView) itemView.findViewById(R.id.errorNameTextView);
        }


    }

    public ErrorHistoryAdapter(List<AylaDatapoint> errorHistoryDataPoints) {
        this.errorHistoryDataPoints = errorHistoryDataPoints;

        FujitsuDataModel dataModel = FujitsuDataModel.getInstance();
        databaseAdapter = dataModel.getDatabaseAdapter(AgileLinkApplication.getAppContext());
        // A current device must exist. The zone is read only here, so a later change of device
        // zone shows up only in a newly built adapter.
        timeZone = dataModel.getCurrentDevice().getDeviceTimeZone();
    }

    @NonNull
    @Override
    public ErrorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_error_history, parent, false);
        return new ErrorViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ErrorViewHolder holder, int position) {

        AylaDatapoint dataPoint = errorHistoryDataPoints.get(position);

        // A null entry leaves the row's text unchanged, which for a recycled holder means the
        // previous row's text.
        if (dataPoint != null) {

            holder.dateTimeTextView.setText(getDisplayStringJava8(dataPoint.createdAt, timeZone));
            // The value is parsed as a decimal int, and a non-numeric value throws
            // NumberFormatException. The same code keys both lookups.
            holder.errorCodeTextView.setText(databaseAdapter.getErrorHexValue(Integer.parseInt(dataPoint.getValue().toString())));
            holder.errorNameTextView.setText(databaseAdapter.getErrorString(Integer.parseInt(dataPoint.getValue().toString())));
        }
    }

    //Formats a UTC time stamp for display in the given time zone. The expected date format is yyyy-MM-ddTHH:mm:ssZ
    static private String getDisplayStringJava8(String startTimeEachDay, TimeZone timeZone) {

        // The trailing Z is matched as a literal, so the text is parsed as a plain local time and
        // then pinned to UTC on the next line. Text in any other format throws a
        // DateTimeParseException.
        LocalDateTime oldDate = LocalDateTime.parse(startTimeEachDay,
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        ZonedDateTime utcDate = ZonedDateTime.of(oldDate,ZoneId.of("UTC"));

        //Convert UTC Time to the device time zone
        ZonedDateTime timeInCurrentZone = utcDate.withZoneSameInstant(ZoneId.of(timeZone.getID()));
        // The instant stays the same and only the clock shifts: 14:30:00 UTC in a zone at UTC+2
        // shows as 04:30:00 PM.
        String timeAndZoneString = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a").format(timeInCurrentZone);

        //Mark times shown in a UTC zone
        if (timeZone.getID().contains("UTC")) {

            // The check looks at the zone ID's text, so any ID containing "UTC" gets this suffix
            // and other zones get no zone label.
            timeAndZoneString = timeAndZoneString + " UTC";
        }

        Log.e("Error History Adapter ",timeAndZoneString);

        return timeAndZoneString;
    }

    @Override
    public int getItemCount() {
        return errorHistoryDataPoints.size();
    }
}
