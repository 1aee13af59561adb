/*
 * Applies the last recorded sync login's token as the session cookie on the controller's current
 * push replication, doing nothing when no login is recorded; the push builders run it on a thread
 * that they join.
 */
package com.alnomex.evgenie.sync;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;

final class PushCookieRefresher implements Runnable {
	private final SyncController2 controller;

	PushCookieRefresher(SyncController2 controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		try {
			LoginSyncGatewayResponse login = AccountFacade.getLastSyncResponse();
			if (login != null) {
				SyncController2.applySessionCookie(login, controller.pushReplication);
			}

		} catch (Exception e2) {
			SyncController2.logger.error(e2.getMessage(), e2);
		}
	}
}
