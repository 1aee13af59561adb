/*
 * Robolectric test of the notice shown when a background login is refused. setUp starts a
 * BackendStub server and points the backend URL preference at it. The test saves an account whose
 * password differs from the stored PIN, checks that syncLogin fails and posts notification 10,
 * then follows that notification's intent to ReenterPasswordActivity, types the password and logs
 * in. The notice must then be gone and syncLogin must succeed. tearDown resets shared state and
 * stops the server.
 */
package com.alnomex.evgenie.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.ReenterPasswordActivity;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.stubs.BackendStub;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LoginFailNoticeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Local HTTP stub, started before and stopped after each test.
     */
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub();
        backend.start();
        // commit writes synchronously, so the URL is in place before any request the test makes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pref_backend_url", backend.getBaseUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        backend.stop();
    }

    // N3
    @Test
    public void refusedSyncLoginPostsTheNoticeWhichOpensThePasswordScreenThatClearsIt() throws Exception {
        // An Android account of the app's type is registered before the app's own account is
        // saved.
        AccountManager.get(app).addAccountExplicitly(new Account("ann@mail.example", "com.alnomex.evgenie.app"), null, null);
        UserAccount ann = UserAccount.create();
        ann.setMainEmail("ann@mail.example");
        ann.setPseudo("ann");
        ann.setPassword("pw-ann-2");
        assertTrue(AccountFacade.saveAccount(ann));
        // the password was changed on another device
        AccountFacade.setPin("pw-ann-1");

        assertFalse(AccountFacade.syncLogin());

        // The test expects the refusal notice under id 10, with the app's login-fail message as
        // its text.
        Notification notice = notifications.getNotification(10);
        assertEquals(app.getString(R.string.login_fail_notification_msg), shadowOf(notice).getContentText().toString());
        // The intent saved in the notice's PendingIntent is what a tap would start; the screen is
        // built from it.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        ReenterPasswordActivity screen = Robolectric.buildActivity(ReenterPasswordActivity.class, open).setup().get();
        ((android.widget.EditText) screen.findViewById(R.id.pwdEdt)).setText("pw-ann-2");
        screen.findViewById(R.id.loginImg).performClick();
        // The login answers off the main thread, so the test waits until a dialog appears. It runs
        // up to 300 rounds, each sleeping 10 ms and running 100 ms of main-looper time, which is
        // about 3 s of real time at most.
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        assertNull(notifications.getNotification(10));
        assertTrue(AccountFacade.syncLogin());
    }
}
