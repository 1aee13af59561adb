/*
 * Checks which rights the local account gets in an event from its role there, using two permission
 * classes. The authorization class answers manage, invite and owner questions on raw event data.
 * The controller class answers edit and view questions on an EvEvent built over that data. Each
 * test builds data with eventWhereIAm, reaches the local account's own entry through me, and
 * asserts the answers before and after each change. The second test also writes an invitation and
 * its response through DataAccess, so stored data feeds the controller checks alongside state and
 * role.
 */
package com.alnomex.evgenie.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieEventData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rights of the user by their role in an event (authorization.EventPermissions, controller.EventPermissions). */
@RunWith(RobolectricTestRunner.class)
public class EventPermissionsTest {

    /**
     * Runs after every test, because the second test writes invitations through DataAccess and the
     * next test should start from what TestSupport.reset leaves.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** An event of the given state in which the user (the local account) has the given role (null: not listed). */
    private static EvgenieEventData eventWhereIAm(EvEventRole role, int state) {
        EvgenieEventData data = EvgenieEventData.create();
        // The id joins a fixed prefix, the state and the role text; state 100 with a null role
        // gives "EventData@@100".
        data.setId("EventData@@" + state + (role == null ? "" : role.toString()));
        data.setState(state);
        // Another invitee holding the creator role is always added, so the event has a creator
        // even when the local account is not listed.
        AddressBookPersonEntry other = new AddressBookPersonEntry();
        other.setEmail("owner@mail.example");
        other.setParticipantRole(EvEventRole.createCreatorRole(), true);
        data.getInvitees().add(other);
        // A null role adds no entry for the local account, which is the not-listed case of the
        // first test.
        if (role != null) {
            // The entry comes from AccountFacade so it describes the local account, the one
            // findCurrentUserEntry looks for.
            AddressBookPersonEntry me = AccountFacade.createAddressBookEntry();
            me.setParticipantRole(role, true);
            data.getInvitees().add(me);
        }
        return data;
    }

    /**
     * The tests change rights through this same entry object, and the checks see the change
     * without any save, as the canInvite flip in the first test shows.
     */
    private static AddressBookPersonEntry me(EvgenieEventData data) {
        return EventController.findCurrentUserEntry(data);
    }

    @Test
    public void managersAreCreatorOwnerCoOwnerAndOrganizerAndOnlyManagersOrFlaggedInviteesInvite() {
        // An organizer both manages and invites.
        EvgenieEventData organizer = eventWhereIAm(EvEventRole.createOrganizerRole(), 100);
        assertTrue(com.alnomex.evgenie.authorization.EventPermissions.canManage(organizer));
        assertTrue(com.alnomex.evgenie.authorization.EventPermissions.canInvite(organizer));

        EvgenieEventData coOwner = eventWhereIAm(EvEventRole.createCoOwnerRole(), 100);
        assertTrue(com.alnomex.evgenie.authorization.EventPermissions.canManage(coOwner));
        // A co-owner manages, yet isCurrentUserOwner stays false, so ownership is a separate
        // question from managing.
        assertFalse(com.alnomex.evgenie.authorization.EventPermissions.isCurrentUserOwner(coOwner));

        // A plain contribute invitee can neither manage nor invite until its own entry's canInvite
        // flag is set.
        EvgenieEventData invitee = eventWhereIAm(new EvEventRole(EvEventRole.EnumInviteeRole.contribute), 100);
        assertFalse(com.alnomex.evgenie.authorization.EventPermissions.canManage(invitee));
        assertFalse(com.alnomex.evgenie.authorization.EventPermissions.canInvite(invitee));
        me(invitee).setCanInvite(true);
        assertTrue(com.alnomex.evgenie.authorization.EventPermissions.canInvite(invitee));

        // An account missing from the invitees gets neither right.
        EvgenieEventData notListed = eventWhereIAm(null, 100);
        assertFalse(com.alnomex.evgenie.authorization.EventPermissions.canManage(notListed));
        assertFalse(com.alnomex.evgenie.authorization.EventPermissions.canInvite(notListed));
    }

    @Test
    public void inviteesSeeAnActiveEventOnceInvitedAndComingWhileAdminsMayEdit() {
        // At state 100 a moderator may edit but not view; the same data moved to state 400 becomes
        // viewable.
        EvgenieEventData moderated = eventWhereIAm(EvEventRole.createModeratorRole(), 100);
        assertTrue(EventPermissions.canEditEvent(new EvEvent(moderated, null)));
        assertFalse(EventPermissions.canViewEvent(new EvEvent(moderated, null)));
        moderated.setState(400);
        assertTrue(EventPermissions.canViewEvent(new EvEvent(moderated, null)));

        EvgenieEventData invited = eventWhereIAm(new EvEventRole(EvEventRole.EnumInviteeRole.contribute), 400);
        // The same EvEvent is reused to the end, so later changes to invited and to the stored
        // invitation reach the checks without rebuilding it.
        EvEvent event = new EvEvent(invited, null);
        assertFalse(EventPermissions.canEditEvent(event));
        // Saving an invitation for the local account's entry under the event id is what grants
        // this invitee editing; viewing still waits for a response.
        EventInvitation invitation = EventInvitation.create(invited, me(invited));
        DataAccess.saveInvitation(invitation, invited.getId());
        assertTrue(EventPermissions.canEditEvent(event));
        assertFalse(EventPermissions.canViewEvent(event));
        // A PRESENT response makes the event viewable.
        DataAccess.updateInvitationResponse(invitation, EnumInvitationResponse.PRESENT);
        assertTrue(EventPermissions.canViewEvent(event));

        // Moving to the listener role takes viewing away again, although the PRESENT response is
        // still stored.
        me(invited).setParticipantRole(new EvEventRole(EvEventRole.EnumInviteeRole.listener), true);
        assertFalse(EventPermissions.canViewEvent(event));

        // Archiving removes the editing right the invitee had just gained.
        invited.setArchived(true);
        assertFalse(EventPermissions.canEditEvent(event));
    }
}
