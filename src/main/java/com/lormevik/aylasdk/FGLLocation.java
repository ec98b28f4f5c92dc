/*
 * Holds a latitude and longitude pair and can fetch the last known position from a
 * LocationManager. A pair with either value exactly zero counts as not acquired, and both getters
 * then return null.
 */
package com.lormevik.aylasdk;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class FGLLocation {
    private double mLatitude = 0;
    private double mLongitude = 0;

    public FGLLocation() {
        new FGLLocation(0, 0);
    }

    public FGLLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Returns a zero location when the manager is null, when neither GPS nor network is enabled,
     * or when the chosen provider has no last fix.
     */
    public static FGLLocation getLatestLocation(LocationManager locationManager) {
        FGLLocation emptyLocation = new FGLLocation();
        if (locationManager == null) {
            return emptyLocation;
        }

        boolean enabledGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledNET = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if ( enabledGPS || enabledNET ) {
            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly false lets any provider be chosen, not only the
            // enabled ones.
            String bestProvider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager.getLastKnownLocation(bestProvider);
            if (location == null) {
                return emptyLocation;
            }

            return new FGLLocation(location.getLatitude(), location.getLongitude());
        }

        return emptyLocation;
    }

    public boolean isAcquired() {
        return ((mLatitude != 0) && (mLongitude != 0));
    }

    public Double getLatitude() {
        return this.isAcquired() ? mLatitude : null;
    }

    public Double getLongitude() {
        return this.isAcquired() ? mLongitude : null;
    }
}
