package com.alnomex.evgenie.map;

import android.view.View;

/**
 * Click listener that forwards every click to access$9900 on the owning fragment, ignoring the
 * clicked view.
 */
final class MapNavigationViewFragment$22 implements View.OnClickListener {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$22(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		MapNavigationViewFragment.access$9900(fragment);
	}
}
