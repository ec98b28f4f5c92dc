// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.util;

public class ServiceUrls {
    public enum CloudService { Device }
}
