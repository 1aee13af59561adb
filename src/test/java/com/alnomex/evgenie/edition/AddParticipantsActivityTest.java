/*
 * Exercises the participant screens: AddParticipantsActivity, opened from the event screen or
 * directly, and the SelectParticipantsActivity contact picker. setUp registers two contacts, one
 * with an e-mail and one without, and grants contact reading. The lists are not filled right after
 * setup, so waitFor polls a condition while idling the main looper. The helpers find rows, dialogs
 * and list items by their visible text. returned presses OK and maps the participants handed back
 * by e-mail, which is how most tests read the outcome.
 */
package com.alnomex.evgenie.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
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
public class AddParticipantsActivityTest {

    private static final String ALICE = "alice@mail.example";

    @Before
    public void setUp() {
        // Carl's e-mail slot is null, which the two refusal tests rely on.
        TestSupport.registerContacts(new String[] {"1", "Alice Martin", ALICE, "+33611111111"},
                new String[] {"2", "Carl Petit", null, "+33622222222"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    // E5
    @Test
    public void participantsAddedOnTheEventScreenAreCalledAndSavedWithTheEvent() throws Exception {
        // Only this test goes through the full event screen, and it seeds the initial
        // configuration before opening it; the others open AddParticipantsActivity directly.
        new ConfigStore().insertInitialConfig();
        // The start is one day (86400000 ms) from now, a future date.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(System.currentTimeMillis() + 86400000L));
        event.setTitle("Team lunch");
        DataAccess.saveEvent(event);
        // The two extras open the saved event in edit mode.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId())
                .putExtra("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionEditing");
        Activity screen = Robolectric.buildActivity(EventDetailActivity.class, edit).setup().get();
        // Tapping the participants tab starts AddParticipantsActivity; the captured intent builds
        // that activity and later hands its result back.
        screen.findViewById(R.id.edit_visit_detail__participants_tab).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddParticipantsActivity.class.getName(), opened.getComponent().getClassName());

        AddParticipantsActivity participants = Robolectric.buildActivity(AddParticipantsActivity.class, opened).setup().get();
        // Alice is added from the contacts as posted. Bob is added through the form as listener,
        // with participation state position 1 and canInvite set; the final asserts read position 1
        // back as MANDATORY.
        pickContact(participants, "Alice Martin", RoleValueLabel.POSTED);
        participants.findViewById(R.id.newParticipantButton).performClick();
        AlertDialog form = latestDialog();
        ((EditText) form.findViewById(R.id.textName)).setText("Bob Durand");
        ((EditText) form.findViewById(R.id.textEmail)).setText("bob@mail.example");
        select((Spinner) form.findViewById(R.id.spinnerRole), RoleValueLabel.LISTENER);
        ((Spinner) form.findViewById(R.id.spinnerParticipationInvitState)).setSelection(1);
        ((com.rey.material.widget.CheckBox) form.findViewById(R.id.canInviteCheckBox)).setChecked(true);
        press(form);
        participants.findViewById(R.id.add_participant__ok_clickable_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(participants).getResultCode());
        // The result is delivered to the event screen by hand, and 200 ms of main-looper time lets
        // it redraw the invitee list.
        shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(participants).getResultIntent());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Calling Alice offers her numbers in a dialog, and picking one starts an ACTION_DIAL
        // intent with a tel: URI.
        View aliceRow = findRow((ViewGroup) screen.findViewById(R.id.inviteeListLayout), "Alice Martin");
        aliceRow.findViewById(R.id.call_layout).performClick();
        clickItem(latestDialog(), "+33611111111");
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33611111111", dial.getDataString());

        // The save that follows these two taps is not assumed to be done at once; the stored event
        // is polled until Bob is in it.
        screen.findViewById(R.id.actionTv).performClick();
        screen.findViewById(R.id.actionTv).performClick();
        // Declared final for capture by the anonymous Callable.
        final String id = event.getId();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EventController2.findEvent(id).getInvitees().findAttendee("bob@mail.example") != null;
            }
        });
        // Reads the event back from storage and checks that each choice made above was kept:
        // Alice's role, and Bob's name, role, participation type and canInvite.
        EvEvent saved = EventController2.findEvent(id);
        AddressBookPersonEntry alice = saved.getInvitees().findAttendee(ALICE);
        assertEquals(EvEventRole.EnumInviteeRole.posted, alice.getParticipantRole().getInviteeRole());
        AddressBookPersonEntry bob = saved.getInvitees().findAttendee("bob@mail.example");
        assertEquals("Bob Durand", bob.getName());
        assertEquals(EvEventRole.EnumInviteeRole.listener, bob.getParticipantRole().getInviteeRole());
        assertEquals(EnumParticipationType.MANDATORY, bob.getParticipationType());
        assertTrue(bob.getCanInvite());
    }

    // E5: the owner place is taken: the new owner replaces the old one after a confirmation
    @Test
    public void contactMadeOwnerReplacesTheOwnerAfterConfirmation() throws Exception {
        // lockAdmin false leaves the owner roles on offer.
        AddParticipantsActivity activity = open(newEvent(), false);

        // Picking OWNER while the local account owns the event opens a confirmation, which is
        // accepted.
        pickContact(activity, "Alice Martin", RoleValueLabel.OWNER);
        press(latestDialog());

        Map<String, AddressBookPersonEntry> result = returned(activity);
        assertTrue(result.get(ALICE).getParticipantRole().isOwner());
        // The local account, found by its main e-mail, stays creator but is no longer owner.
        AddressBookPersonEntry me = result.get(AccountFacade.getMainEmail());
        assertFalse(me.getParticipantRole().isOwner());
        assertTrue(me.getParticipantRole().isCreator());
    }

    // E5: the owner is replaced, never removed; an invitee is removed
    @Test
    public void ownerStaysWhenRemovedButAnInviteeGoes() throws Exception {
        EvEvent event = newEvent();
        // Dora is added as a posted invitee before the screen opens, so she shows in its sections.
        AddressBookPersonEntry dora = new AddressBookPersonEntry(null, "Dora Blanc", null, null, "dora@mail.example",
                EvEventRole.createFrom(RoleValueLabel.POSTED));
        event.getInvitees().add(dora);
        AddParticipantsActivity activity = open(event, false);

        // Section 0, row 0 holds the owner, the local account; removing it is refused with a
        // toast.
        sectionRow(activity, 0, 0).findViewById(R.id.removeImg).performClick();
        assertEquals(activity.getString(R.string.remove_owner_not_allowed), ShadowToast.getTextOfLatestToast());
        // Section 5, row 0 holds Dora; the result below shows she is gone.
        sectionRow(activity, 5, 0).findViewById(R.id.removeImg).performClick();

        Map<String, AddressBookPersonEntry> result = returned(activity);
        assertTrue(result.get(AccountFacade.getMainEmail()).getParticipantRole().isOwner());
        assertFalse(result.containsKey("dora@mail.example"));
    }

    // E5: a new participant needs a valid e-mail that no participant uses yet
    @Test
    public void newParticipantWithAnInvalidOrTakenEmailIsRefused() throws Exception {
        AddParticipantsActivity activity = open(newEvent(), false);
        activity.findViewById(R.id.newParticipantButton).performClick();
        AlertDialog form = latestDialog();
        EditText email = (EditText) form.findViewById(R.id.textEmail);

        // "bob@" fails the format check, and the local account's own address is refused as already
        // used.
        email.setText("bob@");
        press(form);
        assertEquals(activity.getString(R.string.toast_email_invalid), ShadowToast.getTextOfLatestToast());
        email.setText(AccountFacade.getMainEmail());
        press(form);
        assertEquals(activity.getString(R.string.toast_email_used), ShadowToast.getTextOfLatestToast());
        // The form stays open and nothing was added: only the local account comes back.
        assertTrue(form.isShowing());
        assertEquals(1, returned(activity).size());
    }

    // E5: an invitee (admin locked) may only give invitee roles; a contact without e-mail is refused
    @Test
    public void inviteeOffersOnlyInviteeRolesAndRefusesAContactWithoutEmail() throws Exception {
        // lockAdmin true stands for an invitee opening the screen.
        AddParticipantsActivity activity = open(newEvent(), true);

        contactRow(activity, "Alice Martin").performClick();
        ListView roles = latestDialog().getListView();
        // Five roles are offered, POSTED first.
        assertEquals(5, roles.getAdapter().getCount());
        assertEquals(RoleValueLabel.POSTED.toString(), roles.getAdapter().getItem(0).toString());
        latestDialog().dismiss();

        // Carl has no e-mail, so tapping him shows the missing-address toast.
        contactRow(activity, "Carl Petit").performClick();
        assertEquals(activity.getString(R.string.contact_doesnt_have_email_address), ShadowToast.getTextOfLatestToast());
    }

    // E5: picking from the contacts (SelectParticipantsActivity)
    @Test
    public void contactsPickedAreReturned() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectParticipantsActivity.class);
        SelectParticipantsActivity activity = Robolectric.buildActivity(SelectParticipantsActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The picker's list fills later, so wait for a first row before looking up contacts.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });

        ((android.widget.CompoundButton) contactRow(activity, "Alice Martin").findViewById(R.id.checkBox)).setChecked(true);
        // With Alice checked, OK returns a one-item list in EXTRA_PARTICIPANT_LIST and finishes
        // the picker.
        activity.findViewById(R.id.add_participant__ok_clickable_layout).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<?> picked = (List<?>) shadowOf(activity).getResultIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST");
        assertEquals(1, picked.size());
        assertEquals(ALICE, ((AddressBookPersonEntry) picked.get(0)).getEmail());
        assertTrue(activity.isFinishing());
    }

    // E5: a picked contact without e-mail keeps the picker open
    @Test
    public void contactWithoutEmailCannotBePicked() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectParticipantsActivity.class);
        SelectParticipantsActivity activity = Robolectric.buildActivity(SelectParticipantsActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });

        ((android.widget.CompoundButton) contactRow(activity, "Carl Petit").findViewById(R.id.checkBox)).setChecked(true);
        // With only Carl checked, OK shows the missing-mails toast and the picker does not finish.
        activity.findViewById(R.id.add_participant__ok_clickable_layout).performClick();

        assertEquals(activity.getString(R.string.toast_set_missing_mails), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private static EvEvent newEvent() {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(System.currentTimeMillis() + 86400000L));
        event.setTitle("Team lunch");
        return event;
    }

    /** Opens the screen with the extras the event screen sends (EventEditFragment.openAddParticipants). */
    private static AddParticipantsActivity open(EvEvent event, boolean lockAdmin) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddParticipantsActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_CONFIDENTIALITY", event.isPasswordLocked())
                .putExtra("com.alnomex.evgenie.EXTRA_LIFE", event.getLife())
                .putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", event.getInvitees())
                .putExtra("com.alnomex.evgenie.edition.EXTRA_LOCK_ADMIN", lockAdmin);
        final AddParticipantsActivity activity = Robolectric.buildActivity(AddParticipantsActivity.class, intent).setup().get();
        // Returns only once the address book adapter has a row, so callers can tap contacts right
        // away.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.listAdapter.getCount() > 0;
            }
        });
        return activity;
    }

    /** Taps a contact and picks a role in the dialog. */
    private static void pickContact(AddParticipantsActivity activity, String name, RoleValueLabel role) throws Exception {
        // Final alias so the anonymous Callable can capture the activity.
        final AddParticipantsActivity screen = activity;
        // Repeats the wait in open, since the first test builds its activity itself.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.listAdapter.getCount() > 0;
            }
        });
        contactRow(activity, name).performClick();
        // The tap opens a role dialog whose items are RoleValueLabel texts.
        clickItem(latestDialog(), role.toString());
    }

    /** The address book row of a contact, as the list draws it. */
    private static View contactRow(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asking the adapter for each row, instead of the ListView's children, also reaches
            // rows not laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.textViewName);
            // Rows without a name view are skipped.
            if (text != null && name.equals(text.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no contact " + name);
    }

    private static View sectionRow(AddParticipantsActivity activity, int section, int row) {
        ViewGroup sections = (ViewGroup) activity.findViewById(R.id.sectionsLayout);
        // sectionsLayout has one child per section with its rows under groupRows; both indexes
        // start at zero, so (5, 0) is the first row of the sixth section.
        return ((ViewGroup) sections.getChildAt(section).findViewById(R.id.groupRows)).getChildAt(row);
    }

    /** The participant row of the event screen that shows this name. */
    private static View findRow(ViewGroup rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.participant_tv);
            // A prefix match, so the row text may go on after the name.
            if (text != null && text.getText().toString().startsWith(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no participant row " + name);
    }

    /** OK, then the participants handed back, by e-mail. */
    private static Map<String, AddressBookPersonEntry> returned(AddParticipantsActivity activity) {
        // OK sets the result intent; the list is then keyed by e-mail, so two entries sharing an
        // e-mail would keep only the last.
        activity.findViewById(R.id.add_participant__ok_clickable_layout).performClick();
        Map<String, AddressBookPersonEntry> result = new HashMap<>();
        for (Object o : (ArrayList<?>) shadowOf(activity).getResultIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST")) {
            result.put(((AddressBookPersonEntry) o).getEmail(), (AddressBookPersonEntry) o);
        }
        return result;
    }

    /** The dialog's positive button (its listener runs through the main looper). */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the listener, and any dialog or toast it posts, has run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog posted by the last action is the latest; fails if none was
        // shown.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static void clickItem(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                // performItemClick needs a view, so a freshly made one is passed, with the
                // position also used as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static void select(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Compares with equals on the adapter item, so a RoleValueLabel matches directly, not
            // by its text.
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no choice " + item);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times with 10 ms sleeps, about 3 seconds, idling the main looper each
        // round so posted work can run.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more so a timeout fails here, at the wait, not at a later assert.
        assertTrue(condition.call());
    }
}
