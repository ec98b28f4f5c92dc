// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A schedule of a device. Times are "HH:mm:ss" (UTC when utc is set), dates "yyyy-MM-dd"; a
 * free slot has an empty start date.
 */
public class AylaSchedule {
    private Integer key;
    private AylaDevice device;
    private String name;
    private boolean active;
    private String startDate;
    private String startTimeEachDay;
    private String endTimeEachDay;
    private int[] daysOfWeek;

    public Integer getKey() { return key; }
    void setKeyValue(Integer key) { this.key = key; }

    private void setDevice(AylaDevice device) {
        this.device = device;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDisplayName() { return name; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    /**
     * The UTC flag is dropped in this stub, while the SDK schedule stores it and sends it with the
     * schedule.
     */
    public void setUtc(boolean utc) { }
    public String getStartDate() { return startDate; }

    /** Takes a Date (kept as yyyy-MM-dd), a String, or null (no start date). */
    public void setStartDate(Object startDate) {
        if (startDate instanceof Date) {
            this.startDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format((Date) startDate);
        } else {
            this.startDate = startDate == null ? null : startDate.toString();
        }
    }

    /**
     * The end date is dropped in this stub; the SDK schedule stores it.
     */
    public void setEndDate(String endDate) { }
    public String getStartTimeEachDay() { return startTimeEachDay; }
    public void setStartTimeEachDay(String startTimeEachDay) { this.startTimeEachDay = startTimeEachDay; }
    public String getEndTimeEachDay() { return endTimeEachDay; }
    public void setEndTimeEachDay(String endTimeEachDay) { this.endTimeEachDay = endTimeEachDay; }
    public int[] getDaysOfWeek() { return daysOfWeek; }
    public void setDaysOfWeek(int[] daysOfWeek) { this.daysOfWeek = daysOfWeek; }
    /**
     * The duration is dropped in this stub; the SDK schedule stores it.
     */
    public void setDuration(int duration) { }

    AylaSchedule copy(AylaDevice device) {
        AylaSchedule s = new AylaSchedule();
        s.key = key;
        s.device = device;
        s.name = name;
        s.active = active;
        s.startDate = startDate;
        s.startTimeEachDay = startTimeEachDay;
        s.endTimeEachDay = endTimeEachDay;
        s.daysOfWeek = daysOfWeek == null ? null : daysOfWeek.clone();
        return s;
    }

    public AylaAPIRequest fetchActions(Response.Listener<AylaScheduleAction[]> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaScheduleAction[]> request = new AylaAPIRequest<>(listener, errorListener);
        if (device == null || device.dev == null) {
            return request.deliverError(new InternalError("schedule has no device"));
        }
        try {
            return request.deliver(StubCloud.get().actions(device.dev, key));
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest updateActions(AylaScheduleAction[] actions, Response.Listener<AylaScheduleAction[]> listener,
                                        ErrorListener errorListener) {
        AylaAPIRequest<AylaScheduleAction[]> request = new AylaAPIRequest<>(listener, errorListener);
        if (device == null || device.dev == null) {
            return request.deliverError(new InternalError("schedule has no device"));
        }
        try {
            return request.deliver(StubCloud.get().updateActions(device.dev, key, actions));
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    @Override
    public String toString() {
        return "AylaSchedule{" + name + ", key=" + key + ", active=" + active + ", start=" + startDate + " " + startTimeEachDay + "}";
    }
}
