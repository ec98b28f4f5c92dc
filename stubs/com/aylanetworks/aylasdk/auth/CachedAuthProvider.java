// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.aylanetworks.aylasdk.StubCloud;
import com.aylanetworks.aylasdk.error.AylaError;

import org.json.JSONException;

/** Signs in again with an authorization kept in SharedPreferences. */
public class CachedAuthProvider implements AylaAuthProvider {
    private static final String PREFS = "aylasdk_auth";
    private static final String KEY = "authorization";

    private final AylaAuthorization cached;

    private CachedAuthProvider(AylaAuthorization cached) {
        this.cached = cached;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void cacheAuthorization(Context context, AylaAuthorization authorization) {
        try {
            prefs(context).edit().putString(KEY, authorization.toJson()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clearCachedAuthorization(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    /** The cached provider, or null when nothing is cached. */
    public static CachedAuthProvider getCachedProvider(Context context) {
        String json = prefs(context).getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return new CachedAuthProvider(AylaAuthorization.fromJson(json));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public AylaAuthorization authenticate(StubCloud cloud) throws AylaError {
        return cloud.refresh(cached);
    }

    @Override
    public boolean isCached() {
        return true;
    }
}
