/*
 * Tests the password gate in front of protected actions on the main view. An action's
 * requestUnlock either opens the target directly or shows a password dialog; a correct password
 * starts EventDetailActivity with the event's id. The gate depends on the event's confidentiality,
 * on the action type and on a lock delay that keeps the app unlocked after a correct password.
 * setUp marks the showcase screens as already shown, inserts the initial configuration and builds
 * MainViewMaterialActivity. In these tests "0000" is accepted and "9999" is refused.
 */
package com.alnomex.evgenie.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.rey.material.widget.EditText;

import java.util.Calendar;
import java.util.GregorianCalendar;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtectedActionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainViewMaterialActivity activity;

    @Before
    public void setUp() {
        // Both showcase flags are stored as already shown, so the main view starts past them.
        prefs.edit().putBoolean("key_pref_permissions_showcase_showed", true).putBoolean("key_pref_main_showcase_showed", true).commit();
        // The initial configuration is inserted before the activity is built, so it exists from
        // the activity's first start.
        new ConfigStore().insertInitialConfig();
        activity = Robolectric.buildActivity(MainViewMaterialActivity.class, new Intent(app, MainViewMaterialActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static EvEvent storedEvent(String confidentiality) {
        // Each call saves a new simple event, dated 12 March 2030 at 10:00, with the given
        // confidentiality level.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new GregorianCalendar(2030, Calendar.MARCH, 12, 10, 0).getTime());
        event.setTitle("Board meeting");
        event.setConfidentiality(confidentiality);
        DataAccess.saveEvent(event);
        return event;
    }

    /** Types the password into the open password dialog and presses OK. */
    private static void enterPassword(String password) {
        // Relies on the password dialog being the latest dialog shown. The caller makes sure of
        // this by resetting ShadowDialog before the request.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void consult(EvEvent event) {
        // After the reset, getLatestDialog is null unless this request shows a dialog. The
        // lock-delay and public-event checks rely on that.
        ShadowDialog.reset();
        new ConsultEventAction(activity, event).requestUnlock();
        ShadowLooper.idleMainLooper();
    }

    private String openedEventId() {
        // Reading the next started activity consumes it, so each call sees only what was started
        // since the previous call. It returns null when nothing was opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(EventDetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
    }

    // S7
    @Test
    public void confidentialEventOpensAfterThePasswordAndStaysOpenDuringTheLockDelay() throws Exception {
        EvEvent event = storedEvent("Confidential");

        consult(event);
        assertNull(openedEventId());
        enterPassword("9999");
        // A wrong password gives a toast and opens nothing. The dialog that follows offers a retry
        // through its positive button.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(openedEventId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // retry
        ShadowLooper.idleMainLooper();
        enterPassword("0000");
        assertEquals(event.getId(), openedEventId());

        // within the lock delay (5 minutes by default) the next protected action asks nothing
        consult(event);
        // No dialog since the reset means the unlock from the correct password still holds.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(event.getId(), openedEventId());
    }

    // S7: the password is asked for locked events and for actions without an event, never for public events
    @Test
    public void passwordIsAskedForLockedEventsAndEventlessActionsOnly() throws Exception {
        consult(storedEvent("Public"));
        assertNull(ShadowDialog.getLatestDialog());
        // A public event opens without any dialog.
        assertTrue(openedEventId() != null);

        enterPasswordFor(new ContinueAction(activity, null));
        // a ContinueAction asks again even during the lock delay
        ShadowDialog.reset();
        new ContinueAction(activity, null).requestUnlock();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void enterPasswordFor(ProtectedAction action) {
        ShadowDialog.reset();
        action.requestUnlock();
        ShadowLooper.idleMainLooper();
        enterPassword("0000");
    }

    // S7: the lock delay setting: a delay of 0 ends the lock-free period at once
    @Test
    public void zeroLockDelayAsksThePasswordEveryTime() throws Exception {
        // The delay is stored as a string setting. "0" means the app locks again as soon as the
        // unlock period starts.
        prefs.edit().putString("key_pref_confidentiality_lock_delay", "0").commit();
        EvEvent event = storedEvent("Secure");
        consult(event);
        enterPassword("0000");
        assertEquals(event.getId(), openedEventId());

        // Waits up to 200 × 10 ms = 2 s for the app to report itself unlocked. With a delay of 0,
        // the next consult must still ask for the password.
        for (int i = 0; i < 200 && !((EvgenieApplication) app).isUnlocked(); i++) {
            Thread.sleep(10);
        }
        consult(event);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(openedEventId());
    }

    // S7: the unlock snackbar sets the lock delay (a number, as a string setting) or opens the password dialog
    @Test
    public void unlockSnackbarSetsTheLockDelay() throws Exception {
        EvEvent event = storedEvent("Confidential");
        ConsultEventAction action = new ConsultEventAction(activity, event);
        // With the snackbar enabled, requestUnlock shows it. Its image opens the lock-delay
        // dialog, which starts with the current delay: "5" by default.
        action.enableSnackbar();
        action.requestUnlock();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.image).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog delayDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText delay = delayDialog.findViewById(R.id.textDelay);
        assertEquals("5", delay.getText().toString());
        delay.setText("12");
        delayDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The valid number is stored as the string "12". The dialog shows that value the next time
        // it opens.
        assertEquals("12", prefs.getString("key_pref_confidentiality_lock_delay", null));

        action.requestUnlock();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.image).performClick();
        ShadowLooper.idleMainLooper();
        delayDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        delay = delayDialog.findViewById(R.id.textDelay);
        assertEquals("12", delay.getText().toString());
        delay.setText("soon");
        delayDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter a delay in minutes", ShadowToast.getTextOfLatestToast());
        // Text that is not a number is refused with a toast and leaves the stored delay at "12".
        assertEquals("12", prefs.getString("key_pref_confidentiality_lock_delay", null));
    }
}
