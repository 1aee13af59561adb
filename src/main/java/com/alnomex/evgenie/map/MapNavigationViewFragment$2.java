package com.alnomex.evgenie.map;

import android.view.View;

/**
 * Runnable that hides the fragment's mobility button with View.GONE, so the button also stops
 * taking layout space.
 */
final class MapNavigationViewFragment$2 implements Runnable {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$2(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.mobilityButton.setVisibility(View.GONE);
	}
}
