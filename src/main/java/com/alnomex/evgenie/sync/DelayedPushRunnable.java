/*
 * Starts the continuous push replication once no external database change is being handled;
 * otherwise it retries itself ten seconds later on a new scheduler. PullStateListener queues it
 * when a pull goes idle with changes still counted. It works only on the shared fields of the
 * SyncController2 it was given: the pull and push replications, their started flags, the push
 * listener and pushLock. The push is built only when none exists, with the same setup
 * PullStateListener uses. It is started only while pushStarted is false, a flag PushStateListener
 * sets from the push's own transitions.
 */
package com.alnomex.evgenie.sync;

import com.couchbase.lite.Database;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.couchbase.DatabaseChangeHandler;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class DelayedPushRunnable implements Runnable {
	private final SyncController2 controller;

	DelayedPushRunnable(SyncController2 controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		// Read fresh on each run, so a retry sees the current state rather than the state when it
		// was queued.
		boolean isPulling = DatabaseChangeHandler.getInstance().isHandlingExternalChange();
		SyncController2.logger.info("########SyncState: Pull handling:" + isPulling);

		if (!isPulling) {
			// If another thread holds the lock, this run is dropped without rescheduling. Sync
			// cleared meanwhile (its pull is gone) or no longer allowed starts no push.
			if (controller.pullReplication != null && SyncFacade.isSyncAllowed() && controller.pushLock.tryAcquire()) {
				// Replication push sync with sync gateway
				try {
					if (controller.pushReplication == null) {
						try {
							final Database db = DatabaseManager.getInstance().getDatabase();
							String documentUrl = ResourceFacade.getSyncGatewayUrl();
							if (controller.pushReplication != null) {
								controller.pushReplication.removeChangeListener(controller.pushListener);
								controller.pushReplication.stop();
								controller.pushStarted = false;
								SyncController2.logger.info("########SyncState buildPushReplication: pushStarted:" + controller.pushStarted + ", pullStarted:" + controller.pullStarted);
								controller.pushReplication = null;
							}
							if (controller.pushReplication == null) {

								URL syncGatewayUrl;
								try {
									syncGatewayUrl = new URL(documentUrl);
								} catch (MalformedURLException e) {
									throw new RuntimeException(e);
								}
								SyncController2.logger.warn("Creating push replication");
								// All listeners are attached before the push is started, so its
								// first RUNNING and IDLE transitions already reach
								// PushIdleListener and PushStateListener.
								controller.pushReplication = db
										.createPushReplication(syncGatewayUrl);
								controller.pushReplication
										.addChangeListener(controller.createErrorListener());
								Map<String, Object> headers = new HashMap<>();
								headers.put(
										"EVGENIE_VERSION",
										ResourceFacade.getVersionName());
								controller.pushReplication.setHeaders(headers);
								PushIdleListener pushIdleListener = new PushIdleListener(controller);
								controller.pushReplication.addChangeListener(pushIdleListener);
								controller.pushListener = new PushStateListener(controller);
								controller.pushReplication
										.addChangeListener(controller.pushListener);
								// Continuous, so after catching up the push stays open and reports
								// RUNNING and IDLE again as local changes appear, which is what
								// drives PushIdleListener.
								controller.pushReplication.setContinuous(true);
								controller.pushReplication.setFilter("FILTER_EXCLUDE_CONFLICT_EVENTS");
								controller.pushReplication
										.addChangeListener(new ReplicationErrorLogger());
								LoginSyncGatewayResponse login = AccountFacade
										.getSyncGatewayResponse();
								// A stored gateway login puts its token on the push as a session
								// cookie. Without one, PushCookieRefresher applies the last sync
								// response on a separate thread, and join holds this run until
								// that attempt ends, so the push is not started before it.
								if (login != null) {
									SyncController2.applySessionCookie(login, controller.pushReplication);
								} else {
									// Request a new login precisely for this
									Thread loginThread = new Thread(
											new PushCookieRefresher(controller));
									loginThread.start();
									try {
										loginThread.join();
									} catch (InterruptedException e) {
										SyncController2.logger.error(e.getMessage(), e);
									}
								}

							}
						} catch (Exception e5) {
							SyncController2.logger.error(e5.getMessage(), e5);
						}
					}
					// Skipped once PushStateListener has seen the push reach RUNNING, so a running
					// push is not started a second time.
					if (!controller.pushStarted) {
						controller.pushReplication.start();
					}

				} catch (Exception e) {
					SyncController2.logger.error(e.getMessage(), e);
				} finally {
					controller.pushLock.release();
				}
			}
		} else {
			// Each retry creates a new scheduler thread, which ends once its delayed task has run.
			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.schedule(new DelayedPushRunnable(controller), 10, TimeUnit.SECONDS);
			scheduler.shutdown();
		}
	}
}
