/*
 * Keeps a record of which documents are still waiting to be pushed and tells observers when that
 * record changes. PushIdleListener calls processPendingDocuments when the push starts running,
 * which saves each pending document as a CHANGED push change through DataAccess. It calls
 * flushChangedStates when the push goes idle, which clears those entries. Each of the two reloads
 * the cached map and then posts one DocumentSyncStateEvent per affected document. hasDocument
 * answers from that cache and reloads it first when markStale has been called. A single-permit
 * semaphore keeps a pending pass and a flush from overlapping.
 */
package com.alnomex.evgenie.sync;

import com.couchbase.lite.Document;
import com.couchbase.lite.replicator.Replication;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.model.DocumentPushChangeState;
import com.alnomex.evgenie.observerevent.DocumentSyncStateEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentPushTracker {

	private static DocumentPushTracker instance;
	private final Logger logger = LoggerFactory
			.getLogger(DocumentPushTracker.class);
	/**
	 * One permit. processPendingDocuments takes it on the caller's thread and holds it until its
	 * background task ends; flushChangedStates holds it for its whole run. So a flush that arrives
	 * during a pass waits for the pass to finish.
	 */
	private Semaphore lock = new Semaphore(1);
	/**
	 * Filled from ChangeTracker and looked up by document id; a document counts as tracked only
	 * when its value is non-null.
	 */
	private Map<String, String> cachedEventIds;
	private boolean stale;

	private DocumentPushTracker() {
		reload();
	}

	public static DocumentPushTracker getInstance() {
		if (instance == null) {
			instance = new DocumentPushTracker();
		}
		return instance;
	}

	private synchronized void reload() {
		stale = false;
		cachedEventIds = ChangeTracker.getChangedEventIds();
	}

	public final void markStale() {
		stale = true;
	}

	public final boolean hasDocument(String docId) {
		if (stale) {
			reload();
		}
		return cachedEventIds.get(docId) != null;
	}

	public final void processPendingDocuments(final Replication replication) {
		if (replication != null) {
			try {
				// If acquire is interrupted, no task is started, so no permit is released.
				lock.acquire();
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1);
				Thread.currentThread().interrupt();
				return;
			}

			new BackgroundTask() {
				@Override
				public final void run() {
					try {
						Set<String> pendingDocumentIds = replication
								.getPendingDocumentIDs();
						if (pendingDocumentIds != null) {
							// The stored changes are cleared before the new pending set is
							// written, so entries from an earlier pass that are no longer pending
							// drop out. Pending ids with no local document are skipped.
							DataAccess.getInstance()
									.clearDocumentPushChanges();
							String docId;
							Map<String, DocumentPushChangeState> changes = new HashMap<>();
							for (String pendingDocumentId : pendingDocumentIds) {
								docId = pendingDocumentId;
								Document document = DatabaseManager
										.getInstance().getDatabase()
										.getExistingDocument(docId);
								if (document != null) {
									String docType = (String) document
											.getUserProperties().get("docType");
									// An EventData document is its own event, so its id is used;
									// any other type takes its eventId property, which is null
									// when the property is absent.
									String eventId = "EventData"
											.equals((String) document
													.getUserProperties().get(
															"docType")) ? document
											.getId() : (String) document
											.getUserProperties().get("eventId");

									DocumentPushChangeState documentPushChangeState = new DocumentPushChangeState(
											docId, eventId, docType,
											DocumentPushChangeState.ENUM_CHANGE_STATE.CHANGED);
									DataAccess.getInstance()
											.saveDocumentPushChange(
													documentPushChangeState);
									changes.put(docId,
											documentPushChangeState);
								}
							}
							// Reloaded after all saves, so hasDocument already reflects the new
							// set when observers are notified.
							reload();
							for (DocumentPushChangeState change : changes.values()) {
								// Notify for change
								DocumentSyncStateEvent evt = new DocumentSyncStateEvent(
										change.getDocId(), change.getEventId());
								DatabaseManager.getInstance().notifyChanged(evt);
							}

						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					} finally {
						lock.release();
					}
				}
			}.execute();
		}
	}

	public final void flushChangedStates() {
		boolean acquired = false;
		try {
			lock.acquire();
			acquired = true;
			List<DocumentPushChangeState> states = DataAccess
					.getInstance()
					.getDocumentPushChanges(
							Collections
									.singletonList(DocumentPushChangeState.ENUM_CHANGE_STATE.CHANGED));
			// The CHANGED entries are read first and then the store is cleared, so no document is
			// reported as pending again until the next pass.
			DataAccess.getInstance().clearDocumentPushChanges();
			reload();

			for (DocumentPushChangeState state : states) {
				// Notify for change
				DocumentSyncStateEvent evt = new DocumentSyncStateEvent(
						state.getDocId(), state.getEventId());
				DatabaseManager.getInstance().notifyChanged(evt);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Releases only a permit it actually took, so a failed acquire does not add a second
			// permit.
			if (acquired) {
				lock.release();
			}
		}
	}
}
