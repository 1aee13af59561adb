package com.alnomex.evgenie.sync;

import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.ReplicationState;

/**
 * Links the push state to DocumentPushTracker. RUNNING records the pending documents as changed,
 * and IDLE flushes them as synced.
 */
final class PushIdleListener implements Replication.ChangeListener {
	private final SyncController2 controller;

	PushIdleListener(SyncController2 controller) {
		this.controller = controller;
	}

	@Override
	public final void changed(Replication.ChangeEvent event) {
		if (event.getTransition() != null &&
				event.getTransition().getDestination() != null) {

			// Push idle - flush central list of changed docs and send it to the UX to update
			if (event.getTransition().getDestination().equals(ReplicationState.IDLE)) {
				DocumentPushTracker
						.getInstance()
						.flushChangedStates();
			} else if (event.getTransition().getDestination().equals(ReplicationState.RUNNING)) {
				// Record the pending document ids of the push as changed
				DocumentPushTracker.getInstance().processPendingDocuments(controller.pushReplication);
			}
		}
	}
}
