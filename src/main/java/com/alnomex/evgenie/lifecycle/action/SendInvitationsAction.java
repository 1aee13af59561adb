/*
 * Syncs the event's invitations, then toasts that they were sent, reporting success whatever the
 * sync did.
 */
package com.alnomex.evgenie.lifecycle.action;

import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.invitation.EventInvitations;

public final class SendInvitationsAction extends LifecycleAction {

	@Override
	public final boolean execute() {
		EventInvitations.syncInvitations(getEvent());
		Toast.makeText(getActivity(), R.string.invitations_sent, Toast.LENGTH_LONG).show();
		return true;
	}

}
