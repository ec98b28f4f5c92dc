// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule on a property value (e.g. compare_absolute ">=" "1") with the apps it alerts. The cloud
 * here evaluates no rule: of the rule it keeps only what is read back (active, property nickname).
 */
public class AylaPropertyTrigger {
    Integer key;
    private Boolean active = Boolean.FALSE;
    private String propertyNickname;
    private final List<AylaPropertyTriggerApp> apps = new ArrayList<>();

    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    /**
     * These four setters and setDeviceNickname drop their argument in this stub; the SDK trigger
     * stores each one and sends it to the cloud.
     */
    public void setBaseType(String baseType) { }
    public void setTriggerType(String triggerType) { }
    public void setCompareType(String compareType) { }
    public void setValue(String value) { }
    public void setDeviceNickname(String deviceNickname) { }
    public String getPropertyNickname() { return propertyNickname; }
    public void setPropertyNickname(String propertyNickname) { this.propertyNickname = propertyNickname; }

    public AylaAPIRequest fetchApps(Response.Listener<AylaPropertyTriggerApp[]> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaPropertyTriggerApp[]> request = new AylaAPIRequest<>(listener, errorListener);
        if (key == null) {
            return request.deliverError(new ServerError(404, "trigger not found"));
        }
        synchronized (StubCloud.get()) {
            return request.deliver(apps.toArray(new AylaPropertyTriggerApp[0]));
        }
    }

    public AylaAPIRequest createApp(AylaPropertyTriggerApp app, Response.Listener<AylaPropertyTriggerApp> listener,
                                    ErrorListener errorListener) {
        AylaAPIRequest<AylaPropertyTriggerApp> request = new AylaAPIRequest<>(listener, errorListener);
        if (key == null) {
            return request.deliverError(new ServerError(404, "trigger not found"));
        }
        synchronized (StubCloud.get()) {
            app.key = StubCloud.get().newKey();
            apps.add(app);
        }
        return request.deliver(app);
    }

    public AylaAPIRequest updateApp(AylaPropertyTriggerApp app, Response.Listener<AylaPropertyTriggerApp> listener,
                                    ErrorListener errorListener) {
        AylaAPIRequest<AylaPropertyTriggerApp> request = new AylaAPIRequest<>(listener, errorListener);
        synchronized (StubCloud.get()) {
            for (int i = 0; i < apps.size(); i++) {
                if (apps.get(i).key.equals(app.key)) {
                    apps.set(i, app);
                    return request.deliver(app);
                }
            }
        }
        return request.deliverError(new ServerError(404, "trigger app not found"));
    }

    public AylaAPIRequest deleteApp(AylaPropertyTriggerApp app, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                    ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = new AylaAPIRequest<>(listener, errorListener);
        synchronized (StubCloud.get()) {
            if (!apps.remove(app)) {
                return request.deliverError(new ServerError(404, "trigger app not found"));
            }
        }
        return request.deliver(new AylaAPIRequest.EmptyResponse());
    }
}
