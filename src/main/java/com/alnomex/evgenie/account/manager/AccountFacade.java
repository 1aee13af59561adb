/*
 * Static access point for the current user's account and login session. Storage goes to an
 * AccountStore implementation, which a static initializer gets by calling the static getInstance
 * of a class looked up by name. Several getters keep values from that store in static fields
 * (email, login name, full name, device UUID, access token, active emails), and clearSession
 * resets all of them before clearing the store's session. The login methods send the login name
 * and PIN to BackendClient and pass each non-null response back to the store. When the store has
 * no account, getAccount builds and persists a placeholder account and registers the current
 * device as active.
 */
package com.alnomex.evgenie.account.manager;

import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.exception.ApiException;
import com.alnomex.evgenie.backend.model.LoginBackendResponse;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.couchbase.DeviceStore;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class AccountFacade {
	private final static org.slf4j.Logger log = LoggerFactory.getLogger(AccountFacade.class);
	private AccountFacade() {
	}

	/**
	 * Fallback that getPinOrDefault returns when the store has no PIN, and so the PIN sent on
	 * backend and sync-gateway logins.
	 */
	public static String DEFAULT_PIN = "0000";

	/**
	 * Set only by the static initializer below; if the reflective lookup fails it stays null, and
	 * the exception is only logged.
	 */
	private static AccountStore nativeStore = null;

	static {
		if (nativeStore == null) {
			try {
				// the native implementation is looked up by name
				Class<?> c = Class.forName("com.alnomex.evgenie.account.manager.AccountNativeController");
				// getInstance must be a static no-argument method, since it is invoked with a null
				// receiver; if its result does not implement AccountStore, the cast throws and the
				// exception is caught and logged below.
				Method method = c.getDeclaredMethod("getInstance");
				AccountFacade.nativeStore = (AccountStore) method.invoke(null);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * These fields hold values copied from the store; each getter fills its field on the first
	 * non-null read, and clearSession nulls them all so the next read goes back to the store.
	 */
	private static String cachedEmail;
	private static String cachedDeviceUuid;
	private static String cachedFullName;
	private static String cachedAccessToken;
	private static String cachedPseudo;
	private static List<String> activeEmails;

	public static String getAccessToken() {
		// A null token from the store is not kept, so the store is asked again on every call until
		// it returns a value.
		if (cachedAccessToken == null) {
			cachedAccessToken = nativeStore.getAccessToken();
		}
		return cachedAccessToken;
	}

	public static String getPinOrDefault() {
		String pinfile = AccountFacade.nativeStore.getPin();
		return ((pinfile == null) ? DEFAULT_PIN : pinfile);
	}

	public static String getPin() {
		return AccountFacade.nativeStore.getSessionId();
	}

	public static UserAccount getAccount() {
		// The account itself is not cached; each call that finds no stored account creates and
		// persists another placeholder, and gets null if that creation fails.
		UserAccount account = nativeStore.getAccount();
		if (account == null) {
			account = createDefaultAccount();
		}
		return account;
	}

	public static void clearSession() {
		// Every cached field is reset before the store's session, so later getters re-read fresh
		// values from the store.
		cachedDeviceUuid = null;
		cachedEmail = null;
		cachedFullName = null;
		cachedPseudo = null;
		cachedAccessToken = null;
		activeEmails = null;
		nativeStore.clearSession();
	}

	public static LoginSyncGatewayResponse getSyncGatewayResponse() {
		return nativeStore.getSyncGatewayResponse();
	}

	public static LoginSyncGatewayResponse getLastSyncResponse() {
		return nativeStore.getLastSyncResponse();
	}

	public static boolean isLoggedIn() {
		return nativeStore.isLoggedIn();
	}

	public static void setPin(String newPin) {
		nativeStore.setPin(newPin);
	}

	public static void setSyncResponse(LoginSyncGatewayResponse syncreply) {
		nativeStore.setSyncResponse(syncreply);
	}

	/**
	 * Logs in at the backend and stores the response locally.
	 * 
	 * @return the backend response, or null if the login failed
	 */
	static LoginBackendResponse refreshBackendLogin() {
		// Any exception from the login call is logged without its stack trace and leaves
		// loginResponse null, so the method returns null instead of throwing.
		LoginBackendResponse loginResponse = null;

		try {
			loginResponse = BackendClient.getInstance().login(getLoginName(), getPinOrDefault(), true);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		if (loginResponse != null) {
			// Only a non-null response is stored, so a failed login leaves the previously stored
			// response in place.
			nativeStore.setBackendResponse(loginResponse);
			return loginResponse;
		} else {
			return null;
		}
	}

	public static void refreshLogin() {
		// The response is dropped here; code in the same package that needs the result calls
		// refreshBackendLogin directly.
		refreshBackendLogin();
	}

	public static String getMainEmail() {
		if (cachedEmail == null) {
			UserAccount account = nativeStore.getAccount();
			if (account == null) {
				// The placeholder address is returned without caching it, so a later call still
				// picks up an account the store gains afterwards.
				return "me@mail.example";
			}
			cachedEmail = account.getMainEmail();
		}
		return cachedEmail;
	}

	public static String getLoginName() {
		if (cachedPseudo == null) {
			UserAccount account = nativeStore.getAccount();
			if (account != null){
				cachedPseudo = account.getPseudo();
			}
		}
		// An empty pseudo is cached but treated like a missing one: pseudo "" returns
		// getMainEmail(), while pseudo "abc" returns "abc".
		return (cachedPseudo == null || "".equals(cachedPseudo)) ? getMainEmail() : cachedPseudo;
	}

	/**
	 * Builds an addressbook entry for this account
	 */
	public static AddressBookPersonEntry createAddressBookEntry() {
		AddressBookPersonEntry entry = new AddressBookPersonEntry();
		String email = getMainEmail();
		// getMainEmail returns null when the stored account's main email is null; the placeholder
		// address is used in that case.
		if (email != null) entry.setEmail(email);
		else entry.setEmail("me@mail.example");
		entry.setName(getFullName());
		return entry;
	}

	public static boolean syncLogin() {
		LoginSyncGatewayResponse response = null;
		boolean retValue = false;
		try {
			response = BackendClient.getInstance().loginSyncGateway(getLoginName(), getPinOrDefault());
			// Returns true only when the gateway gives a non-null response, which is stored;
			// exceptions are logged and give false.
			if (response != null) {
				nativeStore.setSyncResponse(response);
				retValue = true;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return retValue;
	}

	private static String getFullName() {
		try {
			// The try also covers reading the account, so a store failure returns the current
			// cached value, possibly null, instead of throwing.
			if (cachedFullName == null) {
				UserAccount account = nativeStore.getAccount();
				if (account != null) {
					cachedFullName = account.getFirsAndLastName();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return cachedFullName;
	}

	public static boolean saveAccount(UserAccount account) throws ApiException {
		boolean saved = false;
		try {
			BackendClient.getInstance().registerUser(account);
			saved = true;
		} catch (ApiException ae) {
			log.error(ae.getMessage(), ae);
			throw ae;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return saved;
	}

	public static String getDeviceUuid() {
		if (cachedDeviceUuid == null)
			cachedDeviceUuid = AccountFacade.nativeStore.getDeviceUuid();
		return cachedDeviceUuid;
	}

	/**
	 * Returns the main email of the user account and its other active emails
	 */
	public static synchronized List<String> getActiveEmails() {
		// An empty list is rebuilt just like a null one, so an account with no addresses is looked
		// up again on every call. Because getAccount is used, a missing account causes the
		// placeholder to be created, and its main email becomes the only entry.
		if (activeEmails == null || activeEmails.size() == 0) {
			//get emails from user account
			UserAccount account = AccountFacade.getAccount();
			activeEmails = new ArrayList<String>();
			if (account != null) {
				//add main e-mail
				activeEmails.add(account.getMainEmail());
				if(account.getOtherEmails() != null){
					//add other active emails
					for(UserAccount.UserEmail email : account.getOtherEmails()){
						// Inactive secondary addresses are left out; the main email is added with
						// no active check.
						if(email.isActive()){
							activeEmails.add(email.getAddress());
						}
					}
				}
			}
		}
		if(activeEmails == null || activeEmails.size() == 0){
			log.error("AccountAdapter: getActiveUserEmails returns an empty list");
		}
		return activeEmails;
	}

	/**
	 * Determines if an addressbook entry points to the current user or not
	 */
	public static boolean isActiveEntry(AddressBookPersonEntry entry) {
		if(entry == null) return false;
		return isActiveEmail(entry.getEmail());
	}

	/**
	 * Determines if a given email is one of the active emails of the account
	 */
	public static boolean isActiveEmail(String address) {
		if (address == null) return false;
		List<String> emails = getActiveEmails();
		if (emails != null) {
			for (String email : emails) {
				if (address.equalsIgnoreCase(email)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Persists the placeholder account, marks the current device ACTIVE with the device UUID and
	 * saves it, then writes that UUID to a preference whose key comes from resources. A failure at
	 * any step returns null, and steps already done are not undone.
	 */
	private static UserAccount createDefaultAccount() {
		UserAccount account = null;
		try {
			account = new UserAccount();
			account.setMainEmail("me@mail.example");

			UserAccountRepository repository = new UserAccountRepository();
			repository.saveUserAccount(account);

			String uuid = DeviceManager.getDeviceUuid();
			EvgenieDevice device = DeviceManager.getCurrentDevice();
			device.setState(EvgenieDevice.EnumDeviceState.ACTIVE);
			device.setUuid(uuid);

			DeviceStore deviceStore = new DeviceStore();
			deviceStore.saveDevice(device);

			ResourceFacade.putStringPreference(ResourceFacade.getString("key_current_device_uuid"), uuid);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			account = null;
		}
		return account;
	}

	public static boolean isPasswordSet() {
		// A logged-in session counts as having a password; only when logged out is the local
		// repository checked, and it must return a non-null account there.
		boolean pwdSet = true;
		if (!AccountFacade.isLoggedIn()) {
			//go to local Db
			UserAccountRepository repository = new UserAccountRepository();
			UserAccount account = repository.getUserAccount();
			if (account.getPassword() == null) {
				pwdSet = false;
			}
		}
		return pwdSet;
	}
}
