/*
 * Click handler that opens the event detail screen by launching EventDetailActivity from the
 * stored activity, using the id of the given event data.
 */
package com.alnomex.evgenie.contribution.view;

import android.app.Activity;
import android.view.View;

import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.model.EvgenieEventData;

final class OpenEventDetailClickListener implements View.OnClickListener {

	final Activity activity;
	final EvgenieEventData data;

	OpenEventDetailClickListener(Activity activity, EvgenieEventData data) {
		this.activity = activity;
		this.data = data;
	}

	@Override
	public void onClick(View v) {
		EventDetailActivity.launch(activity, data.getId());
	}
}
