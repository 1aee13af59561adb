/*
 * Exercises invitations against a BackendStub whose URL setUp writes to the default shared
 * preferences. Saving an event through EventController.updateEvent must produce one invitation per
 * invitee, keyed by email. An invitation addressed to the account's own email makes the event
 * appear in MissingResponsesActivity until it is answered. The other tests check that an update
 * drops removed invitees and maps the posted role to NO_BUT_KEEP_ME_POSTED, and that answering a
 * SENT invitation moves it to VIEWED.
 */
package com.alnomex.evgenie.invitation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.stubs.BackendStub;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own backend, started
     * in setUp and stopped in tearDown.
     */
    private final BackendStub backend = new BackendStub();

    @Before
    public void setUp() throws Exception {
        AccountFacade.getAccount(); // first start: the install's account and the event configuration
        new ConfigStore().insertInitialConfig();
        backend.start();
        // commit() writes synchronously, so the backend URL is in place before the test body runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_pref_backend_url", backend.getBaseUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        backend.stop();
    }

    /**
     * The email is passed for three of the entry's fields, and the two other fields are null.
     */
    private static AddressBookPersonEntry invitee(String email) {
        return new AddressBookPersonEntry(email, email, null, null, email, EvEventRole.createInviteeRole());
    }

    /** A planned event of bob's where the user is invited, with the invitation the sync gateway brings. */
    private static EvEvent invitedByBob() {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, new Date());
        InviteeList invitees = new InviteeList();
        invitees.add(new AddressBookPersonEntry("bob", "Bob", null, null, "bob@mail.example", EvEventRole.createCreatorRole()));
        // The second invitee carries the account's own email, which is what the pending list and
        // getEventInvitation(bobs) rely on.
        AddressBookPersonEntry me = invitee(AccountFacade.getMainEmail());
        invitees.add(me);
        event.getEventData().setInvitees(invitees);
        DataAccess.saveEvent(event);
        // The invitation is stored under the event's id, so lookups by event find it.
        DataAccess.saveInvitation(EventInvitation.create(event.getEventData(), me), event.getId());
        return event;
    }

    /**
     * The adapter is set asynchronously, so the list is polled up to 300 times, 10 ms apart (about
     * 3 s). Each round idles the main looper so that posted results are applied. The final
     * assertion fails the test if the adapter never arrived.
     */
    private static ListView pendingList() throws InterruptedException {
        MissingResponsesActivity activity = Robolectric.buildActivity(MissingResponsesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.visitListView);
        BooleanSupplier loaded = () -> list.getAdapter() != null;
        for (int i = 0; i < 300 && !loaded.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(loaded.getAsBoolean());
        return list;
    }

    // A9
    @Test
    public void invitationsFollowTheInviteesAndAnAnswerLeavesThePendingList() throws Exception {
        TestSupport.signIn("ann@mail.example", "ann", "pw-ann-1");
        EvEvent mine = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date());
        mine.setTitle("Team lunch");
        DataAccess.saveEvent(mine);
        mine.getInvitees().add(invitee("bob@mail.example"));
        mine.getInvitees().add(invitee("carl@mail.example"));
        // Two invitees added and saved give two invitations, keyed by each invitee's email.
        assertTrue(EventController.updateEvent(null, mine, true, false));
        assertEquals(2, EventInvitations.getInvitations(mine).size());
        assertEquals("ann@mail.example", EventInvitations.getInvitations(mine).get("carl@mail.example").getCreatorMail());

        EvEvent bobs = invitedByBob();
        // Only bob's event is pending, because no invitation of mine is addressed to the user.
        ListView pending = pendingList();
        assertEquals(1, pending.getAdapter().getCount());
        assertEquals(bobs.getId(), ((EvEvent) pending.getAdapter().getItem(0)).getId());

        // Answering PRESENT takes the event off the list, and a fresh activity is built for the
        // second count.
        EventInvitations.respondToInvitation(EventInvitations.getEventInvitation(bobs), EnumInvitationResponse.PRESENT);
        assertEquals(EnumInvitationResponse.PRESENT, EventInvitations.getEventInvitation(bobs).getInvitationResponse());
        assertEquals(0, pendingList().getAdapter().getCount());
    }

    @Test
    public void syncDropsRemovedInviteesAndKeepsPostedOnesPosted() throws Exception {
        EvEvent mine = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date());
        mine.setTitle("Team lunch");
        DataAccess.saveEvent(mine);
        AddressBookPersonEntry bob = invitee("bob@mail.example");
        mine.getInvitees().add(bob);
        mine.getInvitees().add(invitee("carl@mail.example"));
        EventController.updateEvent(null, mine, true, false);
        // free tier: a simple event counts its invitees present, no answer is awaited
        assertEquals(EnumInvitationResponse.PRESENT, EventInvitations.getInvitations(mine).get("bob@mail.example").getInvitationResponse());
        // Every invitation is PRESENT, so nothing is left unanswered.
        assertTrue(EventInvitations.allInvitationsAnswered(mine));

        // carl leaves the invitee list. bob, the same object the list holds, takes the posted role
        // before the second update applies both changes.
        mine.getInvitees().remove(mine.getInvitees().findAttendee("carl@mail.example"));
        bob.setParticipantRole(new EvEventRole(EvEventRole.EnumInviteeRole.posted));
        EventController.updateEvent(null, mine, true, false);
        // The update drops carl's invitation and turns bob's posted role into
        // NO_BUT_KEEP_ME_POSTED.
        assertNull(EventInvitations.getInvitations(mine).get("carl@mail.example"));
        assertEquals(EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED, EventInvitations.getInvitations(mine).get("bob@mail.example").getInvitationResponse());
    }

    @Test
    public void answeringASentInvitationMarksItViewed() throws Exception {
        EvEvent bobs = invitedByBob();
        EventInvitation invitation = EventInvitations.getEventInvitation(bobs);
        // Forcing the SENT state while no answer has been given leaves the event with an
        // unanswered invitation.
        invitation.setState(EventInvitation.EnumInvitationState.SENT);
        DataAccess.saveInvitation(invitation, bobs.getId());
        assertFalse(EventInvitations.allInvitationsAnswered(bobs));

        // A MAYBE answer counts as answered here, and it moves the state from SENT to VIEWED.
        EventInvitations.respondToInvitation(EventInvitations.getEventInvitation(bobs), EnumInvitationResponse.MAYBE);
        assertEquals(EventInvitation.EnumInvitationState.VIEWED, EventInvitations.getEventInvitation(bobs).getState());
        assertEquals(EnumInvitationResponse.MAYBE, EventInvitations.getEventInvitation(bobs).getInvitationResponse());
        assertTrue(EventInvitations.allInvitationsAnswered(bobs));
    }
}
