package com.alnomex.evgenie.map;

import android.view.View;

/**
 * Click listener that looks up the neighbours of the item at index in the route's destination
 * list. It passes the item, its previous entry and its next entry to access$9000.
 */
final class MapNavigationViewFragment$23$1$5 implements View.OnClickListener {
	final MapNavigationViewFragment$23$1 outer;
	final int index;
	final MapNavigationViewFragment.OptimalRouteData route;
	final MapNavigationViewFragment.MapItem item;

	MapNavigationViewFragment$23$1$5(MapNavigationViewFragment$23$1 outer, int index, MapNavigationViewFragment.OptimalRouteData route, MapNavigationViewFragment.MapItem item) {
		this.outer = outer;
		this.index = index;
		this.route = route;
		this.item = item;
	}

	@Override
	public void onClick(View v) {

		MapNavigationViewFragment.MapItem nextItem = null;
		MapNavigationViewFragment.MapItem prevItem = null;

		// Ends of the list give null: index 0 has no previous entry and the last index has no
		// next. For example, with 4 destinations, index 3 yields prev destinations[2] and next
		// null.
		prevItem = index > 0 ? route.destinations.get(index-1) : null;
		nextItem = index < route.destinations.size()-1 ? route.destinations.get(index+1) : null;

		MapNavigationViewFragment.access$9000(outer.outer.fragment, item, prevItem, nextItem);
	}
}
