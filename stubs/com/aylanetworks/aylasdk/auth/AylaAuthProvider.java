// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.auth;

import com.aylanetworks.aylasdk.StubCloud;
import com.aylanetworks.aylasdk.error.AylaError;

/** A way to get an authorization from the cloud. */
public interface AylaAuthProvider {
    AylaAuthorization authenticate(StubCloud cloud) throws AylaError;

    /** True when the authorization came from the cache. */
    boolean isCached();
}
