/*
 * Robolectric tests that drive the sign-in and registration screen, and the screens that lead to
 * it, against a BackendStub that each test starts and points the backend URL preference at. Most
 * tests add an Android account for the install first, then create a backend account through
 * AccountFacade.saveAccount. They then build the activity and type into its fields through the
 * type helper. Results are awaited by waitFor, which advances the main looper while background
 * work finishes. A successful login is checked in one place, assertLoggedIn: next screen, Android
 * account, stored PIN and toast. setUp and tearDown both clear the cached device controller, so no
 * test sees a device built by another.
 */
package com.alnomex.evgenie.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnomex.evgenie.StartActivity;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.credentials.LocalCredentials;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.exception.ApiException;
import com.alnomex.evgenie.backend.exception.CodedException;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.device.DeviceControllerHolder;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvgenieDevice;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The same type is used to add the install's account and to count accounts after login, so the
     * app's login must keep its account under this type for assertLoggedIn to find exactly one.
     */
    private static final String TYPE = "com.alnomex.evgenie.app";
    private BackendStub backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // the device controller, loaded once per run, keeps the device it built (a lost one too)
        DeviceControllerHolder.clearCache();
        backend = new BackendStub();
        backend.start();
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stub's URL is stored before any activity or
        // BackendClient built later in the test reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pref_backend_url", backend.getBaseUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        DeviceControllerHolder.clearCache();
        // Global app state is reset before the stub stops, so nothing left from this test reaches
        // the next one's fresh stub.
        TestSupport.reset();
        backend.stop();
    }

    /** Backend calls are made only once the install has its Android account (A5). */
    private void addAndroidAccount(String name) {
        // The account is named by e-mail and has no password or user data. After a successful
        // login, assertLoggedIn expects the single account to carry the nickname instead, while a
        // failed login leaves this e-mail name in place.
        AccountManager.get(app).addAccountExplicitly(new Account(name, TYPE), null, null);
    }

    /**
     * Creates the user on the stub backend. The assertion fails the test at once if saveAccount
     * reports false, rather than letting a later login fail for an unclear reason.
     */
    private static void register(String email, String nickname, String password) throws Exception {
        UserAccount user = UserAccount.create();
        user.setMainEmail(email);
        user.setPseudo(nickname);
        user.setPassword(password);
        assertTrue(AccountFacade.saveAccount(user));
    }

    /**
     * Each of at most 300 rounds advances the main looper by 100 ms and sleeps 10 ms of real time,
     * so background threads can post their results. The loop therefore gives up after about 3 s of
     * real time, or 30 s of looper time. The final assertion turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void type(View field, String text) {
        // The rey widget is a container holding its own input view (see inputOf), so it cannot be
        // cast to the platform EditText. It must be checked first.
        if (field instanceof com.rey.material.widget.EditText) {
            ((com.rey.material.widget.EditText) field).setText(text);
        } else {
            ((EditText) field).setText(text);
        }
    }

    /** The message of the alert the screen shows once its background work is done. */
    private static String alertMessage() throws InterruptedException {
        // Both conditions are needed: a dialog that is not an AlertDialog, or one already
        // dismissed, must not be taken as the screen's answer.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private AccountAuthenticationAnimatedActivity openForm(int tab) {
        // setup() takes the activity through create, start and resume before the tab is clicked.
        // The 3 s idle lets work posted by the click run before the caller checks which layout is
        // visible.
        AccountAuthenticationAnimatedActivity activity = Robolectric.buildActivity(AccountAuthenticationAnimatedActivity.class).setup().get();
        activity.findViewById(tab).performClick();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        return activity;
    }

    /**
     * Types and submits but does not wait. Callers wait through alertMessage for a failure or
     * assertLoggedIn for a success.
     */
    private void logIn(AccountAuthenticationAnimatedActivity activity, String name, String password) throws Exception {
        type(activity.findViewById(R.id.emailOrPseudo), name);
        type(activity.findViewById(R.id.pwdEdt), password);
        activity.findViewById(R.id.loginImg).performClick();
    }

    private void assertLoggedIn(AccountAuthenticationAnimatedActivity activity, String nickname, String password) throws Exception {
        // Finishing is the signal that the login completed. The next started activity is only read
        // after it, so the StartActivity intent is already recorded.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        Account[] accounts = AccountManager.get(app).getAccountsByType(TYPE);
        assertEquals(1, accounts.length);
        assertEquals(nickname, accounts[0].name);
        assertNotNull(AccountManager.get(app).getUserData(accounts[0], "com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_USER_ID"));
        // The typed password becomes the install's PIN, so a later getPinOrDefault returns it
        // rather than the default.
        assertEquals(password, AccountFacade.getPinOrDefault());
        assertEquals(app.getString(R.string.login_successfully), ShadowToast.getTextOfLatestToast());
    }

    // A1
    @Test
    public void registerANewAccount() throws Exception {
        addAndroidAccount("ann@mail.example");
        AccountAuthenticationAnimatedActivity activity = openForm(R.id.signInTv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerLayout).getVisibility());

        type(activity.findViewById(R.id.registerEmailEdt), "Ann@Mail.example");
        View nickname = activity.findViewById(R.id.registerNicknameEdt);
        type(nickname, "ann_1");
        type(activity.findViewById(R.id.registerpwdEdt), "Str0ng!pass");
        // The strength label updates while typing, before any submit. "Str0ng!pass" mixes case, a
        // digit and a symbol and is rated very strong.
        assertEquals(app.getString(R.string.very_strong), ((TextView) activity.findViewById(R.id.passwordStrengthTv)).getText().toString());
        type(activity.findViewById(R.id.registerRepeatPwdEdt), "Str0ng!pass");
        ((com.rey.material.widget.Spinner) activity.findViewById(R.id.registerQuestionSpinner)).setSelection(1);
        // The answer field only appears once a security question is chosen, so it is checked
        // before typing into it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.responseLayout).getVisibility());
        type(activity.findViewById(R.id.registerResponseEdt), "Rex");
        activity.findViewById(R.id.createNewLayout).performClick();

        assertEquals(app.getString(R.string.account_created_successfully, "ann@mail.example"), alertMessage());
        // A login with the nickname proves the account exists on the backend, not only in the
        // success dialog.
        assertNotNull(BackendClient.getInstance().login("ann_1", "Str0ng!pass", false));
        // The registration also leaves the credentials in a local document of the app database.
        // They are read back to check the lower-cased e-mail and the password as typed.
        LocalCredentials stored = new LocalCredentials(DatabaseManager.getInstance().getDatabase()
                .getExistingLocalDocument(LocalCredentials.getDocumentId()));
        assertEquals("ann@mail.example", stored.getMainEmail());
        assertEquals("Str0ng!pass", stored.getPassword());
    }

    // A2
    @Test
    public void logInWithTheLoginForm() throws Exception {
        AccountFacade.getAccount(); // first start: the install's default account
        // Before login the install holds its default e-mail. The last assertion checks that a
        // successful login replaces it with the registered one.
        assertEquals("me@mail.example", AccountFacade.getMainEmail());
        addAndroidAccount("ann@mail.example");
        register("ann@mail.example", "ann", "pw-ann-1");
        AccountAuthenticationAnimatedActivity activity = openForm(R.id.logInTv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logInLayout).getVisibility());
        // the button blinks once both fields hold text; the password toggle goes with the password
        type(activity.findViewById(R.id.emailOrPseudo), "ann");
        type(activity.findViewById(R.id.pwdEdt), "p");
        // One character in each field is enough to start the button's background animation.
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.loginImg).getBackground()).isRunning());
        type(activity.findViewById(R.id.pwdEdt), "");
        // Emptying the password hides its show/hide toggle again.
        assertEquals(View.GONE, activity.findViewById(R.id.hide_show_pwd).getVisibility());
        logIn(activity, "ann", "pw-ann-1");
        assertLoggedIn(activity, "ann", "pw-ann-1");
        assertEquals("ann@mail.example", AccountFacade.getMainEmail());
    }

    // A2
    @Test
    public void storedCredentialsLogInSilently() throws Exception {
        addAndroidAccount("ann@mail.example");
        register("ann@mail.example", "ann", "pw-ann-1");
        // Only e-mail and password are saved locally, yet the account must end up named "ann". The
        // nickname therefore comes from the backend during the silent login.
        UserAccount registered = UserAccount.create();
        registered.setMainEmail("ann@mail.example");
        registered.setPassword("pw-ann-1");
        AccountAuthenticationAnimatedActivity.saveLocalCredentials(registered);

        // No tab is clicked and nothing is typed: building the activity alone must log in with the
        // stored credentials.
        AccountAuthenticationAnimatedActivity activity = Robolectric.buildActivity(AccountAuthenticationAnimatedActivity.class).setup().get();
        assertLoggedIn(activity, "ann", "pw-ann-1");
    }

    // A2
    @Test
    public void foundDeviceIsDeclaredFoundAtLogin() throws Exception {
        addAndroidAccount("ann@mail.example");
        register("ann@mail.example", "ann", "pw-ann-1");
        // The device is marked lost both on the stub backend and locally, as after a loss report.
        backend.setDeviceState("ann", DeviceManager.getDeviceUuid(), "LOST");
        DeviceManager.setLostState(true);

        DeviceFoundActivity found = Robolectric.buildActivity(DeviceFoundActivity.class).setup().get();
        found.findViewById(R.id.buttonFound).performClick();
        // The Found button starts the login screen. Its intent is handed to the built activity so
        // whatever extras it carries reach that screen, which opens directly on the login layout.
        Intent login = shadowOf(found).getNextStartedActivity();
        AccountAuthenticationAnimatedActivity activity = Robolectric.buildActivity(AccountAuthenticationAnimatedActivity.class, login).setup().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logInLayout).getVisibility());
        // Logging in by e-mail rather than nickname still yields the account named "ann".
        logIn(activity, "ann@mail.example", "pw-ann-1");

        assertLoggedIn(activity, "ann", "pw-ann-1");
        // A successful login from the found notice sets the device back to ACTIVE on the backend
        // and clears the local lost flag.
        assertEquals("ACTIVE", backend.getDeviceState("ann", DeviceManager.getDeviceUuid()));
        assertFalse(DeviceManager.isLostState());
    }

    /** Moves the focus from the field (a rey EditText holds its input view) to another one, as a tap does. */
    private static void leave(View field, View next) {
        // Focusing the field and then another one makes the field lose focus. That focus loss, not
        // typing, triggers the nickname availability check.
        inputOf(field).requestFocus();
        inputOf(next).requestFocus();
    }

    /**
     * Only direct children are searched, and the first EditText is returned. A wrapper without one
     * fails the test with an AssertionError.
     */
    private static View inputOf(View reyField) {
        android.view.ViewGroup group = (android.view.ViewGroup) reyField;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no input view");
    }

    @Test
    public void takenNicknameGetsSuggestionsAndCannotBeRegistered() throws Exception {
        addAndroidAccount("ann@mail.example");
        register("ann@mail.example", "ann", "pw-ann-1");
        AccountAuthenticationAnimatedActivity activity = openForm(R.id.logInTv);
        activity.findViewById(R.id.dontHaveAccountLayout).performClick();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerLayout).getVisibility());
        View nickname = activity.findViewById(R.id.registerNicknameEdt);

        type(nickname, "Ann");
        // An upper-case nickname is refused right after typing, with no wait, so this rule is
        // checked on the device.
        assertEquals(app.getString(R.string.nickname_not_valid), ((com.rey.material.widget.EditText) nickname).getError());
        type(nickname, "ann");
        leave(nickname, activity.findViewById(R.id.registerpwdEdt));
        // The taken-nickname answer arrives from background work, so the test waits for the error
        // icon before reading the toast and suggestions.
        waitFor(() -> activity.findViewById(R.id.pseudoErrorImg).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.account__nickname_taken), ShadowToast.getTextOfLatestToast());
        android.widget.ListAdapter suggestions = ((com.rey.material.widget.EditText) nickname).getAdapter();
        // The field's dropdown offers three alternatives, "ann1" first.
        assertEquals(3, suggestions.getCount());
        assertEquals("ann1", suggestions.getItem(0));

        type(activity.findViewById(R.id.registerEmailEdt), "other@mail.example");
        type(activity.findViewById(R.id.registerpwdEdt), "pw-other");
        type(activity.findViewById(R.id.registerRepeatPwdEdt), "pw-othr");
        activity.findViewById(R.id.createNewLayout).performClick();
        // Mismatched passwords are caught on submit as an error on the repeat field, without a
        // dialog.
        assertEquals(app.getString(R.string.edittext_validate_password_same),
                ((com.rey.material.widget.EditText) activity.findViewById(R.id.registerRepeatPwdEdt)).getError());
        type(activity.findViewById(R.id.registerRepeatPwdEdt), "pw-other");
        activity.findViewById(R.id.createNewLayout).performClick();
        // With matching passwords the submit goes further, but the taken nickname still makes
        // creation fail.
        assertEquals(app.getString(R.string.account_creation_error), alertMessage());
        // A failed creation leaves nothing behind: no device under the new e-mail on the stub, and
        // no local credentials document.
        assertNull(backend.getDeviceState("other@mail.example", DeviceManager.getDeviceUuid()));
        assertNull(DatabaseManager.getInstance().getDatabase().getExistingLocalDocument(LocalCredentials.getDocumentId()));
    }

    @Test
    public void wrongPasswordIsReportedOnlyWhenTyped() throws Exception {
        addAndroidAccount("ann@mail.example");
        register("ann@mail.example", "ann", "pw-ann-1");
        UserAccount stale = UserAccount.create();
        stale.setMainEmail("ann@mail.example");
        stale.setPassword("pw-before");
        AccountAuthenticationAnimatedActivity.saveLocalCredentials(stale);

        // the stored credentials fail without a word; the typed ones get the failure dialog
        AccountAuthenticationAnimatedActivity activity = openForm(R.id.logInTv);
        // The 2 s idle lets the silent attempt with the stale stored password finish. No
        // AlertDialog may follow from it.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        logIn(activity, "ann", "pw-wrong");
        assertEquals(app.getString(R.string.account_login_failed_msg), alertMessage());
        assertFalse(activity.isFinishing());
        // The failed login leaves the install's account under its e-mail name instead of renaming
        // it to the nickname.
        assertEquals("ann@mail.example", AccountManager.get(app).getAccountsByType(TYPE)[0].name);

        // its "reset" button leads a logged-in user to the password recovery page
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's work is posted to the main looper, so it is run before reading the started
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // the re-entered password's success path is the login-failure notice's test (N3, backend/LoginFailNoticeTest)
    @Test
    public void reenteredWrongPasswordKeepsTheStoredOne() throws Exception {
        addAndroidAccount("ann@mail.example");
        register("ann@mail.example", "ann", "pw-ann-1");
        // A known PIN is set first, so the assertion after the failed attempt shows that the typo
        // did not replace it.
        AccountFacade.setPin("an-old-password");
        ReenterPasswordActivity activity = Robolectric.buildActivity(ReenterPasswordActivity.class).setup().get();
        type(activity.findViewById(R.id.pwdEdt), "pw-typo");
        activity.findViewById(R.id.loginImg).performClick();
        assertEquals(app.getString(R.string.fail_change_password), alertMessage());
        assertEquals("an-old-password", AccountFacade.getPinOrDefault());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lostDeviceStaysLostWhenTheFoundNoticeIsRefused() throws Exception {
        addAndroidAccount("ann@mail.example");
        register("ann@mail.example", "ann", "pw-ann-1");
        backend.setDeviceState("ann", DeviceManager.getDeviceUuid(), "LOST");
        DeviceManager.setLostState(true);

        // Unlike the other login tests, no tab is clicked. With the lost flag set, the login
        // fields are used directly on the opened screen.
        AccountAuthenticationAnimatedActivity activity = Robolectric.buildActivity(AccountAuthenticationAnimatedActivity.class).setup().get();
        logIn(activity, "ann", "pw-wrong");
        // A wrong password while the device is lost ends with the notice that the device could not
        // be declared found. The backend and local lost states both stay unchanged.
        assertEquals(app.getString(R.string.account__cant_declare_device_found), alertMessage());
        assertEquals("LOST", backend.getDeviceState("ann", DeviceManager.getDeviceUuid()));
        assertTrue(DeviceManager.isLostState());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceNotRegisteredIsRegisteredAtLogin() throws Exception {
        addAndroidAccount("ann@mail.example");
        // The device UUID preference decides which device registration creates. "first-phone" is
        // registered with the account, and the install then switches to "new-tablet".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_current_device_uuid", "first-phone").commit();
        register("ann@mail.example", "ann", "pw-ann-1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_current_device_uuid", "new-tablet").commit();

        AccountAuthenticationAnimatedActivity activity = openForm(R.id.logInTv);
        logIn(activity, "ann", "pw-ann-1");
        assertLoggedIn(activity, "ann", "pw-ann-1");
        // Login registers the unknown "new-tablet" on the backend for the account.
        assertNotNull(backend.getDeviceState("ann", "new-tablet"));
    }

    @Test
    public void deviceHeldByAnotherAccountIsRefusedAsAConflict() throws Exception {
        addAndroidAccount("ann@mail.example");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_current_device_uuid", "bob-phone").commit();
        register("bob@mail.example", "bob", "pw-bob-1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_current_device_uuid", "ann-phone").commit();
        register("ann@mail.example", "ann", "pw-ann-1");
        // Each registration ties the current UUID to its account: "bob-phone" to bob, "ann-phone"
        // to ann. Ann's device is then given bob's UUID before asking the backend to create it.
        EvgenieDevice phone = DeviceManager.getCurrentDevice();
        phone.setUuid("bob-phone");
        String token = BackendClient.getInstance().login("ann", "pw-ann-1", false).getTicloud_token();
        try {
            BackendClient.getInstance().createDevice(phone, token);
            // Reached only if createDevice returns normally, which the test treats as failure.
            fail();
        } catch (CodedException e) {
            // The backend's 409 answer reaches the caller wrapped: a CodedException whose cause is
            // the ApiException carrying the HTTP code.
            assertEquals(409, ((ApiException) e.getCause()).getCode());
        }
    }
}
