/*
 * Applies the last recorded sync login's token as the session cookie on the controller's current
 * pull replication, doing nothing when no login is recorded; startPull runs it on a thread that it
 * joins.
 */
package com.alnomex.evgenie.sync;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;

final class PullCookieRefresher implements Runnable {
	private final SyncController2 controller;

	PullCookieRefresher(SyncController2 controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		try {
			LoginSyncGatewayResponse login = AccountFacade.getLastSyncResponse();
			if (login != null) {
				SyncController2.applySessionCookie(login, controller.pullReplication);
			}
		} catch (Exception e) {
			SyncController2.logger.error(e.getMessage(), e);
		}
	}
}
