/*
 * Serves as a dialog button listener. The settings screen is started without a request code, so no
 * result comes back to the fragment.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * GPS is off: opens the system location settings.
 */
final class EnableGeolocationListener implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    EnableGeolocationListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
