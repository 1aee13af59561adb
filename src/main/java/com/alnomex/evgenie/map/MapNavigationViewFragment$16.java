/*
 * Item click handler for a list of start options, where each row is a LicenceFeature. Its enabled
 * flag and key go to UpgradeSnackbar.checkOrShowUpgrade, and the row is acted on only when that
 * returns true. The row position picks a StartOption by ordinal, so the list order must match the
 * enum's declaration order. After the chosen option runs, access$4200 is called.
 */
package com.alnomex.evgenie.map;

import android.view.View;
import android.widget.AdapterView;

import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.map.MapNavigationViewFragment.StartOption;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.utils.LocationRequester;

import java.util.List;

final class MapNavigationViewFragment$16 implements AdapterView.OnItemClickListener {
	final MapNavigationViewFragment fragment;

	final List list;

	MapNavigationViewFragment$16(MapNavigationViewFragment fragment, List list) {
		this.fragment = fragment;
		this.list = list;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

		if (UpgradeSnackbar.checkOrShowUpgrade(fragment.rootView, ((LicenceFeature)list.get(position)).isEnabled(), ((LicenceFeature)list.get(position)).getKey())) {
			// A position beyond the enum's last constant throws ArrayIndexOutOfBoundsException; a
			// constant without a case below does nothing except reach access$4200.
			StartOption option = MapNavigationViewFragment.StartOption.values()[position];

			switch (option) {
				case FIRST_EVENT:
					MapNavigationViewFragment.access$5200(fragment, null, StartOption.FIRST_EVENT);
					break;
				case HOME:
					MapNavigationViewFragment.access$4300(fragment);
					break;
				case CURRENT_LOCATION: {
					LocationRequester.LocationCallback callback = new LocationRequester.LocationCallback() {
						@Override
						public void onLocation(EvgenieUserLocation location) {
							// The location arrives through the callback, possibly after
							// access$4200 has run, and is passed on tagged CUSTOM_LOCATION rather
							// than CURRENT_LOCATION.
							MapNavigationViewFragment.access$5200(fragment, location, StartOption.CUSTOM_LOCATION);
						}
					};

					// fragment.j() must return a PermissionCheckerActivity, or this cast throws
					// ClassCastException.
					LocationRequester.requestLocation((PermissionCheckerActivity)fragment.j(), fragment, callback);
					break;
				}
			}

			MapNavigationViewFragment.access$4200(fragment);
		}
	}
}
