package com.alnomex.evgenie.map;

import android.view.View;

import com.alnomex.evgenie.model.EvEvent;

/**
 * Click listener for one route entry. When the destination just before this index is an event, it
 * hands this entry's event and that previous event to access$8900 on the fragment.
 */
final class MapNavigationViewFragment$23$1$2 implements View.OnClickListener {
	final MapNavigationViewFragment$23$1 outer;
	final MapNavigationViewFragment.OptimalRouteData route;
	final int index;
	final EvEvent event;

	MapNavigationViewFragment$23$1$2(MapNavigationViewFragment$23$1 outer, MapNavigationViewFragment.OptimalRouteData route, int index, EvEvent event) {
		this.outer = outer;
		this.route = route;
		this.index = index;
		this.event = event;
	}

	@Override
	public void onClick(View v) {

		// index must be at least 1, because index 0 would call get(-1) and throw
		// IndexOutOfBoundsException. For example, index 3 reads destinations[2].
		MapNavigationViewFragment.MapItem actualProgression = route.destinations.get(index-1);

		// Go to current consult action
		if (actualProgression.getType() == MapNavigationViewFragment.MapItem.ItemType.EVENT) {
			MapNavigationViewFragment.access$8900(outer.outer.fragment, event, actualProgression.getEvent());
		}
	}
}
