/*
 * Drives the account screen and the password recovery screen under Robolectric against a local
 * BackendStub, whose base URL is written to the "key_pref_backend_url" preference before each
 * test. Most tests sign in with TestSupport.signIn, type into fields, leave the screen, answer the
 * password dialog, and then check what DataAccess, AccountFacade and BackendClient report. Dialogs
 * are found as ShadowDialog's latest dialog after the main looper has run, and background saves
 * are awaited by polling with waitFor. tearDown resets the app before it stops the stub, because
 * TestSupport.reset first waits for background tasks, and those must still reach the server.
 */
package com.alnomex.evgenie.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.backend.model.LoginBackendResponse;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.google.gson.Gson;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.account.manager.AccountNativeController;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EnumEvgenieShape;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.stubs.BackendStub;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    private BackendStub backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server. commit() writes the URL synchronously, so it is
        // already stored when the first screen or sign-in reads it.
        backend = new BackendStub();
        backend.start();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pref_backend_url", backend.getBaseUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // The order matters: reset waits for pending tasks while the backend still answers, and
        // only then is the server stopped.
        TestSupport.reset();
        backend.stop();
    }

    /**
     * Polls up to 300 rounds. Each round advances the main looper by 100 ms of looper time and
     * sleeps 10 ms of real time, so background threads can progress: at most 30 s of looper time
     * and at least 3 s of real time. The final assert makes a timeout fail the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the looper first, so a dialog posted by the last click is showing before the latest one
     * is taken.
     */
    private static Dialog shown() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast fails. Idling after the click
     * lets its result (the next dialog, or finish) happen before the caller checks it.
     */
    private static void press(int button) {
        ((AlertDialog) shown()).getButton(button).performClick();
        idle();
    }

    /**
     * Screens use either the material EditText or the platform one, and each is given text through
     * its own setText.
     */
    private static void type(View field, String text) {
        if (field instanceof com.rey.material.widget.EditText) {
            ((com.rey.material.widget.EditText) field).setText(text);
        } else {
            ((EditText) field).setText(text);
        }
    }

    /**
     * The boolean goes into EXTRA_SHOW_PASSWORD_VIEW: true opens the screen on the password tab,
     * as the password tests need.
     */
    private AccountNativeActivity open(boolean passwordTab) {
        Intent intent = new Intent(app, AccountNativeActivity.class)
                .putExtra("com.alnomex.evgenie.account.EXTRA_SHOW_PASSWORD_VIEW", passwordTab);
        return Robolectric.buildActivity(AccountNativeActivity.class, intent).setup().get();
    }

    /** Picks the colour nearest to the given one in the shown colour picker and confirms it. */
    private static int pick(int color) {
        // setColor may move to the nearest colour the picker offers, so the colour it really holds
        // is read back and returned for comparison with the stored value. The not-black check
        // ensures that a colour was actually taken.
        LobsterPicker picker = shown().findViewById(R.id.picker);
        picker.setColor(color);
        int picked = picker.getColor();
        press(AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(Color.BLACK, picked);
        return picked;
    }

    /** A PNG image in the app's cache folder. */
    private File png(int size, String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // A3
    @Test
    public void accountDataIsStoredAfterThePin() throws Exception {
        TestSupport.signIn("ann@mail.example", "ann", "pw-ann-1");
        AccountNativeActivity activity = open(false);
        // Once the user is signed in, the main e-mail field cannot be edited.
        assertFalse(activity.findViewById(R.id.emailEdt).isEnabled());

        // avatar: camera permission, then the picked image is cropped (the crop screen writes its output)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.PickActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        activity.findViewById(R.id.avatarImg).performClick();
        idle();
        // The picker returns a 400 px PNG. The app then starts a crop with an EXTRA_OUTPUT URI,
        // and the test writes a 300 px file named "cropped" before returning that URI as the crop
        // result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(400, "picked.png"))));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(300, "cropped");
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        type(activity.findViewById(R.id.firstNameEdt), "Ann");
        type(activity.findViewById(R.id.lastNameEdt), "Smith");
        type(activity.findViewById(R.id.nicknameEdt), "annie");
        // Each click adds one row to extraEmailContainer, and child 0 is the row just added.
        activity.findViewById(R.id.addEmailBtn).performClick();
        ViewGroup emails = activity.findViewById(R.id.extraEmailContainer);
        type(emails.getChildAt(0).findViewById(R.id.extraEmailEdt), "ann.work@mail.example");

        // The shape dialog picks a square, then two colour dialogs follow in order: fill first,
        // then line.
        activity.findViewById(R.id.symbolShape).performClick();
        shown().findViewById(R.id.squareContainer).performClick();
        int fill = pick(Color.BLUE);
        int line = pick(Color.GREEN);

        // Leaving with changes asks for the account password. The right one saves, and an info
        // dialog about confirming the added e-mail follows; its OK button finishes the screen.
        activity.onBackPressed();
        type(shown().findViewById(R.id.textPassword), "pw-ann-1");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.added_email_adress__email_confirmation),
                ((TextView) shown().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        UserAccount stored = DataAccess.getUserAccount();
        assertEquals("Ann", stored.getFirstName());
        assertEquals("annie", stored.getNickname());
        assertEquals("ann.work@mail.example", stored.getOtherEmails().get(0).getAddress());
        assertEquals(EnumEvgenieShape.SQUARE, stored.getShape());
        assertEquals(fill, stored.getFillColor());
        assertEquals(line, stored.getLineColor());
        // The avatar was cropped from a 300 px image, yet the stored bitmap is 100 px wide, so the
        // app scales the avatar before storing it.
        Bitmap avatar = BitmapFactory.decodeByteArray(UserAccountRepository.getAvatar().getAvatarAsBitmap(), 0, UserAccountRepository.getAvatar().getAvatarAsBitmap().length);
        assertEquals(100, avatar.getWidth());

        // shown again when the screen is opened anew
        activity = open(false);
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.firstNameEdt)).getText().toString());
        emails = activity.findViewById(R.id.extraEmailContainer);
        assertEquals("ann.work@mail.example", ((EditText) emails.getChildAt(0).findViewById(R.id.extraEmailEdt)).getText().toString());
    }

    // A4
    @Test
    public void passwordAndSecretQuestionAreChanged() throws Exception {
        TestSupport.signIn("ann@mail.example", "ann", "pw-ann-1");
        AccountNativeActivity activity = open(true);
        View set = activity.findViewById(R.id.setPasswordBtn);
        type(activity.findViewById(R.id.passwordEdt), "N3w!secret");
        // The confirmation differs by one character, so the button stays disabled until both
        // fields match.
        type(activity.findViewById(R.id.confirmPasswordEdt), "N3w!secre");
        assertFalse(set.isEnabled());
        type(activity.findViewById(R.id.confirmPasswordEdt), "N3w!secret");
        set.performClick();
        assertEquals(app.getString(R.string.change_password_in_evgenie_preview_message),
                ((TextView) shown().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // The new password becomes the local PIN, and the backend accepts it at login, so it was
        // changed in both places.
        assertEquals("N3w!secret", AccountFacade.getPinOrDefault());
        assertNotNull(BackendClient.getInstance().login("ann", "N3w!secret", false));

        activity.findViewById(R.id.addQuestionBtn).performClick();
        ViewGroup questions = activity.findViewById(R.id.extraQuestionsContainer);
        ((com.rey.material.widget.Spinner) questions.getChildAt(0).findViewById(R.id.secretQuestionSpinner)).setSelection(2);
        type(questions.getChildAt(0).findViewById(R.id.secretAnswerEdt), "Lyon");
        activity.onBackPressed();
        type(shown().findViewById(R.id.textPassword), "N3w!secret");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        UserAccount.SecretQuestion stored = DataAccess.getUserAccount().getSecretQuestions().get(0);
        assertEquals(app.getResources().getStringArray(R.array.secret_question_array)[1], stored.getQuestion());
        assertEquals("Lyon", stored.getResponse());
    }

    /**
     * Text of the latest dialog's standard message view, read after the looper has run.
     */
    private static String message() {
        return ((TextView) shown().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void offlineMainEmailChangeFollowsIntoTheEventsAndExtraEmailsWaitForRegistration() throws Exception {
        AccountFacade.getAccount(); // the main screen, which opens this one, has made the install's account
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date());
        DataAccess.saveEvent(event);
        // No signIn here: the install's account is not registered at the backend.
        AccountNativeActivity activity = open(false);
        type(activity.findViewById(R.id.emailEdt), "ann@mail.example");
        activity.findViewById(R.id.addEmailBtn).performClick();
        // Without registration, the add button only shows a toast and adds no row.
        assertEquals(app.getString(R.string.register_before_adding_additional_emails), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.extraEmailContainer)).getChildCount());

        // Changing only the main e-mail while not registered needs no password dialog, and the new
        // address replaces the old attendee address in the saved event.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("ann@mail.example", DataAccess.getUserAccount().getMainEmail());
        assertNotNull(EventController2.findEvent(event.getId()).getInvitees().findAttendee("ann@mail.example"));
        assertNull(EventController2.findEvent(event.getId()).getInvitees().findAttendee("me@mail.example"));
    }

    @Test
    public void loggedInNamesNeedNoPinButListsAreDroppedOnAWrongPin() throws Exception {
        TestSupport.signIn("ann@mail.example", "ann", "pw-ann-1");
        AccountNativeActivity activity = open(false);
        // Changing only a name while signed in is saved on back without a password.
        type(activity.findViewById(R.id.firstNameEdt), "Ann");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("Ann", DataAccess.getUserAccount().getFirstName());

        activity = open(false);
        activity.findViewById(R.id.addEmailBtn).performClick();
        type(((ViewGroup) activity.findViewById(R.id.extraEmailContainer)).getChildAt(0).findViewById(R.id.extraEmailEdt), "x@mail.example");
        type(activity.findViewById(R.id.lastNameEdt), "Smith");
        // Adding an extra e-mail makes back ask for the password, so the screen stays open. After
        // a wrong password and the negative answer, neither the e-mail nor the last name is
        // stored, even though a last name alone needs no password.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        type(shown().findViewById(R.id.textPassword), "not-my-pin");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.leave_without_changing), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(DataAccess.getUserAccount().getOtherEmails().isEmpty());
        assertNull(DataAccess.getUserAccount().getLastName());
    }

    @Test
    public void lockedPasswordChangeAsksThePasswordAndRenewsARefusedToken() throws Exception {
        TestSupport.signIn("ann@mail.example", "ann", "pw-ann-1");
        // a session the app holds as valid but the backend no longer knows
        AccountNativeController.getInstance().setBackendResponse(new Gson().fromJson(
                "{ticloud_token: 'revoked', ticloud_token_expires: '2099-01-01T00:00:00Z'}", LoginBackendResponse.class));
        // Starting the lock timer makes the password change ask for the current password before it
        // runs.
        EvgenieApplication.getInstance().startLockTimer();

        AccountNativeActivity activity = open(true);
        type(activity.findViewById(R.id.passwordEdt), "N3w!secret");
        type(activity.findViewById(R.id.confirmPasswordEdt), "N3w!secret");
        activity.findViewById(R.id.setPasswordBtn).performClick();
        type(shown().findViewById(R.id.textPassword), "pw-ann-1");
        press(AlertDialog.BUTTON_POSITIVE);
        // Both the local PIN and the success dialog are awaited, because the save runs in a
        // background task.
        waitFor(() -> "N3w!secret".equals(AccountFacade.getPinOrDefault()));
        // the pin is saved in the background task, before its result dialog replaces the progress dialog
        waitFor(() -> app.getString(R.string.password_changed_successfully).equals(message()));
        // Login with the new password succeeds, so the change reached the backend even though the
        // token it held was refused.
        assertNotNull(BackendClient.getInstance().login("ann", "N3w!secret", false));
    }

    @Test
    public void lockedPasswordChangeEndsWellWhenTheScreenIsRecreatedMeanwhile() throws Exception {
        TestSupport.signIn("ann@mail.example", "ann", "pw-ann-1");
        EvgenieApplication.getInstance().startLockTimer();
        ActivityController<AccountNativeActivity> screen = Robolectric.buildActivity(AccountNativeActivity.class,
                new Intent(app, AccountNativeActivity.class).putExtra("com.alnomex.evgenie.account.EXTRA_SHOW_PASSWORD_VIEW", true)).setup();
        type(screen.get().findViewById(R.id.passwordEdt), "N3w!secret");
        type(screen.get().findViewById(R.id.confirmPasswordEdt), "N3w!secret");
        screen.get().findViewById(R.id.setPasswordBtn).performClick();
        type(shown().findViewById(R.id.textPassword), "pw-ann-1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the screen turns while the new password is saved in the background
        screen.recreate();
        // The click is not followed by idle(), so recreate() happens while the save is still
        // running. The task must still unlock the app and store the new PIN on the rebuilt screen.
        waitFor(() -> EvgenieApplication.getInstance().isUnlocked());
        assertEquals("N3w!secret", AccountFacade.getPinOrDefault());
    }

    // A4
    @Test
    public void passwordRecoveryOpensThePortalWhenLoggedInElseThePasswordTab() throws Exception {
        // Without a signed-in user, recovery opens the account screen on its password tab in reset
        // mode.
        ForgetYourPasswordActivity offline = Robolectric.buildActivity(ForgetYourPasswordActivity.class).setup().get();
        offline.findViewById(R.id.recoverPasswordBtn).performClick();
        Intent passwordTab = shadowOf(offline).getNextStartedActivity();
        assertEquals(AccountNativeActivity.class.getName(), passwordTab.getComponent().getClassName());
        assertTrue(passwordTab.getBooleanExtra("com.alnomex.evgenie.account.EXTRA_SHOW_PASSWORD_VIEW", false));
        assertTrue(passwordTab.getBooleanExtra("com.alnomex.evgenie.account.EXTRA_RESET_PASSWORD", false));

        // Once signed in, recovery instead starts an ACTION_VIEW intent and closes the recovery
        // screen.
        TestSupport.signIn("ann@mail.example", "ann", "pw-ann-1");
        ForgetYourPasswordActivity online = Robolectric.buildActivity(ForgetYourPasswordActivity.class).setup().get();
        online.findViewById(R.id.recoverPasswordBtn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(online).getNextStartedActivity().getAction());
        assertTrue(online.isFinishing());
    }
}
