/*
 * Tests the app's account authenticator the way the Android account manager reaches it. The test
 * binds TitaniumAuthenticatorService, calls addAccount and getAuthToken through the
 * IAccountAuthenticator binder, and collects each reply in a Result. When a reply holds an intent,
 * that intent builds TitaniumAuthenticatorActivity, whose form the test fills and submits against
 * a BackendStub. A custom AccountManager shadow, set through @Config, lets new accounts be added
 * with null user-data values. setUp points the backend URL at the stub and grants ACCOUNT_MANAGER
 * before any call.
 */
package com.alnomex.evgenie.account.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.stubs.BackendStub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthenticatorTest.NullTolerantAccountManager.class)
public class AuthenticatorTest {
    /** Android stores a null user-data value of a new account as null; Robolectric's shadow throws on it. */
    @Implements(AccountManager.class)
    public static class NullTolerantAccountManager extends ShadowAccountManager {
        /**
         * Copies only the entries whose getString is non-null, so null values are dropped before
         * the stock shadow sees them. Non-string values also read as null through getString, so
         * they are dropped too. userdata itself must not be null, since its keySet is read.
         */
        @Implementation
        @Override
        protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
            Bundle kept = new Bundle();
            for (String key : userdata.keySet()) {
                if (userdata.getString(key) != null) {
                    kept.putString(key, userdata.getString(key));
                }
            }
            return super.addAccountExplicitly(account, password, kept);
        }
    }

    private BackendStub backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub();
        backend.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pref_backend_url", backend.getBaseUrl()).commit();
        // The permission is granted in setUp, so it is in place before any test binds the service
        // or calls the account manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        backend.stop();
    }

    /**
     * Keeps the last reply in one field. onError is turned into a bundle with KEY_ERROR_MESSAGE,
     * so tests read errors and results the same way. onRequestContinued is ignored.
     */
    private static final class Result extends IAccountAuthenticatorResponse.Stub {
        Bundle bundle;

        @Override
        public void onResult(Bundle result) {
            bundle = result;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        }
    }

    /** The authenticator as the account manager reaches it: through the service's binder. */
    private IAccountAuthenticator authenticator() {
        TitaniumAuthenticatorService service = Robolectric.buildService(TitaniumAuthenticatorService.class).create().get();
        // asInterface wraps the binder returned by onBind. In the same process this yields the
        // service's local object, so each call's result is already in the Result when the call
        // returns.
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /**
     * At most 250 rounds of idling the main looper and sleeping 20 ms, about 5 s in all. Unlike
     * the sign-in tests' helper it asserts nothing, so a timeout shows up in the caller's next
     * assertion. The last idle runs work posted after the condition became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's account on this install carries the e-mail the authenticator's form starts with. */
    private static void useLocalEmail(String email) {
        UserAccount local = UserAccount.create();
        local.setMainEmail(email);
        UserAccountRepository.saveUserAccount(local);
    }

    private static void register(String email, String password) throws Exception {
        UserAccount user = UserAccount.create();
        user.setMainEmail(email);
        user.setPassword(password);
        assertTrue(AccountFacade.saveAccount(user));
    }

    // A5
    @Test
    public void addAccountThroughTheAuthenticatorThenGetItsAuthToken() throws Exception {
        useLocalEmail("ann@mail.example");
        IAccountAuthenticator authenticator = authenticator();
        Result added = new Result();
        // "Cloud" is the token type and no features are required. The reply carries the login
        // form's intent rather than an account. The bundle is then cleared, so a non-null value
        // later can only come from the form's submit answering this same response.
        authenticator.addAccount(added, "com.alnomex.evgenie.app", "Cloud", null, new Bundle());
        Intent form = added.bundle.getParcelable(AccountManager.KEY_INTENT);
        added.bundle = null;

        TitaniumAuthenticatorActivity activity = Robolectric.buildActivity(TitaniumAuthenticatorActivity.class, form).setup().get();
        // The form starts with the e-mail of the install's local account saved by useLocalEmail.
        assertEquals("ann@mail.example", ((EditText) activity.findViewById(R.id.accountName)).getText().toString());
        ((EditText) activity.findViewById(R.id.accountPassword)).setText("s3cret!");
        activity.findViewById(R.id.submit).performClick();
        waitFor(activity::isFinishing);

        assertEquals("ann@mail.example", added.bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.alnomex.evgenie.app");
        assertEquals(1, accounts.length);
        assertEquals("ann@mail.example", accounts[0].name);
        // The Android account's stored password is not the typed text, while the install's PIN is.
        assertNotEquals("s3cret!", AccountManager.get(app).getPassword(accounts[0]));
        assertEquals("s3cret!", AccountFacade.getPinOrDefault());

        // The user is created on the backend only now, so getAuthToken can log in with the
        // account's credentials and return a non-empty token.
        register("ann@mail.example", "s3cret!");
        Result token = new Result();
        authenticator.getAuthToken(token, accounts[0], "Cloud", new Bundle());
        assertEquals("ann@mail.example", token.bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertFalse(token.bundle.getString(AccountManager.KEY_AUTHTOKEN).isEmpty());
    }

    @Test
    public void tokenIsRefusedForAnUnknownTypeAndAWrongPasswordAsksForItAgain() throws Exception {
        useLocalEmail("bob@mail.example");
        // The Android account is created with "old-password" while the backend gets
        // "new-password", so the stored password is stale on purpose.
        AccountNativeController.createAccount(null, null, "bob@mail.example", "old-password");
        register("bob@mail.example", "new-password");
        Account account = AccountManager.get(app).getAccountsByType("com.alnomex.evgenie.app")[0];
        IAccountAuthenticator authenticator = authenticator();

        Result unknown = new Result();
        authenticator.getAuthToken(unknown, account, "Mail", new Bundle());
        // Any token type the authenticator does not handle, here "Mail", is answered with this
        // error message instead of a token.
        assertEquals("invalid authTokenType", unknown.bundle.getString(AccountManager.KEY_ERROR_MESSAGE));

        // the backend answers 401 to the stored password: the authenticator asks for the password
        Result refused = new Result();
        authenticator.getAuthToken(refused, account, "Account", new Bundle());
        assertNull(refused.bundle.getString(AccountManager.KEY_AUTHTOKEN));
        Intent form = refused.bundle.getParcelable(AccountManager.KEY_INTENT);
        // The form intent carries the account's name in the ACCOUNT_NAME extra, so the user only
        // retypes the password.
        assertEquals("bob@mail.example", form.getStringExtra("ACCOUNT_NAME"));

        TitaniumAuthenticatorActivity activity = Robolectric.buildActivity(TitaniumAuthenticatorActivity.class, form).setup().get();
        ((EditText) activity.findViewById(R.id.accountPassword)).setText("new-password");
        activity.findViewById(R.id.submit).performClick();
        waitFor(activity::isFinishing);
        assertEquals("new-password", AccountFacade.getPinOrDefault());
        // Submitting the form for an existing account updates its password and the PIN without
        // adding a second account.
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.alnomex.evgenie.app").length);

        Result token = new Result();
        authenticator.getAuthToken(token, account, "Account", new Bundle());
        assertFalse(token.bundle.getString(AccountManager.KEY_AUTHTOKEN).isEmpty());
    }
}
