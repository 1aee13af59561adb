/*
 * Logs each change event of a replication it is attached to, along with any error. On an HTTP 401
 * from the gateway it notifies sync-state observers through SyncListener.ObservableNotifier, and
 * every event also calls SyncController2.markSyncChecked.
 */
package com.alnomex.evgenie.sync;

import com.couchbase.lite.replicator.Replication;

import com.couchbase.lite.replicator.RemoteRequestResponseException;

final class ReplicationErrorLogger implements Replication.ChangeListener {
	@Override
	public final void changed(Replication.ChangeEvent event) {

		try {

			final SyncListener.ObservableNotifier notifier = new SyncListener.ObservableNotifier();

			Replication replication = event.getSource();
			if (event.getError() != null) {
				Throwable lastError = event.getError();
				SyncController2.logger.error("Error on replication" + lastError.getMessage(),
						lastError);
				// Only a RemoteRequestResponseException carries a status code; any other error is
				// logged without notifying.
				if (lastError instanceof RemoteRequestResponseException && ((RemoteRequestResponseException) lastError).getCode() == 401) {
					SyncController2.logger.error("Sync service got error 401 !");
					notifier.notifyStateChanged();
				}
			}
			SyncController2.logger.debug(event.toString());
			replication.getCompletedChangesCount();
			replication.getChangesCount();

			replication.getStatus();

			SyncController2.markSyncChecked();
		} catch (Exception e) {
			SyncController2.logger.error(e.getMessage(), e);
		}

	}
}
