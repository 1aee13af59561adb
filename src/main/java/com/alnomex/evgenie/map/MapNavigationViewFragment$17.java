package com.alnomex.evgenie.map;

import com.alnomex.evgenie.permissions.PermissionCheckerActivity;

/**
 * Permission callback that, once the permission is granted, makes the fragment request the user's
 * location. Denial and dismissal trigger nothing, so no location request is made then.
 */
final class MapNavigationViewFragment$17 implements PermissionCheckerActivity.PermissionCallback {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$17(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onGranted() {
        fragment.requestUserLocation();
    }

	@Override
	public void onDenied() {
    }

	@Override
	public void onDismissed() {
    }
}
