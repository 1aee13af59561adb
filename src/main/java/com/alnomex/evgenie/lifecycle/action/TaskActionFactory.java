/*
 * Maps a task definition id to its action, either sending invitations or deleting the event; any
 * other id gives null.
 */
package com.alnomex.evgenie.lifecycle.action;

import com.alnomex.evgenie.lifecycle.model.def.TaskDef;

public final class TaskActionFactory {

	public static LifecycleAction create(TaskDef task) {
		LifecycleAction res = null;
		if ("action_send_invitations".equals(task.getId())) {
			return new SendInvitationsAction();
		} else if ("action_delete_event".equals(task.getId())) {
			return new DeleteEventAction();
		}
		return res;
	}
}
