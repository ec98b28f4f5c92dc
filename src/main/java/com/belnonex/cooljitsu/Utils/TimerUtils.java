/*
 * Manages a device's two weekly on/off timers, meaning their schedule lists and master switches,
 * and converts schedule times between UTC strings and the device's local time. fetchScheduleList
 * gets the schedules, and sortSchedules orders each timer's list and appends an add-entry
 * sentinel; the result reaches the ScheduleListener as a map keyed by WeeklyTimer. Master switch
 * changes go through RulesEngine and then a property update, and turning one timer on turns the
 * other off. The isPropertyBeingSet flag is shared with deviceChanged so that device callbacks are
 * not reported while the app is writing a master timer. startListening registers this object for
 * device changes and stopListening removes it.
 */
package com.belnonex.cooljitsu.Utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.Schedule;
import com.aylanetworks.agilelink.framework.ViewModel;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaTimeZone;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.RulesEngine;
import com.belnonex.cooljitsu.model.RulesErrorMessage;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class TimerUtils implements AylaDevice.DeviceChangeListener {


    /**
     * Shared by all callers and used in two ways: getFormatedDateFortheCloud formats with it and
     * getCloudValue parses with it. Its trailing Z writes a numeric offset such as +0200, so
     * parsing recovers the exact instant whatever zone the formatter holds.
     */
    private static DateFormat _dateFormatHMSYMD = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss Z", Locale.US);
    // Standard time format for generating display strings for a device
    private static DateFormat _dateFormatForDisplayHMS = new SimpleDateFormat(
            "HH:mm:ss", Locale.US);

    // Standard time format for generating display strings for a device
    private static DateFormat _dateFormatForDisplayhms = new SimpleDateFormat(
            "hh:mm a", Locale.getDefault());
    /**
     * Name given to the sentinel Schedule that sortSchedules appends to each list.
     */
    public static final String ADD_SCHEDULE = "add_schedule";
    /**
     * The single wait dialog this instance owns; showWaitDialog replaces it and dismissWaitDialog
     * clears it.
     */
    Dialog _progressDialog;
    /**
     * True from handleMasterSwitchToggle until the update chain finishes; while it is true,
     * deviceChanged does not forward master timer changes.
     */
    private boolean isPropertyBeingSet = false;
    /**
     * Guards the fetch callback so that only the first response after fetchScheduleList is sorted
     * and sent.
     */
    private boolean mSchedulesAlreadyFetched;
    private ScheduleListener scheduleListener;
    public static final String LOG_TAG = "timer utils";
    private FujitsuDevice fujitsuDevice;

    /**
     * The ZonedDateTime moves to UTC with withZoneSameInstant, which keeps the instant, so the
     * result is the current UTC time of day as HH:mm:ss whatever zone is passed.
     */
    public static String getCurrentTime(TimeZone timeZone) {
        Instant now = Instant.now();
        ZonedDateTime deviceZonedDateTime = ZonedDateTime.ofInstant(now, ZoneId.of(timeZone.getID()));
        ZonedDateTime zonedDateTimeUTC = deviceZonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));
        return DateTimeFormatter.ofPattern("HH:mm:ss").format(zonedDateTimeUTC);
    }

    /**
     * Map keys for the two timers: WEEKLY_TIMER1 goes with master_timer_on_off_1 and WEEKLY_TIMER2
     * with master_timer_on_off_2.
     */
    public enum WeeklyTimer {
        WEEKLY_TIMER1, WEEKLY_TIMER2
    }


    /**
     * Both arguments are stored as given; a null device turns fetchScheduleList and the listening
     * methods into no-ops.
     */
    public TimerUtils(FujitsuDevice fujitsuDevice, ScheduleListener listener) {
        this.scheduleListener = listener;
        this.fujitsuDevice = fujitsuDevice;
    }

    /**
     * The flag is reset before each request. The success callback ignores the AylaSchedule array
     * and refreshes the cache through MainActivity, then sorts the device's own weekly-timer
     * lists. A failure reports a null map with an error message.
     */
    public void fetchScheduleList() {
        mSchedulesAlreadyFetched = false;
        if (fujitsuDevice != null) {
            fujitsuDevice.fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {
                    if (!mSchedulesAlreadyFetched) {
                        mSchedulesAlreadyFetched = true;
                        MainActivity.updateScheduleCache(fujitsuDevice.getDeviceKey());
                        sortAndSendUpSchedules();
                    } else {
                        Log.e(TimerUtils.LOG_TAG, "Schedules already fetched");
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError aylaError) {
                    if (scheduleListener != null) {
                        RulesErrorMessage errorMessage = new RulesErrorMessage("placeholder", null);
                        scheduleListener.onActiveSchedulesFetched(null, errorMessage);
                    }
                }
            });
        }
    }


    /**
     * Builds a map with one sorted list per timer, each list ending with the add sentinel, and
     * passes it to the listener with a null error.
     */
    private void sortAndSendUpSchedules() {

        HashMap<TimerUtils.WeeklyTimer, List<Schedule>> activeSchedules = new HashMap<>();
        activeSchedules.put(WeeklyTimer.WEEKLY_TIMER1, sortSchedules("master_timer_on_off_1", fujitsuDevice.getWeeklyTime1Schedules()));
        activeSchedules.put(WeeklyTimer.WEEKLY_TIMER2, sortSchedules("master_timer_on_off_2", fujitsuDevice.getWeeklyTime2Schedules()));

        if (scheduleListener != null) {
            scheduleListener.onActiveSchedulesFetched(activeSchedules, null);
        }
    }

    /**
     * A non-empty list is sorted in place by device-local start time. For example, UTC starts
     * 23:00:00 and 01:00:00 in a UTC+2 zone become 01:00 and 03:00, so the 23:00:00 entry sorts
     * first. The sentinel is appended only while the list holds fewer than 28 schedules. A null or
     * empty list yields a fresh list holding only the sentinel, and if that timer's master switch
     * is on it is also switched off, with only a log entry as the result.
     */
    private List<Schedule> sortSchedules(final String timer, List<Schedule> weeklyTimerSchedules) {
        List<Schedule> sortedList;
        boolean appTimer;
        if (weeklyTimerSchedules != null && !weeklyTimerSchedules.isEmpty()) {
            fujitsuDevice.getDeviceTimeZone();
            Collections.sort(weeklyTimerSchedules, new Comparator<Schedule>() {
                @Override
                public int compare(Schedule o1, Schedule o2) {
                    return getLocalTime(o1, fujitsuDevice.getDeviceTimeZone()).
                            compareTo(getLocalTime(o2, fujitsuDevice.getDeviceTimeZone()));
                }
            });
            if(weeklyTimerSchedules.size() < 28) {
                weeklyTimerSchedules.add(getAddSchedule());
            }
            sortedList = weeklyTimerSchedules;
        } else {
            if (timer.equals("master_timer_on_off_1")) {
                appTimer = fujitsuDevice.getMasterWeeklyTimer1();
            } else {
                appTimer = fujitsuDevice.getMasterWeeklyTimer2();
            }
            if (appTimer) {
                fujitsuDevice.updateProperty(timer, false, new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String s, String s1, boolean b) {
                        AylaLog.d(LOG_TAG, "Silently updated timer to false, no schedules " + timer);
                    }

                    @Override
                    public void onPropertyChanged(String s) {

                    }
                });
            }
            List<Schedule> weeklyTimerSchedules1 = new ArrayList<>();
            weeklyTimerSchedules1.add(getAddSchedule());
            sortedList = weeklyTimerSchedules1;
        }
        return sortedList;
    }

    /**
     * The sentinel carries an empty AylaSchedule. Callers pick it out by its ADD_SCHEDULE name and
     * by the start date set below.
     */
    private Schedule getAddSchedule() {
        AylaSchedule aylaSchedule = new AylaSchedule();
        Schedule schedule = new Schedule(aylaSchedule, null);
        schedule.setName(ADD_SCHEDULE);
        schedule.setActive(true);
        /*Calendar.getInstance returns the calendar with current date and current time.
        set the date field with 1 and year with some arbitrary int so that we can differentiate the
        add from the others
        */
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 1);
        c.set(Calendar.YEAR, 3000);
        schedule.setStartTimeEachDay(c);
        return schedule;
    }

    /**
     * The listener is replaced even when there is no device to register with.
     */
    public void startListening(ScheduleListener callback) {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        this.scheduleListener = callback;
    }

    /**
     * The listener is cleared only when a device is present, so after a null-device construction
     * the previous callback stays set.
     */
    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
            scheduleListener = null;
        }
    }

    /**
     * Callback target for every asynchronous result in this class; onActiveSchedulesFetched
     * receives either a schedule map or an error message, and in each call here the other argument
     * is null.
     */
    public interface ScheduleListener {
        void onActiveSchedulesFetched(HashMap<WeeklyTimer, List<Schedule>> schedules, RulesErrorMessage errorMessage);

        void onMasterTimerUpdated(String timerPropName, boolean status);

        void onTimeZoneSetForDevice(boolean isTiemZoneSet);
    }


    /**
     * Static path that uses MainActivity's wait dialog instead of this class's own. When a timer
     * is successfully switched on, the listener hears nothing for it; instead the opposite timer
     * is set to !value, which is false, and only that property's result is reported. Switching
     * off, or any failed update, reports the requested property and status directly.
     */
    public static void toggleMasterTimerWithEcho(final FujitsuDevice fujitsuDevice, final String timerPropName, final boolean value, final ScheduleListener listener) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        fujitsuDevice.updateProperty(timerPropName, value, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyName, boolean status) {
                if (status && value) {
                    //turn off rather async than wait for a response.
                    if (propertyName.equals("master_timer_on_off_1")) {
                        turnOffMasterTimerWithoutEcho(fujitsuDevice, "master_timer_on_off_2", value, listener);
                    } else {
                        turnOffMasterTimerWithoutEcho(fujitsuDevice, "master_timer_on_off_1", value, listener);
                    }

                } else {
                    listener.onMasterTimerUpdated(timerPropName, status);
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * Uses setProperty rather than updateProperty, so the report follows the set call's completion
     * and success means the error is null.
     */
    private static void turnOffMasterTimerWithoutEcho(FujitsuDevice fujitsuDevice, final String propName, final boolean value, final ScheduleListener listener) {
        fujitsuDevice.setProperty(propName, !value, new ViewModel.SetDatapointListener() {
            @Override
            public void setDatapointComplete(AylaDatapoint newDatapoint, AylaError error) {
                super.setDatapointComplete(newDatapoint, error);
                listener.onMasterTimerUpdated(propName, error == null);
            }
        });
    }

    /**
     * When the fetched zone has no tzId, the device falls back to UTC and the listener gets false.
     * On a fetch error the listener gets false and the device's stored zone is left unchanged.
     */
    public static void isTimeZoneSetForDevice(final FujitsuDevice fujitsuDevice, final ScheduleListener timeZoneListener) {
        AylaDevice device = fujitsuDevice.getDevice();
        device.fetchTimeZone(new Response.Listener<AylaTimeZone>() {
            @Override
            public void onResponse(AylaTimeZone aylaTimeZone) {
                if (aylaTimeZone.tzId == null) {
                    fujitsuDevice.setDeviceTimeZone(TimeZone.getTimeZone("UTC"));
                    timeZoneListener.onTimeZoneSetForDevice(false);
                } else {

                    fujitsuDevice.setDeviceTimeZone(TimeZone.getTimeZone(aylaTimeZone.tzId));
                    timeZoneListener.onTimeZoneSetForDevice(true);
                }

            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                timeZoneListener.onTimeZoneSetForDevice(false);
            }
        });
    }

    /**
     * Formats the calendar's time with the system 24-hour setting: 14:05 in 24-hour mode, or 2:05
     * followed by the AM/PM marker otherwise. The hour is not zero-padded, unlike
     * getDisplayStringJava8.
     */
    public static String getScheduleString(final Calendar calendar) {
        String dateString;
        if (android.text.format.DateFormat.is24HourFormat(MainActivity.getInstance())) {
            dateString = (String) android.text.format.DateFormat.format("HH:mm", calendar.getTime());
        } else {
            dateString = (String) android.text.format.DateFormat.format("h:mm aaa", calendar.getTime());
        }
        return dateString;
    }

    @Override
    public void deviceChanged(AylaDevice aylaDevice, Change change) {
        if (scheduleListener != null && change instanceof PropertyChange) {
            PropertyChange propertyChange = (PropertyChange) change;
            Set<String> changedFields = propertyChange.getChangedFieldNames();
            if (changedFields.contains("value")) {
                if (!isPropertyBeingSet) {
                    if (propertyChange.getPropertyName().equals("master_timer_on_off_1")) {
                        scheduleListener.onMasterTimerUpdated("master_timer_on_off_1", true);
                    } else if (propertyChange.getPropertyName().equals("master_timer_on_off_2")) {
                        scheduleListener.onMasterTimerUpdated("master_timer_on_off_2", true);
                    }
                }

            }
        }

    }

    @Override
    public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice aylaDevice, boolean b, AylaError aylaError) {

    }

    /**
     * Maps an operation mode code to display text. Code 1 returns the literal "ON" instead of a
     * resource, and any unlisted code, such as 9, returns the unknown-mode string followed by a
     * space and 9.
     */
    public static String getOpModeString(int opMode) {
        String opModeString;

        Context context = AgileLinkApplication.getAppContext();

        switch(opMode) {
            case 2:
                opModeString = context.getString(R.string.op_mode_auto);
                break;
            case 3:
                opModeString = context.getString(R.string.op_mode_cool);
                break;
            case 4:
                opModeString = context.getString(R.string.op_mode_dry);
                break;
            case 5:
                opModeString = context.getString(R.string.op_mode_fan);
                break;
            case 6:
                opModeString = context.getString(R.string.op_mode_heat);
                break;
            case 1:
                opModeString = "ON";
                break;
            case 0:
                opModeString = context.getString(R.string.op_mode_off);
                break;
            default:
                opModeString = context.getString(R.string.op_mode_unk) + " " + opMode;
                break;
        }
        return opModeString;
    }


    /**
     * Returns an empty set when the schedule has no day array. Repeated day values collapse into
     * one entry, and the sorted array order does not carry over to the HashSet.
     */
    public static Set<Integer> getDaysOfWeekSorted(Schedule mSchedule) {
        // Sort and store the days of week in a set.
        int[] daysIntArray = mSchedule.getSchedule().getDaysOfWeek();
        Set<Integer> daysSet;
        if (daysIntArray != null){
            Arrays.sort(daysIntArray);
            daysSet = new HashSet<>();
            for (int aDaysIntArray : daysIntArray) {
                daysSet.add(aDaysIntArray);
            }
        }else {
            daysSet = new HashSet<>();
        }

        return daysSet;
    }

    // Converts a local hour and minute in the given time zone to a UTC HH:mm:ss string
    public static String getTimeStringForTheCloud(int hourofDay, int min, TimeZone timeZone, boolean start) {
        // Example: 8:00 in a UTC+2 zone gives "06:00:00" for a start time. Passing start as false
        // sets the seconds to 30, which gives "06:00:30".
        return getCloudValue(getFormatedDateFortheCloud(hourofDay, min, timeZone, start));
    }

    /**
     * The parse reads the offset written into the string, and the result is then formatted in UTC
     * as HH:mm:ss. On a ParseException the stack trace is printed and an empty string is returned.
     */
    private static String getCloudValue(String dateString) {
        String retString = "";
        _dateFormatForDisplayHMS.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date convertedDate = _dateFormatHMSYMD.parse(dateString);
            retString = _dateFormatForDisplayHMS.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return retString;
    }

    /**
     * Builds today's calendar with the given hour and minute and zero or thirty seconds. It sets
     * the zone before getTime, then formats through the shared formatter after setting that
     * formatter to the same zone, so the output carries the matching offset.
     */
    private static String getFormatedDateFortheCloud(int hour, int min, TimeZone timeZone, boolean isStartTime) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        if(isStartTime) {
            calendar.set(Calendar.SECOND, 0);
        }
        else {
            calendar.set(Calendar.SECOND, 30);
        }
        calendar.setTimeZone(timeZone);

        _dateFormatHMSYMD.setTimeZone(timeZone);
        return _dateFormatHMSYMD.format(calendar.getTime());
    }


    /**
     * Chooses the start or end time string of the schedule and renders it in the device zone for
     * display.
     */
    public static String getTimeEachDayDisplayString(Schedule mSchedule, TimeZone timeZone, boolean isforStartTime) {
        if (isforStartTime) {
            return getDisplayStringJava8(mSchedule.getSchedule().getStartTimeEachDay(), timeZone);
        } else {
            return getDisplayStringJava8(mSchedule.getSchedule().getEndTimeEachDay(), timeZone);
        }
    }


    /**
     * Treats the stored start time as a UTC wall time on today's date and converts it to the
     * device zone. Today's date decides which daylight-saving offset applies; for example,
     * 14:30:00 in a zone four hours behind UTC gives 10:30. sortSchedules uses this value as its
     * sort key.
     */
    public static LocalTime getLocalTime(Schedule schedule, TimeZone timeZone) {
        String timerString = schedule.getSchedule().getStartTimeEachDay();
        LocalDateTime localDateTime = LocalDateTime.of(LocalDate.now(), LocalTime.parse(timerString, DateTimeFormatter.ofPattern("HH:mm:ss")));
        ZonedDateTime utcDateTime = ZonedDateTime.of(localDateTime, ZoneId.of("UTC"));
        ZonedDateTime deviceDateTime = utcDateTime.withZoneSameInstant(ZoneId.of(timeZone.getID()));
        return deviceDateTime.toLocalTime();
    }

    /**
     * Same conversion as getLocalTime, applied to the end time string.
     */
    public static LocalTime getLocalEndTime(Schedule schedule, TimeZone timeZone) {
        String timerString = schedule.getSchedule().getEndTimeEachDay();
        LocalDateTime localDateTime = LocalDateTime.of(LocalDate.now(), LocalTime.parse(timerString, DateTimeFormatter.ofPattern("HH:mm:ss")));
        ZonedDateTime utcDateTime = ZonedDateTime.of(localDateTime, ZoneId.of("UTC"));
        ZonedDateTime deviceDateTime = utcDateTime.withZoneSameInstant(ZoneId.of(timeZone.getID()));
        return deviceDateTime.toLocalTime();
    }


    /**
     * Converts a UTC HH:mm:ss string to the device zone on today's date, then formats it with the
     * system 24-hour setting. For example, 14:30:00 in a UTC+2 zone gives 16:30 in 24-hour mode or
     * 04:30 PM in 12-hour mode, because hh zero-pads the hour.
     */
    private static String getDisplayStringJava8(String timeString, TimeZone timeZone) {
        LocalDateTime localDateTime = LocalDateTime.of(LocalDate.now(), LocalTime.parse(timeString, DateTimeFormatter.ofPattern("HH:mm:ss")));
        ZonedDateTime utcDateTime = ZonedDateTime.of(localDateTime, ZoneId.of("UTC"));
        ZonedDateTime deviceDateTime = utcDateTime.withZoneSameInstant(ZoneId.of(timeZone.getID()));
        if (android.text.format.DateFormat.is24HourFormat(MainActivity.getInstance())) {
            return DateTimeFormatter.ofPattern("HH:mm").format(deviceDateTime);
        }else {
            return DateTimeFormatter.ofPattern("hh:mm a").format(deviceDateTime);
        }
    }


    /**
     * groupPosition 0 selects master_timer_on_off_1 and any other value selects
     * master_timer_on_off_2. The flag is raised before the rules check so that device echoes from
     * the write are not forwarded. If the rules reject the change, the flag is cleared, the wait
     * dialog is closed and the rule's title and message are shown as an alert.
     */
    public void handleMasterSwitchToggle(final FujitsuDevice fujitsuDevice, final int groupPosition, final boolean isChecked, final ScheduleListener listener) {
        showWaitDialog(R.string.working_title, R.string.please_wait);
        isPropertyBeingSet = true;
        RulesEngine.getInstance().checkRules(fujitsuDevice, "master_timer_on_off_1", isChecked, new RulesEngine.RulesListener() {
            @Override
            public void onRulesCheckComplete(RulesErrorMessage errorMessage) {
                if (errorMessage == null) {
                    if (groupPosition == 0) {
                        updateMasterTimer("master_timer_on_off_1", isChecked, fujitsuDevice, listener);
                    } else {
                        updateMasterTimer("master_timer_on_off_2", isChecked, fujitsuDevice, listener);
                    }
                }
                else {
                    isPropertyBeingSet = false;
                    dismissWaitDialog();
                    MainActivity.getInstance().showAlertDialog(errorMessage.getTitle(),errorMessage.getMessage(),true);
                }
            }
        });
    }


    /**
     * Switches the selected timer off only if it is currently on; when it is already off, success
     * is reported at once without writing. A rules rejection closes the wait dialog and reports
     * master_timer_on_off_1 as failed, whichever group was selected.
     */
    public void turnOffMasterTimerSilently(final FujitsuDevice fujitsuDevice, final int groupPosition, final ScheduleListener listener) {
        RulesEngine.getInstance().checkRules(fujitsuDevice, "master_timer_on_off_1", false, new RulesEngine.RulesListener() {
            @Override
            public void onRulesCheckComplete(RulesErrorMessage errorMessage) {
                if (errorMessage == null) {
                    if (groupPosition == 0) {
                        if(fujitsuDevice.getMasterWeeklyTimer1()) {
                            updateMasterTimer("master_timer_on_off_1", false, fujitsuDevice, listener);
                        }
                        else {
                            listener.onMasterTimerUpdated("master_timer_on_off_1",true);
                        }
                    } else {
                        if(fujitsuDevice.getMasterWeeklyTimer2()) {
                            updateMasterTimer("master_timer_on_off_2", false, fujitsuDevice, listener);
                        }else {
                            listener.onMasterTimerUpdated("master_timer_on_off_2",true);
                        }
                    }
                }
                else {
                    dismissWaitDialog();
                    listener.onMasterTimerUpdated("master_timer_on_off_1",false);
                }
            }
        });
    }

    /**
     * Each path that ends the chain clears isPropertyBeingSet before it reports. A successful
     * switch-on continues to checkNextMasterTimer so the two timers are not left on together. A
     * successful switch-off, or any failure, is reported here with the update's status.
     */
    private void updateMasterTimer(final String fujitsuPropertyMasterTimer, final boolean isChecked, final FujitsuDevice fujitsuDevice, final ScheduleListener listener) {

        PropertyUpdateUtils.PropertyUpdateListener updateListener = new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String updatedDeviceKey, String updatedPropertyName, boolean updateSuccess) {
                if (updateSuccess) {
                    if(isChecked) {
                        checkNextMasterTimer(fujitsuPropertyMasterTimer, fujitsuDevice, listener);
                    }
                    else {
                        AylaLog.d(LOG_TAG, "Property echoed successfully ");
                        isPropertyBeingSet = false;
                        listener.onMasterTimerUpdated(fujitsuPropertyMasterTimer, true);
                    }
                } else {
                    isPropertyBeingSet = false;
                    listener.onMasterTimerUpdated(fujitsuPropertyMasterTimer, false);
                }
            }

            @Override
            public void onPropertyChanged(String changedDeviceKey) {
            }
        };
        fujitsuDevice.updateProperty(fujitsuPropertyMasterTimer, isChecked, updateListener);
    }

    // Turns off the other master timer when it is still on
    private void checkNextMasterTimer(final String fujitsuPropertyMasterTimer, FujitsuDevice fujitsuDevice, final ScheduleListener listener) {
        String nextProperty = null;
        if(fujitsuPropertyMasterTimer.contains("master_timer_on_off_1")) {
            if(fujitsuDevice.getMasterWeeklyTimer2()) {
                nextProperty = "master_timer_on_off_2";
            }
        }
        else {
            if(fujitsuDevice.getMasterWeeklyTimer1()) {
                nextProperty = "master_timer_on_off_1";
            }
        }

        if(!TextUtils.isEmpty(nextProperty)) {
            AylaLog.d(LOG_TAG,"needs reset " + nextProperty);
            fujitsuDevice.updateProperty(nextProperty, false, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String deviceKey, String propertyName, boolean status) {
                    AylaLog.d(LOG_TAG, "Property successfully reset ");
                    isPropertyBeingSet = false;
                    listener.onMasterTimerUpdated(fujitsuPropertyMasterTimer, true);
                }

                @Override
                public void onPropertyChanged(String deviceKey) {

                }
            });
        }
        else {
            isPropertyBeingSet = false;
            listener.onMasterTimerUpdated(fujitsuPropertyMasterTimer, true);
        }
    }

    /**
     * Writes the value through setProperty and then clears the in-progress flag. The listener is
     * told the property failed, whatever the write's own outcome.
     */
    private void resetTimerSilently(final String fujitsuPropertyMasterTimer, boolean value, FujitsuDevice fujitsuDevice, final ScheduleListener listener) {
        fujitsuDevice.setProperty(fujitsuPropertyMasterTimer, value,
                new ViewModel.SetDatapointListener() {
                    @Override
                    public void setDatapointComplete(AylaDatapoint newDatapoint, AylaError error) {
                        super.setDatapointComplete(newDatapoint, error);
                        AylaLog.d(LOG_TAG, "REset property value for master timer because of echo failure " + fujitsuPropertyMasterTimer);
                        isPropertyBeingSet = false;
                        listener.onMasterTimerUpdated(fujitsuPropertyMasterTimer, false);
                    }
                });
    }

    /**
     * Any dialog already showing is dismissed first, so this instance holds at most one. A null
     * title falls back to the please-wait string, and an empty message hides the message view. The
     * dialog cannot be cancelled by the user. Its width is set to 70% of the screen width after
     * show, with the height wrapping its content.
     */
    public void showWaitDialog(String title, String message) {
        if ( _progressDialog != null ) {
            dismissWaitDialog();
        }

        if ( title == null )
            title = (MainActivity.getInstance()).getString(R.string.please_wait);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.getInstance());
        LayoutInflater inflater = (MainActivity.getInstance()).getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.fujitsu_progress_dialog, null);

        TextView titleTExtView = (TextView)dialogLayout.findViewById(R.id.dialog_title);
        TextView messageTextView = (TextView)dialogLayout.findViewById(R.id.dialog_message);

        titleTExtView.setText(title);
        if ( TextUtils.isEmpty( message )) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
        }

        alertBuilder.setView(dialogLayout);
        _progressDialog = alertBuilder.create();
        _progressDialog.setCancelable(false);

        if ( _progressDialog.getWindow() != null ) {
            _progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); // transparent background
        }

        _progressDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(_progressDialog.getWindow().getAttributes());
        lp.width = (int) ( MainActivity.getInstance().getResources().getDisplayMetrics().widthPixels * 0.7);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        _progressDialog.getWindow().setAttributes(lp);
    }

    /**
     * Resolves both resource IDs through MainActivity and then uses the string overload.
     */
    public void showWaitDialog(int titleId, int messageId) {
        String title = MainActivity.getInstance().getResources().getString(titleId);
        String message = MainActivity.getInstance().getResources().getString(messageId);
        showWaitDialog(title, message);
    }

    /**
     * The reference is cleared even when dismiss throws, so a later showWaitDialog starts a new
     * dialog.
     */
    public void dismissWaitDialog() {
        if ( _progressDialog != null ) {
            try {
                _progressDialog.dismiss();
            } catch (Exception ex) {
                // Catch exception trying to dismiss non-existent dialog
                ex.printStackTrace();
            }
        }
        _progressDialog = null;
    }
}
