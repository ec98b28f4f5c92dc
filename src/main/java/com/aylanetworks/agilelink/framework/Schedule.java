/*
 * Wraps an AylaSchedule so screens can read and set its days and times as Calendar values, and
 * keeps its fetched actions beside it. Every Calendar getter goes through parse, which reads the
 * stored string in the schedule's time zone. Every setter goes through format, which writes in the
 * passed Calendar's own zone.
 */
package com.aylanetworks.agilelink.framework;

import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * An AylaSchedule with the time zone its times are read in (UTC when none) and the actions
 * fetched for it. The Calendar accessors convert to and from the schedule's strings: start date
 * "yyyy-MM-dd", times of day "HH:mm:ss".
 */
public class Schedule {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";

    private final AylaSchedule _schedule;
    private TimeZone _timeZone;
    private String _name;
    private AylaScheduleAction[] _scheduleActions;

    public Schedule(AylaSchedule schedule, TimeZone timeZone) {
        _schedule = schedule;
        _timeZone = timeZone;
    }

    public AylaSchedule getSchedule() {
        return _schedule;
    }

    /**
     * A name set here (e.g. for a placeholder row) wins over the wrapped schedule's name.
     */
    public String getName() {
        return _name != null ? _name : _schedule.getName();
    }

    public void setName(String name) {
        _name = name;
    }

    public boolean isActive() {
        return _schedule.isActive();
    }

    public void setActive(boolean active) {
        _schedule.setActive(active);
    }

    public void setTimeZone(TimeZone timeZone) {
        _timeZone = timeZone;
    }

    public AylaScheduleAction[] getScheduleActions() {
        return _scheduleActions;
    }

    public void setScheduleActions(AylaScheduleAction[] scheduleActions) {
        _scheduleActions = scheduleActions;
    }

    /**
     * Returns the same array as getScheduleActions.
     */
    public AylaScheduleAction[] getActions() {
        return _scheduleActions;
    }

    public Set<Integer> getDaysOfWeek() {
        // A TreeSet drops repeated days and returns them in ascending order; a schedule with no
        // days gives an empty set, not null.
        Set<Integer> days = new TreeSet<>();
        int[] daysOfWeek = _schedule.getDaysOfWeek();
        if (daysOfWeek != null) {
            for (int day : daysOfWeek) {
                days.add(day);
            }
        }
        return days;
    }

    public void setDaysOfWeek(Set<Integer> days) {
        int[] daysOfWeek = new int[days.size()];
        int i = 0;
        // Copying into a TreeSet stores the days in ascending order, whatever Set the caller
        // passes.
        for (int day : new TreeSet<>(days)) {
            daysOfWeek[i++] = day;
        }
        _schedule.setDaysOfWeek(daysOfWeek);
    }

    /**
     * Null while the schedule has no start date (an unused slot).
     */
    public Calendar getStartDate() {
        return parse(_schedule.getStartDate(), DATE_FORMAT);
    }

    public void setStartDate(Calendar startDate) {
        _schedule.setStartDate(format(startDate, DATE_FORMAT));
    }

    public Calendar getStartTimeEachDay() {
        return parse(_schedule.getStartTimeEachDay(), TIME_FORMAT);
    }

    public void setStartTimeEachDay(Calendar startTime) {
        _schedule.setStartTimeEachDay(format(startTime, TIME_FORMAT));
    }

    public Calendar getEndTimeEachDay() {
        return parse(_schedule.getEndTimeEachDay(), TIME_FORMAT);
    }

    private TimeZone timeZone() {
        return _timeZone != null ? _timeZone : TimeZone.getTimeZone("UTC");
    }

    private Calendar parse(String value, String pattern) {
        // Blank values and strings that don't match the pattern both give null, so callers can't
        // tell an unset field from an unreadable one.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(timeZone());
        // A time-only string leaves the date fields at the format's default, so "07:30:00" becomes
        // 07:30 on the first day of the epoch year in the schedule's zone.
        Calendar calendar = Calendar.getInstance(timeZone());
        try {
            calendar.setTime(dateFormat.parse(value.trim()));
        } catch (ParseException e) {
            return null;
        }
        return calendar;
    }

    private static String format(Calendar calendar, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        // The string is written in the Calendar's own zone, not the schedule's. Only Calendars in
        // the schedule's zone, such as those the getters return, round-trip unchanged.
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }
}
