package com.alnomex.evgenie.map;

import android.content.DialogInterface;

/**
 * Dialog button listener that cancels the dialog it is attached to, whatever button index arrives
 * in which.
 */
final class MapNavigationViewFragment$19 implements DialogInterface.OnClickListener {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$19(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
