package com.alnomex.evgenie.edition;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Receives the GPS positions: the last one and its time are kept for the fix check, and the
 * first one received while listening is applied to the event.
 */
final class GpsLocationListener implements LocationListener {
    final EventEditFragment fragment;

    GpsLocationListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLocationChanged(Location location) {
        this.fragment.lastLocation = location;
        this.fragment.lastFixTime = SystemClock.elapsedRealtime();
        if (this.fragment.gpsListening) {
            EventEditFragment.stopGpsListening(this.fragment);
            this.fragment.stopLocationUpdates();
            EventEditFragment.onLocationRetrieved(this.fragment, location);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}
