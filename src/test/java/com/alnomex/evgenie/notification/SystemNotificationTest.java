/*
 * Robolectric tests that post notifications through NotificationFacade and then check what the
 * shadowed NotificationManager holds. A first reminder goes under id 1 with its event's text, and
 * its saved intent opens NotificationDetailListActivity, which lists that event. A second
 * notification replaces it under the same id as an unread count and makes no sound. The sign-in
 * failure notice uses id 10, appears only once an account exists and is cancelled again. The store
 * helper saves events through EventNativeController before any notification is built from them,
 * and TestSupport.reset runs after each test.
 */
package com.alnomex.evgenie.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.account.ReenterPasswordActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.AdminNotificationStore;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.AdminNotification;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventNotificationFactory;
import com.alnomex.evgenie.model.EvEventRole;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
public class SystemNotificationTest {

    @Before
    public void setUp() {
        // what StartActivity does on the first run: without the configuration events are hidden
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After methods even when the test fails, so this reset also follows a failed
        // assertion.
        TestSupport.reset();
    }

    // N3
    @Test
    public void aStoredReminderIsPostedAndItsNotificationOpensTheList() throws Exception {
        // The event starts one day from now and is saved first; the list opened further down is
        // asserted to show exactly this one event.
        EvEvent dentist = store("Dentist", 1);

        NotificationFacade.showNotification(EvEventNotificationFactory.getVisitAlarmNotification(dentist));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is where event notifications land here; the next test shows a later one rewriting
        // the same slot rather than adding a second entry.
        Notification posted = shadowOf(manager).getNotification(1);
        assertNotNull(posted);
        assertEquals("Evgenie", shadowOf(posted).getContentTitle().toString());
        assertEquals("Reminder: Dentist", shadowOf(posted).getContentText().toString());
        // Replaying the pending intent's saved Intent through the activity builder stands in for
        // the user tapping the notification.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        NotificationDetailListActivity activity = Robolectric.buildActivity(NotificationDetailListActivity.class, open).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The adapter may not be set or filled right after setup, so the test polls until it holds
        // exactly one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Dentist"), titles(list));
        // This holder exists only because titles has just laid the list out; a RecyclerView
        // creates view holders during layout, so without that call this would be null.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row title joins the event title and the notification kind with a colon and a space.
        assertEquals("Dentist: Reminder", ((TextView) row.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("Dentist starts soon", ((TextView) row.findViewById(R.id.descriptionTv)).getText().toString());
    }


    // a second unread notification is posted as the unread count, and sounds only 10 s after the last one
    @Test
    public void furtherNotificationsArePostedAsTheUnreadCount() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Moving the looper clock 11 s ahead first puts the first notification outside the 10 s
        // quiet window, so it is posted with a sound.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        NotificationFacade.showNotification(EvEventNotificationFactory.getVisitAlarmNotification(store("Dentist", 1)));
        assertNotNull(shadowOf(manager).getNotification(1).sound);
        // Only 1 s passes before the second notification, which is inside the 10 s window.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NotificationFacade.showNotification(EvEventNotificationFactory.getSyncUpdateNotification(store("Lunch", 2)));

        // Both notifications use id 1, so the manager still holds a single entry, now rewritten as
        // the count.
        assertEquals(1, shadowOf(manager).size());
        Notification second = shadowOf(manager).getNotification(1);
        assertEquals("2 unread notifications", shadowOf(second).getContentText().toString());
        // A defaults value of 0 sets none of the default sound, vibrate or light flags, so the
        // update is silent in both ways checked here.
        assertNull(second.sound);
        assertEquals(0, second.defaults);
    }

    // the sign-in failure notice is posted only when signed in, opens the password screen and is cancelled
    @Test
    public void loginFailureNoticeOpensThePasswordScreenWhenSignedIn() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // No account has been added yet, so this call posts nothing under id 10.
        NotificationFacade.showLoginFailNotification();
        assertEquals(null, shadowOf(manager).getNotification(10));

        // Adds an account directly on the shadowed AccountManager, with no sign-in flow; after
        // this the same call posts the notice.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("ann@mail.example", "com.alnomex.evgenie.app"), "secret", null);
        NotificationFacade.showLoginFailNotification();
        Notification posted = shadowOf(manager).getNotification(10);
        assertEquals("Sign-in failed: tap to enter your password again", shadowOf(posted).getContentText().toString());
        // Compares class names because the saved intent names its target as a ComponentName.
        assertEquals(ReenterPasswordActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationFacade.cancelLoginFailNotification();
        assertEquals(null, shadowOf(manager).getNotification(10));
    }

    /** The event part of each row's title ("Dentist: Reminder" -> "Dentist"). */
    private static List<String> titles(RecyclerView list) {
        // The list is laid out first because findViewHolderForAdapterPosition returns null for
        // rows that have not been laid out.
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.titleTv);
            // Keeps the text before the first colon; a title with no colon comes back whole.
            titles.add(title.getText().toString().split(":")[0]);
        }
        return titles;
    }

    private static void layout(RecyclerView list) {
        // Runs posted main-thread work first, so adapter changes reach the list before it is
        // measured.
        ShadowLooper.idleMainLooper();
        // Exact 480 x 1600 pixel specs give the list a fixed size, so every row that fits in that
        // height gets a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private static EvEvent store(String title, int days) {
        // Calendar.getInstance starts from the current time in the default zone, so days 1 gives
        // this same time tomorrow.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, days);
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start.getTime());
        event.setTitle(title);
        // The event is saved through the app's controller with the application context, and the
        // same in-memory object is returned to build notifications from.
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, event);
        return event;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 20 ms real sleep plus 10 ms of looper time, so it gives up after
        // roughly 4 s; the sleep lets other threads progress, and the looper step runs what they
        // posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // Checks once more after the loop, so a condition that is still false fails the test
        // instead of the loop simply ending.
        assertTrue(done.getAsBoolean());
    }
}
