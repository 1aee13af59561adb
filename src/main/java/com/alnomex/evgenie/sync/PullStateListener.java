/*
 * Reacts to state transitions of the controller's pull replication. It records whether the pull is
 * running, restarts a stopped pull a limited number of times, posts a SyncServiceEvent on each
 * stop, start and idle, and starts the push once the pull goes idle. startPull attaches a new
 * instance to each pull it builds, and the listener reads and writes the controller's shared pull
 * and push fields directly. On an idle with nothing counted, the push is built and started here.
 * With changes counted, starting it is handed to DelayedPushRunnable ten seconds later.
 */
package com.alnomex.evgenie.sync;

import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.ReplicationState;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.observerevent.SyncServiceEvent;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class PullStateListener implements Replication.ChangeListener {
	private final SyncController2 controller;
	public int restartCount;

	PullStateListener(SyncController2 controller) {
		this.controller = controller;
		restartCount = 0;
	}

	@Override
	public final void changed(Replication.ChangeEvent pullStateChangeEvent) {
		try {
			SyncController2.logger.info("###SyncState changed called, event:" + pullStateChangeEvent);
			// A pull the controller has dropped (stopped or replaced) no longer sets its state: its
			// late RUNNING left pullStarted set with no pull, so the next start built none.
			if (pullStateChangeEvent.getSource() != controller.pullReplication) {
				return;
			}

			if (pullStateChangeEvent.getTransition() != null &&
					pullStateChangeEvent.getTransition().getDestination() != null) {
				if (pullStateChangeEvent.getTransition().getDestination() == ReplicationState.STOPPED) {
					SyncController2.logger.info("########SyncState pullStateChangeListener: pull stopped");

					controller.pullStarted = false;

					// At most three restarts per listener: a fourth STOPPED still clears
					// pullStarted and posts the event, but leaves the pull stopped. The count
					// lives only in this instance, so a pull rebuilt by startPull comes with a
					// fresh listener and three more restarts.
					if (restartCount < 3) {
						if (controller.pullReplication != null && SyncFacade.isSyncAllowed()) {
							SyncController2.logger.info("########SyncState restarting pull service");
							restartCount++;
							controller.pullReplication.restart();
						}
					}

					// Posted on every STOPPED, whether or not a restart was made.
					DatabaseManager.getInstance().notifyChanged(new SyncServiceEvent(4));

				} else if (pullStateChangeEvent.getTransition().getDestination() == ReplicationState.RUNNING) {
					SyncController2.logger.info("######SyncState pullStateChangeListener: pull Started");
					// isSyncing reports this flag, and startPull takes its rebuild branch only
					// while the flag is clear or when forced.
					controller.pullStarted = true;
					DatabaseManager.getInstance().notifyChanged(new SyncServiceEvent(3));
				} else if (pullStateChangeEvent.getTransition().getDestination() == ReplicationState.IDLE) {
					SyncController2.logger.info("#######SyncState: Pull idle changeCount : " + pullStateChangeEvent.getChangeCount());
					SyncController2.logger.warn("ChangeCount:" + pullStateChangeEvent.getChangeCount() + ", Completed:" + pullStateChangeEvent.getCompletedChangeCount());

					final DatabaseManager databaseManager = DatabaseManager.getInstance();
					databaseManager.notifyChanged(new SyncServiceEvent(5));

					// A change count of 0 means the pull has nothing left. Otherwise the push is
					// postponed 10 seconds through DelayedPushRunnable. Sync cleared meanwhile (its
					// pull is gone) or no longer allowed starts no push.
					if (controller.pullReplication == null || !SyncFacade.isSyncAllowed()) {
						SyncController2.logger.info("########SyncState: no push, sync is stopped");
					} else if (pullStateChangeEvent.getChangeCount() == 0) {
						// Built only when none exists; an existing push is reused and only started
						// if PushStateListener has it as not running.
						if (controller.pushReplication == null) {
							SyncController2.logger.info("######SyncState: starting push");

							// Replication push sync with sync gateway

							try {
								final Database db = databaseManager
										.getDatabase();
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
									controller.pushReplication = db.createPushReplication(syncGatewayUrl);
									controller.pushReplication.addChangeListener(controller.createErrorListener());
									Map<String, Object> headers = new HashMap<>();
									headers.put("EVGENIE_VERSION", ResourceFacade.getVersionName());
									controller.pushReplication.setHeaders(headers);
									PushIdleListener pushIdleListener = new PushIdleListener(controller);
									controller.pushReplication.addChangeListener(pushIdleListener);
									controller.pushListener = new PushStateListener(controller);
									controller.pushReplication.addChangeListener(controller.pushListener);
									controller.pushReplication.setContinuous(true);
									controller.pushReplication.setFilter("FILTER_EXCLUDE_CONFLICT_EVENTS");
									controller.pushReplication.addChangeListener(new ReplicationErrorLogger());
									// Same cookie step as the pull. A stored login is applied
									// directly; otherwise PushCookieRefresher runs on a thread
									// this callback waits for, which holds up this listener until
									// it ends.
									LoginSyncGatewayResponse login = AccountFacade.getSyncGatewayResponse();
									if (login != null) {
										SyncController2.applySessionCookie(login, controller.pushReplication);
									} else {
										// Request a new login precisely for this
										Thread loginThread = new Thread(new PushCookieRefresher(controller));
										loginThread.start();
										try {
											loginThread.join();
										} catch (InterruptedException e) {
											SyncController2.logger.error(e.getMessage(), e);
										}
									}
								}
							} catch (Exception e) {
								SyncController2.logger.error(e.getMessage(), e);
							}
						}


						if (!controller.pushStarted) {
							// Postpone push after pull is synced
							SyncController2.logger.info("####Starting push replication after pull idle");
							controller.pushReplication.start();
						}

					} else if (!controller.pushStarted) {
						// Reached only with a non-zero change count and the push not running; if
						// the push is already running, a non-empty idle changes nothing.
						SyncController2.logger.info("########SyncState: delayed push _start");
						// A new single-thread scheduler is made on every non-empty idle and is
						// shut down once its delayed task has run.
						ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
						scheduler.schedule(new DelayedPushRunnable(controller), 10, TimeUnit.SECONDS);
						scheduler.shutdown();
					}
				}

				// Logged for every transition that has a destination, including ones none of the
				// branches above handle.
				SyncController2.logger
						.info("########SyncState pullStateChangeListener: pushStarted:"
								+ controller.pushStarted
								+ ", pullStarted:"
								+ controller.pullStarted);
			}

		} catch (Exception e) {
			SyncController2.logger.error(e.getMessage(), e);
		}
	}
}
