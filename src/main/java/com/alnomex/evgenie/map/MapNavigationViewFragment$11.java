/*
 * Click listener that asks the owning fragment to show its transport chooser each time the bound
 * view is clicked.
 */
package com.alnomex.evgenie.map;

import android.view.View;

final class MapNavigationViewFragment$11 implements View.OnClickListener {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$11(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.showTransportChooser();
	}
}
