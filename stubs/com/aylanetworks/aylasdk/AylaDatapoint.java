// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** One value of a property, as the cloud recorded it. */
public class AylaDatapoint {
    /** UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'". */
    public String createdAt;
    private final Object value;
    private final Date created;
    private final Date createdAtFromDevice;
    private final boolean echo;

    AylaDatapoint(Object value, Date created, boolean echo) {
        this.value = value;
        this.created = created;
        this.echo = echo;
        this.createdAtFromDevice = echo ? created : null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.createdAt = format.format(created);
    }

    public Object getValue() {
        return value;
    }

    public Date getCreatedAt() {
        return created;
    }

    /** When the device itself reported the value (its echoes), else null. */
    public Date getCreatedAtFromDevice() {
        return createdAtFromDevice;
    }

    /** True when the device sent this value back after a write. */
    public boolean isEcho() {
        return echo;
    }

    @Override
    public String toString() {
        return "AylaDatapoint{value=" + value + ", createdAt=" + createdAt + ", echo=" + echo + "}";
    }
}
