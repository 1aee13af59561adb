/*
 * Mutable holder for a login outcome: flags for login, sync, backend sync, expiry and error, plus
 * a sync-gateway response and a user message, both null until set.
 */
package com.alnomex.evgenie.account.manager;

import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.backend.model.UserMessage;

public final class LoginState {
	public boolean isLoggedIn;
	public boolean isSyncEnabled;
	public boolean isBackendSynced;
	public boolean isExpired;
	public boolean hasError;
	public LoginSyncGatewayResponse syncResponse = null;
	public UserMessage message = null;

}
