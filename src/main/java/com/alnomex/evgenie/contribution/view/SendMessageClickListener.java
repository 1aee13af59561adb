package com.alnomex.evgenie.contribution.view;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.MediaContribution;

/**
 * Click handler that posts the text as a contribution only when the current account matches an
 * invitee that has a role. The state passed along depends on that role: -7 for a moderator, the
 * event's own state for a broadcast invitee, otherwise null. Errors are logged through
 * ContributionViewBinder's logger.
 */
final class SendMessageClickListener implements View.OnClickListener {

	final EvEvent event;
	final Activity activity;
	final MediaContribution contribution;
	final ContributionViewHolder holder;
	final EditText text;
	final boolean flag;
	final ContributionViewBinder.ContributionCreatedListener listener;

	SendMessageClickListener(EvEvent event, Activity activity, MediaContribution contribution, ContributionViewHolder holder, EditText text, ContributionViewBinder.ContributionCreatedListener listener) {
		this.event = event;
		this.activity = activity;
		this.contribution = contribution;
		this.holder = holder;
		this.text = text;
		this.flag = true;
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {

		try {
			Integer contributionState = null;
			// The event's attendees are matched against every active email of the account; with no
			// match, nothing is posted.
			AddressBookPersonEntry currentInviteeEntry = event.getInvitees().findAttendee(AccountFacade.getActiveEmails());

			if (currentInviteeEntry != null && currentInviteeEntry.getParticipantRole() != null) {

				if (currentInviteeEntry.getParticipantRole().canModerate()) {
					// Moderation is checked first, so a role that can moderate gets -7 even if it
					// is also a broadcast invitee.
					contributionState = -7;

				} else if (currentInviteeEntry.getParticipantRole().isInvitee() && EvEventRole.EnumInviteeRole.broadcast.equals(currentInviteeEntry.getParticipantRole().getInviteeRole())) {
					contributionState = event.getState();
				}

				// An invitee whose role is neither moderating nor broadcast still posts, but with
				// a null state.
				ContributionViewBinder.postTextContribution(activity, event, contribution, holder, text, contributionState, listener);
			}

		} catch (Exception e) {
			ContributionViewBinder.log.error(e.getMessage(), e);
		}
	}
}
