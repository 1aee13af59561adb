package com.alnomex.evgenie.map;

import android.view.View;

import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvEvent;

/**
 * Click listener that opens a consultation of one event from the map. It stores the event id in
 * routeTag, then builds a ConsultEventAction with -1 and the map string. Finally it enables the
 * action's snackbar and requests unlock.
 */
final class MapNavigationViewFragment$23$1$3 implements View.OnClickListener {
	final MapNavigationViewFragment$23$1 outer;
	final EvEvent event;

	MapNavigationViewFragment$23$1$3(MapNavigationViewFragment$23$1 outer, EvEvent event) {
		this.outer = outer;
		this.event = event;
	}

	@Override
	public void onClick(View v) {

		// Start event action consult with "MAP" tag
		outer.outer.fragment.routeTag = event.getId();

		ConsultEventAction action = new ConsultEventAction(outer.outer.fragment, event, -1, outer.outer.fragment.k().getString(R.string.map));
		action.enableSnackbar();
		action.requestUnlock();
	}
}
