/*
 * Dialog button handler that starts the system location source settings screen from the map
 * fragment, whichever button was pressed.
 */
package com.alnomex.evgenie.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenLocationSettingsClickListener implements DialogInterface.OnClickListener {
	final MapNavigationViewFragment fragment;

	OpenLocationSettingsClickListener(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.startActivity(intent);
	}
}
