/*
 * The location permissions the map, the place picker and the GPS position need, and which of them
 * the user has not granted yet.
 */
package com.alnomex.evgenie.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

import java.util.ArrayList;
import java.util.List;

public final class LocationPermissions {

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static final class PermissionState {
        public final List<String> missingPermissions = new ArrayList<String>();
    }

    private LocationPermissions() {
    }

    public static boolean hasLocationPermission() {
        return getState().missingPermissions.isEmpty();
    }

    public static PermissionState getState() {
        PermissionState state = new PermissionState();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(EvgenieApplication.getAppContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                state.missingPermissions.add(permission);
            }
        }
        return state;
    }

    /** The string resource naming a permission for the user. */
    public static int getLabel(String permission) {
        return Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                ? R.string.permission_label_fine_location : R.string.permission_label_coarse_location;
    }
}
