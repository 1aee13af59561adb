/*
 * Android account authenticator for two token types, "Cloud" and "Account". Adding an account, and
 * asking for a token when none can be produced, both return a bundle whose intent starts
 * TitaniumAuthenticatorActivity, with the authenticator response and account details as extras. A
 * token request first peeks at the token cached by AccountManager, then, if the account has a
 * stored password, takes AccountFacade.getPin(), and returns whichever is non-empty. Credential
 * confirmation, property editing and credential updates return null, and no features are reported.
 */
package com.alnomex.evgenie.account.manager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Account authenticator that sends the user to TitaniumAuthenticatorActivity
 * when no auth token is available.
 */
public final class TitaniumAccountAuthenticator extends AbstractAccountAuthenticator {
	// Authentication Service context
	private final Context context;
	private String logTag = "TitaniumAuthenticator";

	public TitaniumAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	/*
	 * Returns an intent that launches the login screen for adding a new
	 * account.
	 */

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options) throws NetworkErrorException {
		Log.d(logTag, logTag + "> createAccount");
		final Intent intent = new Intent(context, TitaniumAuthenticatorActivity.class);
		intent.putExtra("ACCOUNT_TYPE", accountType);
		intent.putExtra("AUTH_TYPE", authTokenType);
		// IS_ADDING_ACCOUNT marks this launch as account creation, unlike the re-login launch in
		// getAuthToken, which omits it.
		intent.putExtra("IS_ADDING_ACCOUNT", true);
		// Passing the response lets the activity report its result back to AccountManager.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	/*
	 * Returns the stored auth token if there is one, otherwise an intent that
	 * launches the login screen.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		Log.d(logTag, logTag + "> getAuthToken");

		// Any other token type gets a bundle that holds only an error message, without starting
		// the login screen; a null authTokenType throws here.
		if (!authTokenType.equals("Cloud") && !authTokenType.equals("Account")) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}

		final AccountManager am = AccountManager.get(context);

		// peekAuthToken only reads the token AccountManager has cached and does not call an
		// authenticator.
		String authToken = am.peekAuthToken(account, authTokenType);

		Log.d(logTag, logTag + "> peekAuthToken returned - " + authToken);
		if (TextUtils.isEmpty(authToken)) {
			// Only the presence of the password is checked; its value is not used, and the token
			// comes from AccountFacade instead.
			final String password = am.getPassword(account);
			if (password != null) {
				try {
					Log.d(logTag, logTag + "> re-authenticating with the existing password");
					authToken = AccountFacade.getPin();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// If we get an authToken - we return it
		if (!TextUtils.isEmpty(authToken)) {
			// The account name, type and token are returned directly, so AccountManager can hand
			// them to the caller without any UI.
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			return result;
		}
		// Requests for a new password
		final Intent intent = new Intent(context, TitaniumAuthenticatorActivity.class);
		// Reached when no token was found, e.g. nothing cached and no stored password; this launch
		// also passes ACCOUNT_NAME, so the activity knows which existing account to sign in again.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra("ACCOUNT_TYPE", account.type);
		intent.putExtra("AUTH_TYPE", authTokenType);
		intent.putExtra("ACCOUNT_NAME", account.name);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// "Cloud" gives "Cloud Sync account", "Account" gives "Provisioning account", and any
		// other type "X" gives "X (Label)".
		return ("Cloud".equals(authTokenType)) ? "Cloud Sync account" : ("Account".equals(authTokenType)) ? "Provisioning account"
				: authTokenType + " (Label)";
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
		// No features are supported, so the result is always false
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) throws NetworkErrorException {
		return null;
	}
}
