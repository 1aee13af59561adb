/*
 * Runs the app's replication with the sync gateway through one controller instance. setSyncing
 * builds and starts a pull on a new thread, the pull's listeners later start the push, and
 * clearSync stops both. The replications, their started flags and pushLock are package-visible, so
 * the listeners and DelayedPushRunnable change them directly. The flags are set true only when the
 * replications report RUNNING. The stop, reset, state-change and start entry points each end in
 * either a non-forced setSyncing or clearSync, depending on whether sync is allowed. A 401 from
 * the gateway tears both replications down and, up to a limit, starts over on a new instance.
 */
package com.alnomex.evgenie.sync;

import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.Replication.ChangeEvent;
import com.couchbase.lite.replicator.Replication.ChangeListener;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.observerevent.SyncServiceEvent;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import com.couchbase.lite.replicator.RemoteRequestResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncController2 implements SyncListener {

	private static SyncController2 instance;
	static final Logger logger = LoggerFactory
			.getLogger(SyncController2.class);
	Replication pushReplication;
	Replication pullReplication;
	/**
	 * Set true only by PushStateListener and PullStateListener; cleared there on STOPPED and here
	 * when a replication is rebuilt or stopped.
	 */
	boolean pushStarted;
	boolean pullStarted;
	private ChangeListener pullListener;
	ChangeListener pushListener;
	/**
	 * Guards building the push in DelayedPushRunnable; nothing in this class acquires it.
	 */
	Semaphore pushLock = new Semaphore(1);
	private boolean syncRunning = false;
	private Semaphore pullLock = new Semaphore(1);

	private SyncController2() {
	}

	/**
	 * Sets the login's gateway token as the SyncGatewaySession cookie with path "/", passing no
	 * expiration date and false for both flags; used for pull and push alike.
	 */
	static void applySessionCookie(LoginSyncGatewayResponse login,
			Replication replication) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.HOUR_OF_DAY, 1);
		cal.getTime();
		replication.setCookie(
				"SyncGatewaySession",
				login.getTisynch_token(),
				"/", null, false, false);
	}

	final ChangeListener createErrorListener() {
		return new ChangeListener() {
			@Override
			public final void changed(ChangeEvent event) {
				if (event.getError() != null) {
					logger.error("Sync exception "
							+ event.getError().getClass().getName());
					logger.error(event.getError().getMessage(),
							event.getError());
					if (event.getError() instanceof RemoteRequestResponseException) {
						logger.error("###Replication error : "
								+ event.getError().getMessage(),
								event.getError());
						if (((RemoteRequestResponseException) event.getError()).getCode() == 401) {
							// Example: the first 401 moves the count from 0 to 1. Further 401s,
							// each less than two minutes after the previous one, raise it to 2, 3,
							// 4 and 5, restarting sync every time. The next one finds 5 and only
							// stops the replications. A 401 more than two minutes after the last
							// resets the count to 0 and still restarts.
							if (authFailureCount <= 4) {
								AccountFacade.setSyncResponse(null);
								if (authFailureCount > 0
										&& (lastAuthFailureTime < (System
												.currentTimeMillis() - 1000 * 60 * 2))) {
									// time between failures too long - reset
									// counter
									lastAuthFailureTime = 0;
									authFailureCount = 0;
								} else {
									lastAuthFailureTime = System
											.currentTimeMillis();
									authFailureCount++;
								}
								logger.info("##########Sync on error stopping pull && push");
								SyncController2.this.stopReplications();
								// Clearing the singleton makes getInstance build a new controller,
								// and the new sync runs on it.
								instance = null;
								getInstance().setSyncing(true);
							} else {
								logger.error("Authentication on sync gateway denied. Replication can't _start");
								SyncController2.this.stopReplications();
							}
						}
					} else {
						event.getError();
					}
				}
			}
		};
	}

	private synchronized void startPull(boolean force) {

		try {
			if (!AccountFacade.isLoggedIn()) {
				return;
			}

			// Builds a new pull when none is recorded as running, or whenever forced; a pull
			// recorded as running is restarted by the branch below instead.
			if ((!pullStarted && !syncRunning) || force) {
				syncRunning = true;
				if (SyncFacade.isSyncAllowed()) {
					logger.info("########SyncState Sync starting");
					if (pullLock.tryAcquire()) {

						try {
							final Database db = DatabaseManager.getInstance()
									.getDatabase();
							String documentUrl = ResourceFacade.getSyncGatewayUrl();
							// The old pull is detached from its state listener before it is
							// stopped, so its STOPPED transition does not set off
							// PullStateListener's restart.
							if (pullReplication != null) {
								pullReplication
										.removeChangeListener(pullListener);
								pullReplication.stop();
								pullStarted = false;
								pullReplication = null;
								logger.info("########SyncState buildPullReplication: pushStarted:"
										+ pushStarted
										+ ", pullStarted:"
										+ pullStarted);
							}
							if (pullReplication == null) {

								URL syncGatewayUrl;
								try {
									syncGatewayUrl = new URL(documentUrl);
								} catch (MalformedURLException e) {
									throw new RuntimeException(e);
								}
								pullReplication = db
										.createPullReplication(syncGatewayUrl);
								Map<String, Object> headers = new HashMap<>();
								headers.put("EVGENIE_VERSION",
										ResourceFacade.getVersionName());
								pullReplication.setHeaders(headers);
								pullReplication.addChangeListener(createErrorListener());
								pullReplication.setContinuous(true);
								pullListener = new PullStateListener(this);
								pullReplication.addChangeListener(pullListener);
								pullReplication
										.addChangeListener(new ReplicationErrorLogger());

								LoginSyncGatewayResponse login = AccountFacade
										.getSyncGatewayResponse();
								// With a stored login, the token is applied here. Otherwise
								// PullCookieRefresher runs on a separate thread and this one waits
								// for it, so the pull is not started before the cookie attempt
								// ends.
								if (login != null) {
									applySessionCookie(login, pullReplication);
								} else {
									// Request a new login precisely for this
									Thread loginThread = new Thread(
											new PullCookieRefresher(this));
									loginThread.start();
									try {
										loginThread.join();
									} catch (InterruptedException e) {
										logger.error(e.getMessage(), e);
									}
								}
							}
						} catch (Exception e2) {
							logger.error(e2.getMessage(), e2);
						} finally {
							pullLock.release();
						}
					}
					// The pull's RUNNING transition, not this call, sets pullStarted.
					pullReplication.start();
					logger.info("########SyncState Sync pull started");
				}

			} else if (pullStarted && !syncRunning) {
				if (pullReplication != null) {
					pullReplication.restart();
				} else {
					if (force) {
						startPull(true);
					}
				}

			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Cleared on every exit, including the early return when logged out.
			syncRunning = false;
		}

	}

	private void stopReplications() {
		logger.info("########SyncState : Sync stopping");

		if (pullReplication != null) {
			// Cleared before the stop: PullStateListener restarts the controller's pull when a
			// STOPPED transition reaches it, and must not find this one there.
			Replication pull = pullReplication;
			pullStarted = false;
			pullReplication = null;
			pull.stop();
			logger.info("########SyncState pull stopped");
		}

		if (pushReplication != null) {
			// Stopped without removing its listeners, so PushStateListener still sees the STOPPED
			// transition and clears pushStarted as well.
			pushReplication.stop();
			pushStarted = false;
			pushReplication = null;
			logger.info("########SyncState push stopped");
		}
	}

	public synchronized final static SyncListener getInstance() {
		if (instance == null) {
			instance = new SyncController2();
		}
		return instance;
	}

	/**
	 * Static, so the failure count and time survive the controller being replaced after a 401.
	 */
	private static long lastAuthFailureTime = 0;
	private static long authFailureCount = 0;

	// Invoked by ReplicationErrorLogger on every change event
	synchronized static void markSyncChecked() {
	}

	@Override
	public final void setSyncing(final boolean force) {
		logger.info("##########StartSync called force:" + force);

		// Nothing starts unless a user is logged in and an account exists; startPull checks the
		// login again on its own thread.
		if (AccountFacade.isLoggedIn()
				&& AccountFacade.getAccount() != null) {
			try {
				Thread syncThread = new Thread(new Runnable() {

					@Override
					public void run() {
						startPull(force);
						final SyncServiceEvent syncServiceEvent = new SyncServiceEvent();
						DatabaseManager.getInstance().notifyChanged(
								syncServiceEvent);
					}
				});
				syncThread.start();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Synchronized with startPull, so a stop waits for a pull being built or restarted instead of
	 * stopping it half-way and leaving the build or restart to start it again.
	 */
	@Override
	public final synchronized void clearSync() {
		try {
			logger.info("##########SyncState : stopping sync");
			stopReplications();
			final SyncServiceEvent syncServiceEvent = new SyncServiceEvent();
			DatabaseManager.getInstance().notifyChanged(syncServiceEvent);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public final void stopSync() {
		// When sync is allowed, this starts a non-forced pull rather than stopping anything;
		// otherwise it stops both replications.
		if (SyncFacade.isSyncAllowed()) {
			setSyncing(false);
		} else {
			clearSync();
		}
	}

	@Override
	public final void resetSync() {
		if (SyncFacade.isSyncAllowed()) {
			setSyncing(false);
		} else {
			clearSync();
		}
	}

	@Override
	public final void onSyncStateChanged() {
		stopSync();
	}

	@Override
	public final void startSync() {
		stopSync();
	}

	@Override
	public final boolean isSyncing() {
		// Reflects the pull's last reported RUNNING or STOPPED transition, not whether setSyncing
		// was called.
		return pullStarted;
	}
}
