/*
 * Static helpers that keep an event's stored invitations in line with its invitee list and answer
 * questions about them. Reads go through loadInvitations, which gives back a map keyed by email
 * and turns a null id, a null result or an exception into an empty map, so callers can look up by
 * email without null checks. Writes go through DataAccess or a new EventInvitationStore.
 * syncInvitations and addInvitee act only when canManageInvitations passes, and the reset methods
 * only when isNatureInvitable passes. The query methods for attending, pending and answered
 * invitations read without either check.
 */
package com.alnomex.evgenie.invitation;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.couchbase.EventInvitationStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.licence.LicenceLevelProvider;
import com.alnomex.evgenie.licence.model.LicenceTier;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.InviteeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventInvitations {

    private static final Logger logger = LoggerFactory.getLogger(EventInvitations.class);

    /**
     * An invitation counts as attending when its email belongs to an FYI participant, whatever the
     * response, or otherwise when the response is PRESENT or REMOTE. An invitation whose email
     * matches no invitee falls through to the response check. Example: an FYI attendee with
     * NO_RESPONSE is included, while a regular invitee who answered MAYBE is not.
     */
    public static List<EventInvitation> getAttendingInvitations(EvEvent evEvent) {
        Map<String, EventInvitation> invitationMap = EventInvitationStore.getInvitationsForEvent(evEvent.getId());
        List<EventInvitation> attendingInvitations = new ArrayList<EventInvitation>();
        for (EventInvitation invitation : invitationMap.values()) {
            AddressBookPersonEntry attendee = evEvent.getInvitees().findAttendee(invitation.getEmail());
            if (attendee != null && attendee.getParticipationType() == EnumParticipationType.FYI) {
                attendingInvitations.add(invitation);
            } else if (invitation.getInvitationResponse() == EnumInvitationResponse.PRESENT ||
                    invitation.getInvitationResponse() == EnumInvitationResponse.REMOTE) {
                attendingInvitations.add(invitation);
            }
        }
        return attendingInvitations;
    }

    /**
     * Creates invitations that are missing for non-owner invitees and switches existing
     * invitations to NO_BUT_KEEP_ME_POSTED for invitees whose role is posted. It also deletes
     * stored invitations that match no current invitee. Returns true only if at least one
     * invitation was created, so updates and deletions alone leave it false. Any exception is
     * logged, and whatever was saved or deleted before it stays done.
     */
    public static boolean syncInvitations(EvEvent event) {
        boolean result = false;
        try {
            if (canManageInvitations(event)) {
                InviteeList invitees = event.getInvitees();
                if (invitees != null) {
                    Map<String, EventInvitation> invitations = loadInvitations(event.getId());
                    // This second map starts with every stored invitation and loses the email of
                    // each non-owner invitee in the loop, so what is left afterwards is exactly
                    // the set to delete.
                    Map<String, EventInvitation> remainingInvitations = loadInvitations(event.getId());
                    for (int index = 0; index < invitees.size(); index++) {
                        AddressBookPersonEntry invitee = invitees.get(index);
                        // Null entries and owners are skipped. Because an owner's email is never
                        // removed from remainingInvitations, any invitation stored under an
                        // owner's email gets deleted below.
                        if (invitee != null && !EventPermissions.isOwner(invitee.getParticipantRole())) {
                            String email = invitee.getEmail();
                            remainingInvitations.remove(email);
                            EventInvitation invitation = invitations.get(email);
                            if (invitation == null) {
                                invitation = EventInvitation.create(event.getEventData(), invitee);
                                invitations.put(email, invitation);
                                DataAccess.saveInvitation(invitation, event.getId());
                                result = true;
                            } else {
                                // Only invitees whose role is posted are touched here, and only
                                // when the stored response differs, so repeated syncs don't
                                // rewrite unchanged invitations.
                                if (invitee.getParticipantRole().isInvitee()) {
                                    if (EvEventRole.EnumInviteeRole.posted.equals(invitee.getParticipantRole().getInviteeRole())) {
                                        if (!EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED.equals(invitation.getInvitationResponse())) {
                                            invitation.setInvitationResponse(EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED);
                                            new EventInvitationStore().updateInvitation(invitation);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // What remains belongs to no one in the current invitee list, or to an owner.
                    for (EventInvitation remainingInvitation : remainingInvitations.values()) {
                        DataAccess.deleteInvitation(remainingInvitation);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * False for null or NO_RESPONSE; any other response, MAYBE included, counts as answered.
     */
    private static boolean hasResponse(EventInvitation invitation) {
        return (invitation != null && invitation.getInvitationResponse() != EnumInvitationResponse.NO_RESPONSE);
    }

    /**
     * Saves a new invitation only when all of these hold: the caller can manage the event, the
     * entry's email is already found among the event's attendees, the current account email from
     * AccountFacade is non-null and differs from the entry's email, and no invitation exists yet
     * for that email.
     */
    public static void addInvitee(EvEvent event, AddressBookPersonEntry aBookEntry) {
        if (canManageInvitations(event) && event != null && aBookEntry != null && event.getInvitees().findAttendee(aBookEntry.getEmail()) != null) {
            String account = AccountFacade.createAddressBookEntry().getEmail();
            String ownerEmail = aBookEntry.getEmail();
            if (account != null && !account.equals(ownerEmail)) {
                Map<String, EventInvitation> invitations = EventInvitationStore.getInvitationsForEvent(event.getId());
                if (invitations.get(ownerEmail) == null) {
                    EventInvitation invitation = EventInvitation.create(event.getEventData(), aBookEntry);
                    invitations.put(ownerEmail, invitation);
                    DataAccess.saveInvitation(invitation, event.getId());
                }
            }
        }
    }

    /**
     * Unlike addInvitee, this makes no permission, attendee or duplicate check. It always builds a
     * fresh invitation carrying the given response and saves it, even if one already exists for
     * that email.
     */
    public static void addInvitation(EvEvent e, AddressBookPersonEntry address, EnumInvitationResponse resp) {
        String email = address.getEmail();
        Map<String, EventInvitation> invitations = EventInvitationStore.getInvitationsForEvent(e.getId());
        EventInvitation invitation = EventInvitation.create(e.getEventData(), address);
        invitation.setInvitationResponse(resp);
        invitations.put(email, invitation);
        DataAccess.saveInvitation(invitation, e.getId());
    }

    /**
     * A null event gives false. Otherwise the check is done by the EventPermissions class in the
     * authorization package, which is not the controller EventPermissions imported above.
     */
    private static boolean canManageInvitations(EvEvent event) {
        return event != null && com.alnomex.evgenie.authorization.EventPermissions.canManage(event.getEventData());
    }

    /**
     * Returns true as soon as it finds an invitee whose email is not among the active account
     * emails and who is either a manager or already has a stored invitation. Invitees whose email
     * is an active account email are skipped.
     */
    public static boolean hasInvitations(EvEvent event) {
        InviteeList invitees = event.getInvitees();
        Map<String, EventInvitation> invitations = loadInvitations(event.getId());
        for (AddressBookPersonEntry invited : invitees) {
            if (!AccountFacade.isActiveEmail(invited.getEmail())) {
                if (invited.getParticipantRole().isManager()) return true;
                EventInvitation invitation = invitations.get(invited.getEmail());
                if (invitation != null) return true;
            }
        }
        return false;
    }

    /**
     * For invitable events, every stored invitation is put back to CREATED with NO_RESPONSE; for
     * other events nothing changes.
     */
    public static void resetAllInvitations(EvEvent event) {
        if (isNatureInvitable(event.getEventData())) {
            Map<String, EventInvitation> invitations = loadInvitations(event.getId());
            for (EventInvitation invitation : invitations.values()) {
                resetInvitation(invitation);
            }
        }
    }

    /**
     * If the invitee has no stored invitation, resetInvitation receives null, and the resulting
     * exception is caught and logged here.
     */
    public static void resetInvitee(EvEvent event, AddressBookPersonEntry invitee) {
        try {
            EventInvitation invitation = getInvitation(event, invitee.getEmail());
            if (isNatureInvitable(event.getEventData())) {
                resetInvitation(invitation);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Persists through a new EventInvitationStore on each call. State CREATED together with
     * NO_RESPONSE makes the invitation look unanswered to hasResponse and getPendingEvents.
     */
    private static void resetInvitation(EventInvitation invitation) {
        EventInvitationStore invitationStore = new EventInvitationStore();
        invitation.setState(EventInvitation.EnumInvitationState.CREATED);
        invitation.setInvitationResponse(EnumInvitationResponse.NO_RESPONSE);
        invitationStore.updateInvitation(invitation);
    }

    public static boolean isInvitable(EvEvent event) {
        return isNatureInvitable(event.getEventData());
    }

    /**
     * Because && binds tighter than ||, a Planned event is always invitable, while a Simple event
     * is invitable only when the licence tier is not FREE. Any other nature, null included, gives
     * false.
     */
    public static boolean isNatureInvitable(EvgenieEventData eventData) {
        return "Planned".equals(eventData.getNature()) || "Simple".equals(eventData.getNature()) && !LicenceTier.FREE.equals(LicenceLevelProvider.getLevel());
    }

    /**
     * True only when every non-owner invitee has a stored invitation and every stored invitation
     * has a response other than NO_RESPONSE, including invitations for people no longer listed. An
     * exception gives false. Example: with two invitees, one who answered MAYBE and one with
     * NO_RESPONSE, the result is false.
     */
    public static boolean allInvitationsAnswered(EvEvent event) {
        try {
            Map<String, EventInvitation> invitations = loadInvitations(event.getId());
            for (AddressBookPersonEntry invitee : event.getInvitees()) {
                if (!EventPermissions.isOwner(invitee.getParticipantRole())) {
                    EventInvitation invitation = invitations.get(invitee.getEmail());
                    if (invitation == null) {
                        return false;
                    }
                }
            }
            if (invitations != null) {
                for (EventInvitation rsvp : invitations.values()) {
                    if (!hasResponse(rsvp)) return false;
                }
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Runs the same first pass as allInvitationsAnswered but skips the response check. It returns
     * true when each non-owner invitee has a stored invitation, and false on any gap or exception.
     */
    public static boolean allInviteesInvited(EvEvent event) {
        try {
            Map<String, EventInvitation> invitations = loadInvitations(event.getId());
            for (AddressBookPersonEntry invitee : event.getInvitees()) {
                if (!EventPermissions.isOwner(invitee.getParticipantRole())) {
                    EventInvitation invitation = invitations.get(invitee.getEmail());
                    if (invitation == null) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    public static Map<String, EventInvitation> getInvitations(EvEvent event) {
        return loadInvitations(event.getId());
    }

    /**
     * Never returns null. A null id, a null result from DataAccess and an exception all yield a
     * new empty HashMap, so callers cannot tell a failed load apart from an event that has no
     * invitations.
     */
    public static Map<String, EventInvitation> loadInvitations(String eventId) {
        if (eventId == null)
            return new HashMap<String, EventInvitation>();
        Map<String, EventInvitation> loaded = null;
        try {
            if (eventId != null) {
                loaded = DataAccess.getEventInvitations(eventId);
            }
            if (loaded == null) {
                return new HashMap<String, EventInvitation>();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return new HashMap<String, EventInvitation>();
        }
        return loaded;
    }

    /**
     * Walks every event in the repository and keeps those where the current user's own invitation,
     * as found by findInvitation, is unanswered or answered MAYBE. An event that has no invitation
     * for the user is never pending.
     */
    public static List<EvEvent> getPendingEvents() {
        List<EvEvent> pendingEvents = new ArrayList<EvEvent>();
        for (EvEvent event : EventRepositoryHolder.getInstance().getAllEvents()) {
            EventInvitation invitation = getEventInvitation(event);
            boolean pending = false;
            if (invitation != null) {
                if (hasResponse(invitation)) {
                    if (EnumInvitationResponse.MAYBE.equals(invitation.getInvitationResponse()))
                        pending = true;
                } else {
                    pending = true;
                }
            }
            if (pending) pendingEvents.add(event);
        }
        return pendingEvents;
    }

    public static EventInvitation getEventInvitation(EvEvent e) {
        return e == null ? null : findInvitation(e.getEventData());
    }

    /**
     * Tries the active account emails in the order AccountFacade returns them and returns the
     * invitation for the first email that has one, or null if none does.
     */
    public static EventInvitation findInvitation(EvgenieEventData event) {
        Map<String, EventInvitation> invitations = loadInvitations(event.getId());
        EventInvitation invitation = null;
        for (String email : AccountFacade.getActiveEmails()) {
            invitation = invitations.get(email);
            if (invitation != null) break;
        }
        return invitation;
    }

    /**
     * Looks up one invitation by email, logging any failure and yielding null instead of throwing.
     */
    private static EventInvitation getInvitation(EvEvent event, String email) {
        EventInvitation invitation = null;
        try {
            Map<String, EventInvitation> invitations = loadInvitations(event.getId());
            invitation = invitations.get(email);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return invitation;
    }

    /**
     * When the invitation is in state SENT, answering it also moves it to VIEWED, both on the
     * object and in the stored update. In any other state, only the response is stored and the
     * state is left as it is.
     */
    public static void respondToInvitation(EventInvitation invitation, EnumInvitationResponse invitationResponse) {
        if (invitation.getState() == EventInvitation.EnumInvitationState.SENT) {
            invitation.setState(EventInvitation.EnumInvitationState.VIEWED);
            DataAccess.updateInvitationResponse(invitation, invitationResponse, EventInvitation.EnumInvitationState.VIEWED);
        } else {
            DataAccess.updateInvitationResponse(invitation, invitationResponse);
        }
    }

}
