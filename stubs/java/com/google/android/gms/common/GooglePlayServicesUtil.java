// Stand-in for Google Play services (com.google.android.gms:play-services-base). The stand-in maps
// need no Play services, so they are available whenever the maps stand-in is on the class path.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            Class.forName("com.google.android.gms.maps.GoogleMap", false, context.getClassLoader());
            return ConnectionResult.SUCCESS;
        } catch (ClassNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services unavailable (code " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
