package com.alnomex.evgenie.map;

import android.view.View;

/**
 * Click listener that advances the captured MapNavigationViewFlipper to its next child each time
 * the bound view is clicked.
 */
final class MapNavigationViewFragment$23$1$6 implements View.OnClickListener {
	final MapNavigationViewFragment$23$1 outer;
	final MapNavigationViewFlipper flipper;

	MapNavigationViewFragment$23$1$6(MapNavigationViewFragment$23$1 outer, MapNavigationViewFlipper flipper) {
		this.outer = outer;
		this.flipper = flipper;
	}

	@Override
	public void onClick(View view) {
		flipper.showNext();
	}
}
