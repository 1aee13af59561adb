/*
 * Maps a milestone action definition to the LifecycleAction that runs it, checking the
 * state-transition type before the id; a non-transition action with an unmatched id yields null.
 */
package com.alnomex.evgenie.lifecycle.action;

import com.alnomex.evgenie.lifecycle.model.def.MilestoneAction;

public final class ActionFactory {

	public static LifecycleAction create(MilestoneAction action) {
		LifecycleAction res = null;
		if (MilestoneAction.EnumActionType.STATE_TRANSITION.equals(action.getType())) {
			if ("action_delete_event".equals(action.getId())) {
				return new DeleteEventAction();
			} else if ("action_activate_event".equals(action.getId())) {
				return new ActivateEventAction();
			}

			// Any other state-transition id becomes a plain state change whose target is the
			// stateOut of the owning milestone definition, so that value must be set.
			return new StateChangeAction(action.getMilestoneDef().getStateOut().intValue());
		} else if ("action_send_invitations".equals(action.getId())) {
			return new SendInvitationsAction();
		} else if ("action_show_invitees".equals(action.getId())) {
			return new ShowInviteesAction();
		} else if ("action_delete_event".equals(action.getId())) {
			return new DeleteEventAction();
		}
		return res;
	}
}
