/*
 * Mirrors the push replication's RUNNING and STOPPED transitions into the controller's pushStarted
 * flag, which DelayedPushRunnable and PullStateListener check before starting the push. Each such
 * change is announced with a SyncServiceEvent and a sync-state broadcast.
 */
package com.alnomex.evgenie.sync;

import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.ReplicationState;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.observerevent.SyncServiceEvent;

final class PushStateListener implements Replication.ChangeListener {
	private final SyncController2 controller;

	PushStateListener(SyncController2 controller) {
		this.controller = controller;
	}

	@Override
	public final void changed(Replication.ChangeEvent pushStateChangeEvent) {
		if (pushStateChangeEvent.getTransition() != null &&
				pushStateChangeEvent.getTransition().getDestination() != null) {
			// Transitions to any other state, IDLE included, leave pushStarted unchanged but are
			// still logged below.
			if (pushStateChangeEvent.getTransition().getDestination() == ReplicationState.STOPPED) {
				SyncController2.logger.info("########SyncState pushStateChangeListener: push stopped");
				controller.pushStarted = false;
				DatabaseManager.getInstance().notifyChanged(new SyncServiceEvent());
				SyncFacade.broadcastSyncState();
			} else if (pushStateChangeEvent.getTransition().getDestination() == ReplicationState.RUNNING) {
				SyncController2.logger.info("########SyncState pushStateChangeListener: push Started");
				controller.pushStarted = true;
				DatabaseManager.getInstance().notifyChanged(new SyncServiceEvent());
				SyncFacade.broadcastSyncState();
			}

			SyncController2.logger
					.info("########SyncState pushStateChangeListener: pushStarted:"
							+ controller.pushStarted
							+ ", pullStarted:"
							+ controller.pullStarted);
		}
	}
}
