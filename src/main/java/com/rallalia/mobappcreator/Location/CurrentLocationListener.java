/*
 * Receives location updates and copies each fix's latitude and longitude into the shared
 * MainConfig, where other code reads the last position. Status and provider callbacks do nothing.
 */
package com.rallalia.mobappcreator.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;

/** Keeps the last position the system reports in MainConfig. */
public class CurrentLocationListener implements LocationListener {
    private final MainConfig appState;

    public CurrentLocationListener(Context context) {
        appState = Utils.getAppConfig(context);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the two coordinates are kept; the fix's accuracy, time and provider are dropped.
        appState.setLat(location.getLatitude());
        appState.setLng(location.getLongitude());
    }

    /**
     * Status and provider changes leave the last stored position as it is.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
