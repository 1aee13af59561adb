/*
 * Keeps the signed-in user's identity, PIN and login tokens on the Android account of the app's
 * type, as a lazily created singleton behind AccountStore. createAccount adds that account with
 * the PIN AES-encrypted under a fresh key, and keeps the key in the account's user data. getPin
 * and setPin decrypt and encrypt with that same key. The token getters parse JSON that
 * setBackendResponse and setSyncResponse write into user data, and treat expired entries as
 * absent. Most readers take the first account of the type, but isLoggedIn and the getAccount
 * fallback need exactly one.
 */
package com.alnomex.evgenie.account.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.AccountNativeActivity;
import com.alnomex.evgenie.account.credentials.LocalCredentials;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.exception.BackendException;
import com.alnomex.evgenie.backend.model.LoginBackendResponse;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.backend.model.UserMessage;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.sync.ServerTimeFacade;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.JsonUtils;
import com.alnomex.evgenie.utils.avatar.AvatarCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountNativeController implements AccountStore {

	private static final Logger logger = LoggerFactory.getLogger(AccountNativeController.class);

	/**
	 * Set on the first getInstance call. The class has no other instance state; its data lives in
	 * AccountManager and the local database.
	 */
	private static AccountNativeController instance;

	/**
	 * Returns the one shared instance, constructing it on the first call.
	 */
	public static AccountNativeController getInstance() {
		if (instance==null)
			instance = new AccountNativeController();
		return instance;
	}

	/**
	 * Removes every account of the app's type, then recreates one from userMessage's did, pseudo
	 * and main mail with pin as the password, and notifies changeListener if it is non-null.
	 * Removals are asynchronous and only the last one gets a callback, so creation waits for the
	 * last removal request. With no existing account, creation and notification happen at once on
	 * the calling thread.
	 */
	public final void removeAllAccounts(final UserMessage userMessage, final String pin, final AccountChangeListener changeListener) {

		final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
		Account[] appAccounts = null;
		appAccounts = accountManager.getAccountsByType("com.alnomex.evgenie.app");

		final List<Account> accountTypes  = new ArrayList<Account>();
		if(appAccounts.length > 0){
			Collections.addAll(accountTypes, appAccounts);
		}

		if(accountTypes.size() > 0){

			// Drains the copied list from the front. With two accounts, the first is removed
			// without a callback, and the second, now the only entry, carries the recreate
			// callback.
			while(accountTypes.size() > 0){

				final Account accountType = accountTypes.get(0);

				if(accountTypes.size()==1){
					accountManager.removeAccount(accountType,
							new AccountManagerCallback<Boolean>() {

								@Override
								public void run(final AccountManagerFuture<Boolean> future) {
									// Recreate the user account
									createAccount(userMessage.getDid(), userMessage.getPseudo(), userMessage.getMain_email(), pin);

                                    if (changeListener != null)
                                        changeListener.onChanged();
								}
							}, null);
				}
				else {
					accountManager.removeAccount(accountType, null, null);
				}
				accountTypes.remove(accountTypes.get(0));
			}
		}
		else {
            // Account does not exist. Create the account now
            createAccount(userMessage.getDid(), userMessage.getPseudo(), userMessage.getMain_email(), pin);

            if (changeListener != null)
                changeListener.onChanged();
        }
	}


	/**
	 * Adds the app's account, named by pseudo or by mail when pseudo is null or empty, with did,
	 * mail and the current device UUID in its user data. If AesCipherUtil yields a key, the key is
	 * stored Base64-encoded and the password is saved as the Base64 of its AES encryption, which
	 * getPin reverses. Otherwise the password is stored as given. password must be non-null when a
	 * key is generated, since its bytes are taken.
	 */
	public static void createAccount(final String did,
			final String pseudo,
			final String mail,
			final String password) {
		final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
		String userName = pseudo;

		if(userName == null || "".equals(userName)){

			userName = mail;
		}

		String encryptedPasswd = password;
		final Account account = new Account(userName, "com.alnomex.evgenie.app");

		final Bundle bundle = new Bundle();
		bundle.putString("com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_USER_ID", did);
		bundle.putString("com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_USER_MAIN_MAIL", mail);
		bundle.putString("com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_DEVICE_ID", DeviceManager.getDeviceUuid());
		SecretKey key = AesCipherUtil.generateKey();

		if (key != null) {
			bundle.putString("com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_ENCRYPTION_KEY",
					Base64.encodeToString(key.getEncoded(), Base64.DEFAULT));
			encryptedPasswd = Base64.encodeToString(AesCipherUtil.encrypt(key.getEncoded(), password.getBytes()), Base64.DEFAULT);
		}

		accountManager.addAccountExplicitly(account, encryptedPasswd, bundle);
		// the identity cached from the account signed in before (or the default one) is dropped
		AccountFacade.clearSession();
		// the signed-in user's account document, under the id that its edits are stored to, unless it stands already
		UserAccount signedIn = getInstance().getAccount();
		// Saved only when the account document has no id yet. getInstance().getAccount() may
		// return the fallback built from the new Android account.
		if (signedIn != null && signedIn.getId() == null) {
			UserAccountRepository.saveUserAccount(signedIn);
		}

		// Drops the stored local credentials document if one exists. Any database error is logged
		// and does not undo the account just added.
		try {
			if (DatabaseManager.getInstance().getDatabase().getExistingLocalDocument(LocalCredentials.getDocumentId()) != null) {
				DatabaseManager.getInstance().getDatabase().deleteLocalDocument(LocalCredentials.getDocumentId());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Collects the names of device accounts of any type that match Android's email pattern. The
	 * set removes duplicates, so list order is not defined. Returns an empty list, never null, if
	 * reading accounts fails.
	 */
	public static List<String> getAccountEmails() {
		List<String> emails = null;
		try {
			final Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
			final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
			final Account[] accounts = accountManager.getAccounts();
			final Set<String> emailSet = new HashSet<String>(); // Use a set to avoid duplicate emails
			for (final Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					emailSet.add(account.name);
				}
			}
			emails = new ArrayList<String>(emailSet);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			emails = new ArrayList<String>();
		}
		return emails;
	}

	/**
	 * Reads the UserAccount from the local database. Falls back to the name and main mail stored in the Android account manager.
	 */
	@Override
	public final UserAccount getAccount() {
		UserAccount userAccount = DataAccess.getInstance().getUserAccount();
		if (userAccount == null) {
			logger.warn("AccountNativeController: getSecureUserAccount() UserAccount is null");

			// The fallback applies only when exactly one app account exists; with none or several,
			// the method returns null. The object built here is not saved.
			Account account = getSingleAccount();
			if (account != null) {
				userAccount = new UserAccount();

				String emailName = account.name;
				Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
				// An email-shaped account name becomes the main email. Any other name is taken as
				// the pseudo, and the mail comes from the user data written by createAccount.
				if (emailPattern.matcher(emailName).matches()) {
					userAccount.setMainEmail(emailName);
				} else {
					userAccount.setPseudo(emailName);
					AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
					String mainEmail = accountManager.getUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_USER_MAIN_MAIL");
					userAccount.setMainEmail(mainEmail);
				}
			}
		}
		return userAccount;
	}

	/**
	 * Returns the plain PIN. With no app account it comes from the local repository's user
	 * account. Otherwise it is the account password decrypted with the stored key, or the raw
	 * stored password when no key was saved.
	 */
	@Override
	public final String getPin() {
		final Account account = getAppAccount();
		String pin;
		if (account == null) {
			// No account yet: use the password kept in the local repository
			new UserAccountRepository();
			pin = UserAccountRepository.getUserAccount().getPassword();
		} else {
			AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
			pin = accountManager.getPassword(account);
			String secretKeyAsBase64 = accountManager.getUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_ENCRYPTION_KEY");
			if (secretKeyAsBase64 != null)
			pin = AesCipherUtil.decryptString(secretKeyAsBase64, pin);
		}
		return pin;
	}

	/**
	 * Returns the first account of the app's type, or null when there is none. Unlike
	 * getSingleAccount, it ignores any extra accounts.
	 */
	private static Account getAppAccount() {
		final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());

		final Account[] accountArray =
				accountManager.getAccountsByType(
						"com.alnomex.evgenie.app");
		if (accountArray.length > 0)
			return accountArray[0];
		else
			return null;
	}

	/**
	 * Saves currently active device id to AccountManager account
	 *
	 * @param account
	 */
    private static String storeDeviceId(final Account account) {
        // Returns the UUID written, or null when the account or the current device UUID is null or
        // the write throws. Errors are logged, not raised.
        String deviceId = null;
        try {
            if (account != null) {
                final String currentDeviceId = DeviceManager.getDeviceUuid();
                if (currentDeviceId != null) {
                    final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
                    accountManager.setUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_DEVICE_ID", currentDeviceId);
                    deviceId = currentDeviceId;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return deviceId;
    }

	/**
	 * Returns the cached sync gateway login without contacting the server. It is null when there
	 * is no account, nothing is cached, the JSON does not parse, there is no expiry, or the token
	 * has lapsed.
	 */
	@Override
	public final LoginSyncGatewayResponse getSyncGatewayResponse() {
		final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
		final Account account = getAppAccount();
		LoginSyncGatewayResponse loginResponse = null;

		if (account != null) {
			String jsonResponse = accountManager.getUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_SYNC_AUTH_TOKEN");

			if (jsonResponse != null) {
				try {
					loginResponse = JsonUtils.getGson().fromJson(jsonResponse, LoginSyncGatewayResponse.class);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			final Date expires = loginResponse != null ? loginResponse.getTisynch_token_expires_asDate() : null;

			// A token counts as valid until one minute past its expiry by estimated server time.
			// With expiry at 1,000,000 ms it is kept at 1,059,999 ms and dropped at 1,060,000 ms.
			if (loginResponse == null || expires == null || (expires.getTime() + 60000L) <= ServerTimeFacade.estimateServerTime())
				loginResponse = null;

		} else {
			logger.warn("Trying to get auth token but there is no account");
		}

		return loginResponse;
	}

	/**
	 * Like getSyncGatewayResponse, but also treats a missing token as invalid. In that case it
	 * logs in to the sync gateway with the login name and decrypted PIN, and caches a successful
	 * response through setSyncResponse. A backend failure yields null; without an app account no
	 * login is tried.
	 */
	@Override
	public final LoginSyncGatewayResponse getLastSyncResponse() {
		final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
		final Account account = getAppAccount();
		LoginSyncGatewayResponse loginResponse = null;

		if (account != null) {
			String jsonResponse = accountManager.getUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_SYNC_AUTH_TOKEN");

			if (jsonResponse != null) {
				try {
					loginResponse = JsonUtils.getGson().fromJson(jsonResponse, LoginSyncGatewayResponse.class);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			final Date expires = loginResponse != null ? loginResponse.getTisynch_token_expires_asDate() : null;

			if (loginResponse == null || loginResponse.getTisynch_token() == null || expires == null || (expires.getTime() + 60000L) <= ServerTimeFacade.estimateServerTime()) {
				try {
					loginResponse = BackendClient.getInstance().loginSyncGateway(AccountFacade.getLoginName(), getPin());
				} catch (BackendException e) {
					logger.error(e.getMessage(), e);
					loginResponse = null;
				}

				if (loginResponse != null) {
					setSyncResponse(loginResponse);
				} else {
					loginResponse = null;
				}
			}

		} else {
			logger.warn("Trying to get auth token but there is no account");
		}

		return loginResponse;
	}

	/**
	 * Returns the cached backend token while it passes the same one-minute expiry rule. Otherwise
	 * it returns the token from AccountFacade.refreshBackendLogin, or null when that returns null
	 * or no app account exists.
	 */
	@Override
	public final String getSessionId() {
		final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
		final Account account = getAppAccount();
		LoginBackendResponse loginResponse = null;
		String ticloudToken = null;

		if (account != null) {
			String jsonResponse = accountManager.getUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_BACKEND_AUTH_TOKEN");

			if (jsonResponse != null) {
				try {
					loginResponse = JsonUtils.getGson().fromJson(jsonResponse, LoginBackendResponse.class);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			final Date expires = loginResponse != null ? loginResponse.getTicloud_token_expires_asDate() : null;
			if (loginResponse == null || loginResponse.getTicloud_token() == null || expires == null || (expires.getTime() + 60000L) <= ServerTimeFacade.estimateServerTime()) {
				LoginBackendResponse responseRefresh = AccountFacade.refreshBackendLogin();
				if (responseRefresh != null)
					ticloudToken = responseRefresh.getTicloud_token();
			} else
				ticloudToken =  loginResponse.getTicloud_token();

		} else {
			logger.warn("Trying to get auth token but there is no account");
		}
		return ticloudToken;
	}

	/**
	 * Stores the response as JSON on the first app account, where getSessionId reads it. Nothing
	 * is written without an account. Unlike setSyncResponse, errors are not caught here.
	 */
	@Override
	public final void setBackendResponse(LoginBackendResponse response) {
		final Account account = getAppAccount();

		if (account != null) {
			final String jsonResponse = JsonUtils.toJson(response);
			final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
			accountManager.setUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_BACKEND_AUTH_TOKEN", jsonResponse);
		}
	}

	/**
	 * Stores the sync response as JSON on the first app account for both sync getters to read.
	 * Failures are logged, not thrown.
	 */
	@Override
	public final void setSyncResponse(LoginSyncGatewayResponse response) {
		try {
			final Account account = getAppAccount();

			if (account != null) {
				final String jsonResponse = JsonUtils.toJson(response);
				final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
				if (accountManager != null)
					accountManager.setUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_SYNC_AUTH_TOKEN", jsonResponse);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Empties the avatar cache first. It then copies the local account's main email into the first
	 * app account's user data, when that email is non-null and differs from the stored one. Errors
	 * after the cache clear are logged only.
	 */
	@Override
	public final void clearSession() {
		AvatarCache.getInstance().clear();
		try {
			UserAccount account = DataAccess.getInstance().getUserAccount();
			if (account != null) {
				final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
				final Account[] accountArray = accountManager.getAccountsByType("com.alnomex.evgenie.app");
				if (accountArray.length > 0) {
					final Account androidAccount = accountArray[0];

					String existingMail = accountManager.getUserData(androidAccount, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_USER_MAIN_MAIL");
					if (account.getMainEmail() != null && !account.getMainEmail().equals(existingMail)) {
						accountManager.setUserData(androidAccount, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_USER_MAIN_MAIL", account.getMainEmail());
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the app account only when exactly one exists; isLoggedIn and the getAccount fallback
	 * rely on this.
	 */
	private static Account getSingleAccount() {
        final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
        final Account[] accountArray = accountManager.getAccountsByType("com.alnomex.evgenie.app");
        if (accountArray != null && accountArray.length == 1) {
            return accountArray[0];
        }
        return null;
	}

    /**
     * Returns the value createAccount stored under the user id key, which is the did it was given.
     * Returns null without an app account.
     */
    @Override
    public final String getDeviceUuid() {
        String deviceId = null;
        final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
        final Account account = getAppAccount();

        if (account != null) {
            deviceId = accountManager.getUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_USER_ID");
        }
        return deviceId;
    }

    /**
     * True only when exactly one app account exists; zero or several count as logged out.
     */
    @Override
    public final boolean isLoggedIn() {
        Account account = getSingleAccount();
		return account != null;
    }

    /**
     * Encrypts pin with the first app account's stored key when one exists, otherwise keeps it as
     * given, and sets it as that account's password for getPin to read back. Does nothing when no
     * app account exists.
     */
    @Override
    public final void setPin(String pin) {
        AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
        final Account[] accountArray = accountManager.getAccountsByType("com.alnomex.evgenie.app");
        if(accountArray.length > 0) {
            Account account = accountArray[0];
			if (account != null) {
				String secretKeyAsBase64 =
						accountManager.getUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_ENCRYPTION_KEY");
				if (secretKeyAsBase64 != null)
				pin = AesCipherUtil.encryptString(secretKeyAsBase64, pin);
				accountManager.setPassword(account, pin);
			}
        }
    }

	/**
	 * A logged-in user gets the password-lost web page opened; otherwise the native account screen
	 * starts with both flags set. Any exception is logged.
	 */
	public static void showPasswordRecovery(Activity activity) {
		try {
			if (AccountFacade.isLoggedIn()) {
				AppUtils.openUrl(activity, "https://portal.example/#/passwordlost");
			} else {
				AccountNativeActivity.start(activity, true, true);
			}
		}
		catch (Exception e) { logger.error(e.getMessage(), e); }
	}

	/**
	 * With an app account, returns its stored device id, first writing the current device UUID if
	 * none is stored. Without one, reads the string preference keyed by the resource
	 * key_current_device_uuid, defaulting to null.
	 */
	@Override
	public final String getAccessToken() {
		final Account account = getAppAccount();
		String token = null;

		if (account != null) {
			final AccountManager accountManager = AccountManager.get(EvgenieApplication.getAppContext());
			token =
					accountManager.getUserData(account, "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_DEVICE_ID");

            if (token == null) {
                token = storeDeviceId(account);
            }

            return token;
        } else {
			token = ResourceFacade.getStringPreference(ResourceFacade.getString("key_current_device_uuid"), null);
		}
		return token;
	}

}
