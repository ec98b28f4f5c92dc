// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import android.content.Context;

/** What AylaNetworks.initialize takes. */
public class AylaSystemSettings {
    public enum ServiceType { Field }

    public enum ServiceLocation { USA, China, Europe }

    public Context context;
    public String appId;
    public String appSecret;
    public ServiceType serviceType = ServiceType.Field;
    public ServiceLocation serviceLocation = ServiceLocation.USA;
}
