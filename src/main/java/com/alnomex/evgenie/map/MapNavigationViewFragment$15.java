package com.alnomex.evgenie.map;

import android.view.View;

/**
 * Click listener that forwards every click to access$9800 on the owning fragment; the clicked view
 * itself is ignored.
 */
final class MapNavigationViewFragment$15 implements View.OnClickListener {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$15(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		MapNavigationViewFragment.access$9800(fragment);
	}
}
