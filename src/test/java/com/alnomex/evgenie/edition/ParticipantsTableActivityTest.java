/*
 * Drives the participants table activity under Robolectric against one saved event, checking the
 * summary pie chart, the per-participant actions, the details table's menu actions and the
 * participant list returned on back press. Each test opens the activity through open() with the
 * invitee list and event id as extras, or through details(), which also pages to the table. The
 * helpers idle the main looper after each click so that dialogs, chart updates and fragment
 * changes are applied before the test reads them. Dialogs are reached as the latest shown dialog,
 * so a test must read each one before opening the next.
 */
package com.alnomex.evgenie.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.AdminNotificationStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.AdminNotification;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.msg.MessageParamBinderActivityV2;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
public class ParticipantsTableActivityTest {

    /**
     * These emails are the invitees' addresses and also the keys into the invitation map that
     * EventInvitations.getInvitations returns.
     */
    private static final String ALICE = "alice@mail.example";
    private static final String BOB = "bob@mail.example";

    private EvEvent event;
    private AddressBookPersonEntry alice;
    private AddressBookPersonEntry bob;

    /** The event: me (owner), Alice (posted, has a number, answered present), Bob (listener, not invited). */
    @Before
    public void setUp() {
        // The offset of 86400000 ms puts the event one day after the moment the test runs.
        event = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, new Date(System.currentTimeMillis() + 86400000L));
        event.setTitle("Board meeting");
        alice = new AddressBookPersonEntry(null, "Alice Martin", null, "+33611111111", ALICE, EvEventRole.createFrom(RoleValueLabel.POSTED));
        bob = new AddressBookPersonEntry(null, "Bob Durand", null, null, BOB, EvEventRole.createFrom(RoleValueLabel.LISTENER));
        event.getInvitees().add(alice);
        event.getInvitees().add(bob);
        DataAccess.saveEvent(event);
        // Only Alice gets an invitation here, answered PRESENT. Bob has none, so the summary puts
        // him in the not-invited group.
        EventInvitations.addInvitation(event, alice, EnumInvitationResponse.PRESENT);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    // E6
    @Test
    public void inviteeInvitedOnTheSummaryAndResponsesChangedInTheTableAreShownAndReturned() throws Exception {
        ParticipantsTableActivity activity = open();
        // One label per response group that has members, in slice order: present first, then not
        // invited.
        assertEquals(Arrays.asList(text(R.string.participant_status_present), text(R.string.participant_status_not_invited)), chartLabels(activity));

        // Section 1 is the second group, Bob's. Tapping invite gives him an invitation with
        // NO_RESPONSE, which moves him into the missing-response slice.
        actionsOf(activity, 1, "Bob Durand").findViewById(R.id.textViewInvite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EnumInvitationResponse.NO_RESPONSE, EventInvitations.getInvitations(event).get(BOB).getInvitationResponse());
        assertEquals(Arrays.asList(text(R.string.participant_status_present), text(R.string.participant_status_missing_response)), chartLabels(activity));

        // Page 1 of the pager is the details table.
        activity.getPager().setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // After cancel selection, the response applied next lands on both Alice and Bob, as the
        // assertions below show.
        shadowOf(activity).clickMenuItem(R.id.menuItemCancelSelection);
        shadowOf(activity).clickMenuItem(R.id.menuItemApplyResponse);
        AlertDialog responses = latestDialog();
        ListView list = responses.getListView();
        // The response dialog lists responses in enum order, so the ordinal of MAYBE is its row.
        // performItemClick is given a row view built from the adapter.
        int maybe = EnumInvitationResponse.MAYBE.ordinal();
        list.performItemClick(list.getAdapter().getView(maybe, null, list), maybe, maybe);
        press(responses);

        assertEquals(EnumInvitationResponse.MAYBE, EventInvitations.getInvitations(event).get(ALICE).getInvitationResponse());
        assertEquals(EnumInvitationResponse.MAYBE, EventInvitations.getInvitations(event).get(BOB).getInvitationResponse());
        assertEquals(Arrays.asList(text(R.string.participant_status_maybe)), chartLabels(activity));
        // Both invitees now answer MAYBE, so the single slice holds the value 2.
        assertEquals(2f, ((PieChart) activity.findViewById(R.id.chart)).getData().getDataSet().getEntries().get(0).getVal(), 0f);
        assertTrue(shownNames(activity).contains("Bob Durand"));

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<?> returned = (List<?>) shadowOf(activity).getResultIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST");
        // Three entries: the owner, Alice and Bob.
        assertEquals(3, returned.size());
    }

