/*
 * Builds a display time for a schedule's daily start. The cloud start time is joined to today's
 * date and a trailing Z to form a UTC date-time string, which is then parsed as UTC and formatted
 * in the device's time zone.
 */
package com.belnonex.cooljitsu.timers;

import android.content.Context;

import com.aylanetworks.agilelink.framework.Schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class to help with time conversions between cloud and device
 */

public class TimeConversionUtils
{
    public static String getStartTimeDisplayString(Schedule schedule, TimeZone deviceTimeZone, Context context)
    {
        // The date part only makes the text a parseable timestamp; the result shows just hour,
        // minute and the AM/PM marker.
        String startTimeUTC = getUTCDateTimeString(schedule.getSchedule().getStartTimeEachDay());

        return parseForDisplayString(startTimeUTC, deviceTimeZone, context);
    }

    private static String parseForDisplayString(String time, TimeZone deviceTimeZone, Context context)
    {
        Calendar deviceCal = Calendar.getInstance(deviceTimeZone);
        // Uses a 12-hour clock with an AM/PM marker in the default locale. Parsing reads the
        // UTC date-time string; formatting uses the device zone.
        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        displayFormat.setTimeZone(deviceTimeZone);
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        try
        {
            date = utcFormat.parse(time);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            // On a parse failure, the combined UTC string is returned unchanged, so callers show
            // the raw date-time text instead of a formatted time.
            return time;
        }
        deviceCal.setTime(date);

        return displayFormat.format(deviceCal.getTime());
    }

    /**
     * Example: a cloud time of "08:30:00" becomes today's date followed by "T08:30:00Z". Parsed as
     * UTC and shown for a UTC+2 device zone, that gives "10:30 AM" under an English locale.
     */
    private static String getUTCDateTimeString(String timeStringCloud)
    {
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateParsed = df.format(now);
        return dateParsed + "T" + timeStringCloud + "Z";
    }

    public static String getDateTimeString(TimeZone timeZone)
    {
        return null;
    }
}
