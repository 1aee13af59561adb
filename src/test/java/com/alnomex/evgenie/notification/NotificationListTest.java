/*
 * Runs the notification list screen, opened the way a dashboard tile opens it, under
 * `Robolectric`. Tests save events, invitations and notifications, then open the list through a
 * host activity's recorded intent. Since the list loads asynchronously, `openList` waits until the
 * expected row count appears. The tests sort rows by title through the sort dialog. Then they tap
 * or long-press rows and menu items, and check the toasts, dialogs, started activities and stored
 * invitation state that follow. Because `RecyclerView` rows exist only once laid out, every row
 * lookup first measures and lays out the list at a fixed size.
 */
package com.alnomex.evgenie.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    /**
     * Without this first-run configuration the stored events are hidden, and their notifications
     * would not be listed.
     */
    @Before
    public void setUp() {
        // what StartActivity does on the first run: without the configuration events are hidden
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Clears stored events, notifications and invitations after each test.
        TestSupport.reset();
    }

    // N2
    @Test
    public void listSortsAnswersAnInvitationOpensShowsUnreadOnlyAndDeletesTheSelection() throws Exception {
        // The invitation is 3 days ahead, the dentist 1 and the lunch 2. After sorting by title
        // the rows are meeting, dentist, lunch, whatever the load order.
        EvEvent meeting = invited("Board meeting");
        EvEvent dentist = store("Dentist", 1);
        EvEvent lunch = store("Lunch", 2);
        DataAccess.saveEventNotification(EvEventNotificationFactory.getVisitInvitationReceivedNotification(
                EventInvitations.getEventInvitation(meeting)));
        DataAccess.saveEventNotification(EvEventNotificationFactory.getVisitAlarmNotification(dentist));
        DataAccess.saveEventNotification(EvEventNotificationFactory.getSyncUpdateNotification(lunch));

        // as a dashboard tile opens it
        NotificationDetailListActivity activity = openList("ALL", 3);
        // This is read after `openList` has waited for 3 rows, so the adapter is set and filled.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        sortByTitle(activity);
        assertEquals(List.of("Board meeting", "Dentist", "Lunch"), titles(list));
        // the invitation row reads its subject and its text, not a resource name
        assertEquals("Board meeting: Invitation", ((TextView) row(list, 0).findViewById(R.id.titleTv)).getText().toString());
        assertEquals("You are invited to Board meeting", ((TextView) row(list, 0).findViewById(R.id.descriptionTv)).getText().toString());

        // The present icon answers the invitation directly: a toast, and the stored response
        // becomes PRESENT.
        row(list, 0).findViewById(R.id.presentImg).performClick();
        assertEquals("Response sent", ShadowToast.getTextOfLatestToast());
        assertEquals(EnumInvitationResponse.PRESENT, EventInvitations.getEventInvitation(meeting).getInvitationResponse());

        ((ViewGroup) row(list, 1).findViewById(R.id.swipeLayoutItem)).getChildAt(1).performClick();
        // The tap on the dentist row starts its activity through the looper, so it is idled before
        // the intent is read.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // After an answer and a tap on the other two, the filter leaves only Lunch, which has not
        // been touched.
        shadowOf(activity).clickMenuItem(R.id.menuItemFilter);
        assertEquals(List.of("Lunch"), titles(list));

        ((ViewGroup) row(list, 0).findViewById(R.id.swipeLayoutItem)).getChildAt(1).performLongClick();
        // The long press selected the row, and the delete menu removes the selection. Deletion
        // completes asynchronously, hence the wait. 2 of the 3 notifications remain stored.
        shadowOf(activity).clickMenuItem(R.id.menuItemDelete);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(2, DataAccess.getEventNotifications().size());
    }

    // a tap opens the screen of the notification's type: event, conflict, contributions, lifecycle
    @Test
    public void eachNotificationTypeOpensItsOwnScreen() throws Exception {
        // One event per notification type, 1 to 4 days ahead. The titles sort in the same order as
        // the expected screens.
        EvEvent dentist = store("Dentist", 1);
        EvEvent lunch = store("Lunch", 2);
        EvEvent party = store("Party", 3);
        EvEvent trip = store("Trip", 4);
        DataAccess.saveEventNotification(EvEventNotificationFactory.getVisitAlarmNotification(dentist));
        DataAccess.saveEventNotification(EvEventNotificationFactory.getConflictNotification(lunch.getId()));
        DataAccess.saveEventNotification(EvEventNotificationFactory.getContributionNotification(party.getId(), "c1", "A photo"));
        DataAccess.saveEventNotification(EvEventNotificationFactory.getLifecycleReminderNotification(trip));
        NotificationDetailListActivity activity = openList("ALL", 4);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        sortByTitle(activity);
        assertEquals(List.of("Dentist", "Lunch", "Party", "Trip"), titles(list));

        List<String> opened = new ArrayList<>();
        // Each row is tapped in turn. Idling after each tap lets it start its screen, and reading
        // the next started activity takes that one intent.
        for (int i = 0; i < 4; i++) {
            ((ViewGroup) row(list, i).findViewById(R.id.swipeLayoutItem)).getChildAt(1).performClick();
            ShadowLooper.idleMainLooper();
            opened.add(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(List.of("com.alnomex.evgenie.edition.EventDetailActivity", "com.alnomex.evgenie.conflict.EventConflictActivity",
                "com.alnomex.evgenie.contribution.view.ContributionsListMaterialActivity", "com.alnomex.evgenie.lifecycle.view.LifecycleActivity"), opened);
    }

    // "more" answers with the response picked in the dialog; a deletion in progress is confirmed from its row
    @Test
    public void moreAnswersWithThePickedResponseAndADeletionIsConfirmed() throws Exception {
        // The meeting has an invitation notification. The party's deletion in progress is saved
        // both as an admin notification and as the event notification built from it.
        EvEvent meeting = invited("Board meeting");
        EvEvent party = invited("Party");
        DataAccess.saveEventNotification(EvEventNotificationFactory.getVisitInvitationReceivedNotification(
                EventInvitations.getEventInvitation(meeting)));
        AdminNotification deletion = AdminNotification.create(party.getEventData(),
                AdminNotification.EnumAdminNotificationType.EVENT_DELETION_IN_PROGRESS);
        AdminNotificationStore.save(deletion);
        DataAccess.saveEventNotification(EvEventNotificationFactory.getFromAdminNotification(deletion));
        NotificationDetailListActivity activity = openList("ALL", 2);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        sortByTitle(activity);

        // After sorting, row 0 is the meeting. "More" opens a response dialog, where item 1 is
        // chosen and then confirmed with the positive button, giving MAYBE.
        row(list, 0).findViewById(R.id.moreImg).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EnumInvitationResponse.MAYBE, EventInvitations.getEventInvitation(meeting).getInvitationResponse());

        // Row 1 is the party. Its confirm icon marks the deletion as confirmed on the invitation
        // and shows the confirmation toast.
        row(list, 1).findViewById(R.id.imgConfirm).performClick();
        assertTrue(EventInvitations.getEventInvitation(party).isEventDeletionConfirmed());
        assertEquals(activity.getString(R.string.event_deletion_confirmation_sent_msg), ShadowToast.getTextOfLatestToast());
    }

    // a tap on a deletion in progress asks for the confirmation; once confirmed, a tap only says so
    @Test
    public void tappingADeletionInProgressAsksForTheConfirmationOnce() throws Exception {
        EvEvent party = invited("Party");
        AdminNotification deletion = AdminNotification.create(party.getEventData(),
                AdminNotification.EnumAdminNotificationType.EVENT_DELETION_IN_PROGRESS);
        AdminNotificationStore.save(deletion);
        DataAccess.saveEventNotification(EvEventNotificationFactory.getFromAdminNotification(deletion));
        // With a single row, no sort is needed before the tap.
        NotificationDetailListActivity activity = openList("ALL", 1);
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        ((ViewGroup) row(list, 0).findViewById(R.id.swipeLayoutItem)).getChildAt(1).performClick();
        // The first tap shows the confirmation request. Its positive button stores the
        // confirmation.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.please_confirm_event_deletion_msg),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(EventInvitations.getEventInvitation(party).isEventDeletionConfirmed());

        ((ViewGroup) row(list, 0).findViewById(R.id.swipeLayoutItem)).getChildAt(1).performClick();
        // The second tap on the same row shows only the already-confirmed notice, not the request
        // again.
        ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog notice = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.event_deletion_already_confirmed_msg),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    // the filter-by-event dialog, opened while the first load still runs, finds nothing to filter yet
    @Test
    public void filterByEventBeforeTheFirstLoadEndsSaysThereIsNothingToFilter() throws Exception {
        DataAccess.saveEventNotification(EvEventNotificationFactory.getVisitAlarmNotification(store("Dentist", 1)));
        // `AsyncTask` work is collected in `held` instead of running, so the list's first load
        // cannot finish.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // `open` returns without waiting, so the filter menu is used while no rows are loaded.
        NotificationDetailListActivity activity = open("ALL");

        shadowOf(activity).clickMenuItem(R.id.menuItemFilterByEvent);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.dialog_notifications_no_filter),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Running the held tasks lets the load finish, and the single notification then appears.
        held.forEach(Runnable::run);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    /**
     * Opens the list, then waits until it shows exactly `rows` items. A test that gets a different
     * count fails in `waitFor`.
     */
    private static NotificationDetailListActivity openList(String group, int rows) throws Exception {
        NotificationDetailListActivity activity = open(group);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return activity;
    }

    /** Opens the list as a dashboard tile does, without waiting for its load. */
    private static NotificationDetailListActivity open(String group) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putString("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP", group);
        // The group extra is passed the way a dashboard tile passes it. The activity is built from
        // the intent that `start` recorded on the host.
        NotificationDetailListActivity.start(host, extras);
        return Robolectric.buildActivity(NotificationDetailListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Picks choice 2 of the sort dialog. The tests that call this expect titles in alphabetical
     * order afterwards.
     */
    private static void sortByTitle(NotificationDetailListActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menuItemSort);
        ShadowLooper.idleMainLooper();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Layout is needed first, because `findViewHolderForAdapterPosition` returns `null` for a
     * position that has not been laid out.
     */
    private static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The event part of each row's title ("Dentist: Reminder" -> "Dentist"). */
    private static List<String> titles(RecyclerView list) {
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.titleTv);
            // A title with no colon is kept whole, because `split` then returns the whole string
            // as element 0.
            titles.add(title.getText().toString().split(":")[0]);
        }
        return titles;
    }

    /**
     * Idling first applies pending adapter changes. The exact 480 by 1600 measure and layout then
     * bind holders for the rows that fit on screen.
     */
    private static void layout(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /**
     * The event starts `days` from now, at the current time of day.
     */
    private static EvEvent store(String title, int days) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, days);
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start.getTime());
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, event);
        return event;
    }

    /** An event that invites this user, not answered yet. */
    private static EvEvent invited(String title) {
        // Every invited event starts 3 days ahead, and only its title tells the rows apart.
        EvEvent event = store(title, 3);
        AddressBookPersonEntry me = AccountFacade.createAddressBookEntry();
        me.setParticipantRole(EvEventRole.createInviteeRole());
        EventInvitations.addInvitation(event, me, EnumInvitationResponse.NO_RESPONSE);
        return event;
    }

    /**
     * Up to 200 rounds of a 20 ms sleep plus a 10 ms idle of the main looper, so background loads
     * can finish and post their results. The final assert fails the test if the condition never
     * held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
