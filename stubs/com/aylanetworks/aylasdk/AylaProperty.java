// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The app's copy of a device property; polling brings it up to date with the cloud. */
public class AylaProperty<T> {
    private final AylaDevice device;
    final StubCloud.Prop prop;
    private T value;
    private int seen;
    private Date dataUpdatedAt;
    private AylaDevice.DataSource lastUpdateSource = AylaDevice.DataSource.CLOUD;

    AylaProperty(AylaDevice device, StubCloud.Prop prop) {
        this.device = device;
        this.prop = prop;
        sync();
    }

    public String getName() { return prop.name; }
    public String getDisplayName() { return prop.name; }
    public String getBaseType() { return prop.baseType; }
    public String getType() { return "Property"; }
    public Object getValue() { return value; }
    /**
     * Ack support is fixed off in this stub, and the ack status, message and time are always null;
     * the SDK reports what the cloud holds for the property.
     */
    public boolean isAckEnabled() { return false; }
    public Integer getAckStatus() { return null; }
    public Integer getAckMessage() { return null; }
    public Date getAckedAt() { return null; }
    public Date getDataUpdatedAt() { return dataUpdatedAt; }
    public AylaDevice.DataSource getLastUpdateSource() { return lastUpdateSource; }

    /** Takes datapoints the cloud has received since the last look; returns the change, or null. */
    @SuppressWarnings("unchecked")
    PropertyChange sync() {
        AylaDatapoint latest;
        synchronized (StubCloud.get()) {
            if (prop.history.size() == seen) {
                return null;
            }
            seen = prop.history.size();
            latest = prop.history.get(seen - 1);
        }
        return take(latest);
    }

    @SuppressWarnings("unchecked")
    private PropertyChange take(AylaDatapoint datapoint) {
        Set<String> fields = new HashSet<>();
        if (value == null ? datapoint.getValue() != null : !value.equals(datapoint.getValue())) {
            fields.add("value");
        }
        fields.add("dataUpdatedAt");
        value = (T) datapoint.getValue();
        dataUpdatedAt = datapoint.getCreatedAt();
        lastUpdateSource = AylaDevice.DataSource.CLOUD;
        return new PropertyChange(prop.name, Collections.unmodifiableSet(fields), datapoint);
    }

    /** Writes a value through the cloud; the listener gets the new datapoint. */
    public AylaAPIRequest createDatapoint(Object value, Map<String, String> metadata,
                                          Response.Listener<AylaDatapoint> listener, ErrorListener errorListener) {
        // The metadata map is ignored in this stub, while the SDK sends it with the new datapoint.
        AylaAPIRequest<AylaDatapoint> request = new AylaAPIRequest<>(listener, errorListener);
        AylaDatapoint datapoint;
        PropertyChange change;
        try {
            synchronized (StubCloud.get()) {
                datapoint = StubCloud.get().write(device.dev, prop, value);
                seen = prop.history.size();
            }
        } catch (AylaError e) {
            return request.deliverError(e);
        }
        change = take(datapoint);
        request.deliver(datapoint);
        device.notifyChange(change);
        return request;
    }

    /** The same write, sent to the cloud explicitly (every write here goes through the cloud). */
    public AylaAPIRequest createDatapointCloud(Object value, Map<String, String> metadata,
                                               Response.Listener<AylaDatapoint> listener, ErrorListener errorListener) {
        return createDatapoint(value, metadata, listener, errorListener);
    }

    /** Datapoints oldest first: in [from, to] when given, the last count when count > 0. */
    public AylaAPIRequest fetchDatapoints(int count, Date from, Date to, Response.Listener<AylaDatapoint[]> listener,
                                          ErrorListener errorListener) {
        AylaAPIRequest<AylaDatapoint[]> request = new AylaAPIRequest<>(listener, errorListener);
        try {
            StubCloud.get().live(device.dev);
        } catch (AylaError e) {
            return request.deliverError(e);
        }
        return request.deliver(StubCloud.get().datapoints(prop, count, from, to));
    }

    public AylaAPIRequest fetchTriggers(Response.Listener<AylaPropertyTrigger[]> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaPropertyTrigger[]> request = new AylaAPIRequest<>(listener, errorListener);
        synchronized (StubCloud.get()) {
            return request.deliver(prop.triggers.toArray(new AylaPropertyTrigger[0]));
        }
    }

    public AylaAPIRequest createTrigger(AylaPropertyTrigger trigger, Response.Listener<AylaPropertyTrigger> listener,
                                        ErrorListener errorListener) {
        AylaAPIRequest<AylaPropertyTrigger> request = new AylaAPIRequest<>(listener, errorListener);
        synchronized (StubCloud.get()) {
            trigger.key = StubCloud.get().newKey();
            prop.triggers.add(trigger);
        }
        return request.deliver(trigger);
    }

    public AylaAPIRequest updateTrigger(AylaPropertyTrigger trigger, Response.Listener<AylaPropertyTrigger> listener,
                                        ErrorListener errorListener) {
        AylaAPIRequest<AylaPropertyTrigger> request = new AylaAPIRequest<>(listener, errorListener);
        synchronized (StubCloud.get()) {
            for (int i = 0; i < prop.triggers.size(); i++) {
                if (prop.triggers.get(i).key.equals(trigger.key)) {
                    prop.triggers.set(i, trigger);
                    return request.deliver(trigger);
                }
            }
        }
        return request.deliverError(new ServerError(404, "trigger not found"));
    }

    public AylaAPIRequest deleteTrigger(AylaPropertyTrigger trigger, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                        ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = new AylaAPIRequest<>(listener, errorListener);
        synchronized (StubCloud.get()) {
            if (!prop.triggers.remove(trigger)) {
                return request.deliverError(new ServerError(404, "trigger not found"));
            }
            trigger.key = null;
        }
        return request.deliver(new AylaAPIRequest.EmptyResponse());
    }

    @Override
    public String toString() {
        return "AylaProperty{" + prop.name + "=" + value + "}";
    }
}
