/*
 * Robolectric tests that secure views lock or stay open according to the user's role in the event
 * being visited. Each test stores an event and opens it through ConsultEventAction so it becomes
 * the visited one. It then builds a SecureButton or SecureLinearLayout from attributes made by
 * grants, and checks isLocked and what a click does. A view built before the consult would see the
 * earlier event, so the consult comes first. setUp prepares the account, the configuration and a
 * host activity, and tearDown passes shared state to TestSupport.reset.
 */
package com.alnomex.evgenie.authorization;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.InviteeList;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecureViewTest {
    /**
     * Host activity: the context of every view built here; its shadow records the activity each
     * consult starts.
     */
    private Activity host;

    @Before
    public void setUp() {
        AccountFacade.getAccount(); // the first start makes the install's account and imports the event configuration
        new ConfigStore().insertInitialConfig();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** An event of the user, who holds the given role in it. */
    private static EvEvent eventWithMyRole(EvEventRole role) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date());
        // Only entries that AccountFacade matches to the active account get the role; if none
        // matches, the event keeps the roles the factory gave it.
        for (AddressBookPersonEntry entry : event.getInvitees()) {
            if (AccountFacade.isActiveEntry(entry)) {
                entry.setParticipantRole(role);
            }
        }
        DataAccess.saveEvent(event);
        return event;
    }

    /** The event screen opened as the list does it: the event becomes the visited one. */
    private void consult(EvEvent event) {
        new ConsultEventAction(host, event).requestUnlock();
        // Fails when the consult is refused instead of opening the event screen. Reading the
        // started intent also takes it off the shadow's queue, so a second consult in the same
        // test checks its own start.
        assertEquals(EventDetailActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds an AttributeSet from alternating name and value arguments, each name looked up as an
     * attr resource of the app's package. Four arguments make two attributes and none make an
     * empty set. An odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private AttributeSet grants(String... nameValues) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < nameValues.length; i += 2) {
            builder.addAttribute(host.getResources().getIdentifier(nameValues[i], "attr", host.getPackageName()), nameValues[i + 1]);
        }
        return builder.build();
    }

    // A7
    @Test
    public void viewsOfTheConsultedEventLockByTheUsersRole() {
        AttributeSet ownerOnly = grants("authOwner", "true", "authLockedVisibility", "gone");
        // A one-slot array, because the click lambda can only capture an effectively final
        // variable yet must report back.
        boolean[] clicked = {false};

        consult(eventWithMyRole(EvEventRole.createOwnerRole()));
        SecureButton asOwner = new SecureButton(host, ownerOnly);
        asOwner.setOnClickListener(v -> clicked[0] = true);
        asOwner.performClick();
        assertFalse(asOwner.isLocked());
        assertTrue(clicked[0]);

        // Same attributes, other role: a listener is not the owner, so this view must lock.
        consult(eventWithMyRole(new EvEventRole(EvEventRole.EnumInviteeRole.listener)));
        SecureLinearLayout asListener = new SecureLinearLayout(host, ownerOnly);
        clicked[0] = false;
        asListener.setOnClickListener(v -> clicked[0] = true);
        // The view is asked to be visible just before the click, yet once locked it must end GONE,
        // as authLockedVisibility says.
        asListener.setVisibility(View.VISIBLE);
        asListener.performClick();
        assertTrue(asListener.isLocked());
        assertFalse(clicked[0]);
        assertEquals(host.getString(R.string.authorization__toast_dont_have_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, asListener.getVisibility());
        assertFalse(asListener.isEnabled());
    }

    private static AddressBookPersonEntry me(EvEvent event) {
        // The entry found is changed in memory without saving; the test expects the next view
        // built to see that change.
        return event.getInvitees().findAttendee(AccountFacade.getActiveEmails());
    }

    /** An event created (owned, organized) by the given address, without the user among its invitees. */
    private static EvEvent eventOf(String creator) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date());
        InviteeList invitees = new InviteeList();
        // The creator-role entry is the only invitee, which takes the user out of the event.
        invitees.add(new AddressBookPersonEntry("c1", "Creator", null, null, creator, EvEventRole.createCreatorRole()));
        event.getEventData().setInvitees(invitees);
        DataAccess.saveEvent(event);
        return event;
    }

    @Test
    public void inviteeIsLetInOnlyForAGrantedSubRoleAndOnRequestOnlyIfHeMayInvite() {
        AttributeSet postedIfCanInvite = grants("authInvitee", "if_can_invite", "authPosted", "true");
        EvEvent event = eventWithMyRole(new EvEventRole(EvEventRole.EnumInviteeRole.posted));
        consult(event);
        // With if_can_invite, the posted user is let in only while his entry may invite.
        me(event).setCanInvite(false);
        assertTrue(new SecureButton(host, postedIfCanInvite).isLocked());
        me(event).setCanInvite(true);
        assertFalse(new SecureButton(host, postedIfCanInvite).isLocked());
        // The value TRUE in capitals is expected to grant like true.
        assertFalse(new SecureButton(host, grants("authInvitee", "TRUE", "authPosted", "true")).isLocked());
        // authInvitee with a sub-role the user lacks (listener, while he is posted) still locks.
        assertTrue(new SecureButton(host, grants("authInvitee", "true", "authListener", "true")).isLocked());
        // The sub-role alone, without authInvitee, does not let the invitee in.
        assertTrue(new SecureButton(host, grants("authPosted", "true")).isLocked());
    }

    @Test
    public void viewsLockForAUserMissingFromTheEventButNotOutsideAnEvent() {
        VisitTracker.getInstance().setVisitedEvent(null);
        // No visited event: nothing locks, even a view that grants nothing to the owner.
        assertFalse(new SecureButton(host, grants("authOwner", "false")).isLocked());

        consult(eventOf("bob@mail.example"));
        assertTrue(new SecureButton(host, grants("authCreator", "true", "authOrganizer", "true")).isLocked());
        // Missing from the event, the user is locked out whatever the grants, even with none.
        assertTrue(new SecureButton(host, grants()).isLocked());
    }
}
