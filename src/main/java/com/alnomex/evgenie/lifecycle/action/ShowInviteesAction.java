/*
 * Opens the participants table for the event, passing its invitees and id as intent extras, and
 * reports success once the activity is started.
 */
package com.alnomex.evgenie.lifecycle.action;

import android.content.Intent;

import com.alnomex.evgenie.edition.ParticipantsTableActivity;

public final class ShowInviteesAction extends LifecycleAction {

	@Override
	public final boolean execute() {
		Intent intent = new Intent(getActivity(), ParticipantsTableActivity.class);
		intent.putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", getEvent().getInvitees());
		intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", getEvent().getId());
		getActivity().startActivity(intent);
		return true;
	}

}