    // E6: a reminder is offered for an invitation still waiting for its answer, not for an answered one
    @Test
    public void reminderIsSentOnlyForAPendingInvitation() throws Exception {
        // Bob gets a pending invitation before the activity opens, so his row carries a remind
        // action.
        EventInvitations.addInvitation(event, bob, EnumInvitationResponse.NO_RESPONSE);
        ParticipantsTableActivity activity = open();

        // Section 0 holds Alice, whose PRESENT answer hides the remind action.
        assertEquals(View.GONE, actionsOf(activity, 0, "Alice Martin").findViewById(R.id.textViewRemind).getVisibility());
        latestDialog().dismiss();
        actionsOf(activity, 1, "Bob Durand").findViewById(R.id.textViewRemind).performClick();

        // Exactly one reminder is stored for the event, and its only receiver is Bob's address.
        List<AdminNotification> notifications = AdminNotificationStore.findNotifications(event.getId());
        assertEquals(1, notifications.size());
        assertEquals(AdminNotification.EnumAdminNotificationType.INVITATION_REMINDER, notifications.get(0).getType());
        assertEquals(Arrays.asList(BOB), notifications.get(0).getReceivers());
    }

    // E6: the response filter shows the checked responses only (the owner counts as present)
    @Test
    public void responseFilterShowsOnlyTheCheckedResponses() throws Exception {
        ParticipantsTableActivity activity = details();

        shadowOf(activity).clickMenuItem(R.id.menuItemFilterResponse);
        AlertDialog filter = latestDialog();
        ListView list = filter.getListView();
        // Every response except PRESENT is toggled in the multi-choice list. The table then keeps
        // only present participants, so all responses start checked.
        for (EnumInvitationResponse response : EnumInvitationResponse.values()) {
            if (response != EnumInvitationResponse.PRESENT) {
                int i = response.ordinal();
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        press(filter);

        Set<String> names = shownNames(activity);
        assertTrue(names.contains("Alice Martin"));
        assertFalse(names.contains("Bob Durand"));
        // Two rows: the owner and Alice, both counted as present.
        assertEquals(2, detailFragment(activity).participantsAdapter.getRowCount());
    }

    // E6: deleting the whole selection keeps the owner; a selected invitee gets the role chosen
    @Test
    public void deleteKeepsTheOwnerAndRoleChangeAppliesToTheSelection() throws Exception {
        ParticipantsTableActivity activity = details();

        // Tapping Bob's name cell selects his row alone, so the role chosen next applies to him
        // only.
        nameCell(activity, "Bob Durand").performClick();
        shadowOf(activity).clickMenuItem(R.id.menuItemApplyRole);
        // The role dialog's item labels match RoleValueLabel.toString.
        clickItem(latestDialog(), RoleValueLabel.COOWNER.toString());
        // Index 2 is Bob: the owner comes first, then the invitees in the order they were added.
        assertTrue(detailFragment(activity).participantsAdapter.getParticipants().get(2).getParticipantRole().isCoOwner());

        shadowOf(activity).clickMenuItem(R.id.menuItemCancelSelection);
        // With everyone selected, delete removes the invitees but refuses the owner and shows a
        // toast about it.
        shadowOf(activity).clickMenuItem(R.id.menuItemDeleteSelection);
        assertEquals(text(R.string.remove_owner_not_allowed), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        List<?> returned = (List<?>) shadowOf(activity).getResultIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST");
        assertEquals(1, returned.size());
        // The single entry left is the account owner, identified by the main email.
        assertEquals(AccountFacade.getMainEmail(), ((AddressBookPersonEntry) returned.get(0)).getEmail());
    }

    // E6: the table has six data columns beside the names (two junk columns with dashes were reported)
    @Test
    public void tableShowsOnlyItsSixColumns() throws Exception {
        // Six data columns besides the name column.
        assertEquals(6, detailFragment(details()).participantsAdapter.getColumnCount());
    }

    // E6: after a rotation, back still returns the participants (the details page was not known any more)
    @Test
    public void participantsAreReturnedAfterARotation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParticipantsTableActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", event.getInvitees())
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        // recreate() destroys and rebuilds the activity as a rotation does, and get() then returns
        // the new instance, which must still hold the participant list for the back press.
        ParticipantsTableActivity activity = Robolectric.buildActivity(ParticipantsTableActivity.class, intent).setup().recreate().get();
        ShadowLooper.idleMainLooper();

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<?> returned = (List<?>) shadowOf(activity).getResultIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST");
        assertEquals(3, returned.size());
    }

    // E6: SMS to all goes to those with a number (the others are counted); mail to all goes to every address
    @Test
    public void messageToAllReachesTheSelectedParticipants() throws Exception {
        ParticipantsTableActivity activity = details();
        // This leaves every participant in the selection, which the recipient counts below
        // confirm.
        shadowOf(activity).clickMenuItem(R.id.menuItemCancelSelection);

        shadowOf(activity).clickMenuItem(R.id.menuSendMsg);
        clickItem(latestDialog(), "send a SMS");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // Alice's number is the only one on file, so the SMS goes there. The toast counts the two
        // participants who have no number.
        assertEquals("smsto:+33611111111", sms.getDataString());
        assertEquals(text(R.string.missing_phone_numbers, 2), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.menuSendMsg);
        clickItem(latestDialog(), "Send an email");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Mail opens the message binder with the addresses of all three participants. They are
        // compared as sets because the order is not checked.
        assertEquals(MessageParamBinderActivityV2.class.getName(), mail.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(AccountFacade.getMainEmail(), ALICE, BOB)),
                new HashSet<>(Arrays.asList((String[]) mail.getSerializableExtra("com.alnomex.evgenie.EXTRA_EMAILS"))));
    }

    /** Opens the table as the event screen does (ConfirmAttendanceClickListener). */
    private ParticipantsTableActivity open() {
        // Same extras as the event screen passes: the invitee list, which holds only Alice and
        // Bob, and the event id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParticipantsTableActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", event.getInvitees())
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // work posted during start-up before any view is read.
        ParticipantsTableActivity activity = Robolectric.buildActivity(ParticipantsTableActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Moves the pager to the details table and idles so that its fragment is attached before tests
     * look it up.
     */
    private ParticipantsTableActivity details() {
        ParticipantsTableActivity activity = open();
        activity.getPager().setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static List<String> chartLabels(Activity activity) {
        // The chart's x values are the slice labels, in slice order.
        PieData data = ((PieChart) activity.findViewById(R.id.chart)).getData();
        return data.getXVals();
    }

    /** Opens a response group on the summary (as a tap on its slice does) and the actions of one participant. */
    private static AlertDialog actionsOf(ParticipantsTableActivity activity, int section, String name) {
        ParticipantsSummaryFragment summary = null;
        // Scans every attached fragment and keeps the last summary fragment found.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ParticipantsSummaryFragment) {
                summary = (ParticipantsSummaryFragment) fragment;
            }
        }
        // Expanding the group adds its participant rows to the adapter.
        summary.adapter.expandParent(section);
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.expandableListView);
        // Measure and layout are done by hand at 480x800 so that the recycler binds rows into
        // child views that can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (text != null && name.equals(text.getText().toString())) {
                // The actions icon on the matching row opens that participant's dialog, which is
                // returned.
                list.getChildAt(i).findViewById(R.id.imageViewActions).performClick();
                return latestDialog();
            }
        }
        // A name not among the laid-out rows fails the test.
        throw new AssertionError("no participant " + name);
    }

    private static ParticipantsDetailFragment detailFragment(ParticipantsTableActivity activity) {
        // Returns the first details fragment attached. It only exists once the pager has shown
        // page 1.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ParticipantsDetailFragment) {
                return (ParticipantsDetailFragment) fragment;
            }
        }
        throw new AssertionError("no details page");
    }

    /** The names the table shows. */
    private static Set<String> shownNames(ParticipantsTableActivity activity) {
        Set<String> names = new HashSet<>();
        collect(activity.findViewById(R.id.table), names);
        return names;
    }

    /**
     * Walks the view tree depth first and adds the text of each TextView. Non-text leaves are
     * skipped. Names and other cell texts share one set, so callers test membership only.
     */
    private static void collect(View view, Set<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View nameCell(ParticipantsTableActivity activity, String name) {
        // Only direct children of the table are searched for an android.R.id.text1 view. The whole
        // row whose text matches is returned, and tests click it to select that participant.
        ViewGroup table = (ViewGroup) activity.findViewById(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView text = (TextView) table.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && name.equals(text.getText().toString())) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(int id, Object... args) {
        // Formats the string resource with the args, for example missing_phone_numbers with 2.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static void press(AlertDialog dialog) {
        // Presses the positive button, then idles so the dialog listener's effects are applied.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog shown from a posted task is counted. The cast to the
        // support AlertDialog throws ClassCastException for any other dialog type.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void clickItem(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        // Matches each adapter item's toString against the label, clicks the first match and
        // idles. If nothing matches, the test fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }
}
