/*
 * Keeps one attendee's invitation to an event as a keyed document, storing the event id, email,
 * invitation state, response and an event-deletion flag under string keys. create builds a new
 * invitation from the event data and the attendee's address-book entry, and picks the first
 * response from the attendee's role and the event's nature. The enum getters also handle values
 * that come back as strings: they convert them and write the enum back. They fall back to a
 * default when the value is missing, of another type or unparseable.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.invitation.EventInvitations;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventInvitation extends CouchbaseDocument {

    public static final String KEY_INVITATION_STATE = "invitationState";
    public static final String KEY_INVITATION_RESPONSE = "invitationResponse";
    public static final String DOC_TYPE = "EventInvitation";
    private static final String KEY_EVENT_DELETION_CONFIRMED = "eventDeletionConfirmed";
    private static final Logger logger = LoggerFactory.getLogger(EventInvitation.class);

    private EventInvitation(){
        super();
        setDocType(DOC_TYPE);
    }

    /**
     * Wraps an existing stored map; setDocType runs after super(brip), so it is applied on top of
     * whatever the map brought in.
     */
    public EventInvitation(Map<String, Object> brip) {
        super(brip);
        setDocType(DOC_TYPE);
    }

    public static EventInvitation create(EvgenieEventData eventData, AddressBookPersonEntry attendee){
        EventInvitation invitation = new EventInvitation();
        invitation.setEventId(eventData.getId());
        invitation.setCreatorData();
        invitation.setEmail(attendee.getEmail());
        invitation.setState(EnumInvitationState.CREATED);
        // An invitee whose invitee role is posted starts as NO_BUT_KEEP_ME_POSTED. Otherwise, an
        // event whose nature EventInvitations deems invitable starts as NO_RESPONSE, and any other
        // event counts the attendee as PRESENT from the start.
        if(attendee.getParticipantRole().isInvitee()
                && EvEventRole.EnumInviteeRole.posted.equals(
                        attendee.getParticipantRole().getInviteeRole())){
            invitation.setInvitationResponse(
                    EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED);
        } else if(EventInvitations.isNatureInvitable(eventData)){
            invitation.setInvitationResponse(EnumInvitationResponse.NO_RESPONSE);
        } else {
            invitation.setInvitationResponse(EnumInvitationResponse.PRESENT);
        }
        return invitation;
    }

    public String getEventId() {
        return (String) get("eventId");
    }

    public void setEventId(String eventId) {
        put("eventId", eventId);
    }

    public String getEmail() {
        return (String) get("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public EnumInvitationResponse getInvitationResponse() {
        EnumInvitationResponse r;
        try {
            Object o = get(KEY_INVITATION_RESPONSE);
            if (o != null) {
                if (o instanceof EnumInvitationResponse) {
                    r = (EnumInvitationResponse) o;
                } else if(o instanceof String){
                    // A stored string is parsed and written back as the enum, so the next read
                    // takes the first branch. A name that matches no constant makes valueOf throw;
                    // the catch below turns that into NO_RESPONSE without rewriting the field.
                    r = EnumInvitationResponse.valueOf((String) o);
                    setInvitationResponse(r);
                } else {
                    r = EnumInvitationResponse.NO_RESPONSE;
                }
            } else {
                r = EnumInvitationResponse.NO_RESPONSE; // default
            }
        } catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            r = EnumInvitationResponse.NO_RESPONSE;
        }
        return r;
    }

    public void setInvitationResponse(EnumInvitationResponse invitationResponse) {
        put(KEY_INVITATION_RESPONSE, invitationResponse);
    }

    public EnumInvitationState getState() {
        EnumInvitationState state;
        try {
            Object o = get(KEY_INVITATION_STATE);
            if (o != null){
                if(o instanceof EnumInvitationState){
                    state = (EnumInvitationState) o;
                } else if(o instanceof String) {
                    // Same string handling as the response: "VIEWED" becomes VIEWED and is stored
                    // back, while an unknown name falls to the catch and reads as CREATED.
                    state = EnumInvitationState.valueOf((String) o);
                    setState(state);
                } else {
                    state = EnumInvitationState.CREATED;
                }
            } else {
                state = EnumInvitationState.CREATED; // default
            }
        } catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            state = EnumInvitationState.CREATED;
        }
        return state;
    }

    public void setState(EnumInvitationState state) {
        put(KEY_INVITATION_STATE, state);
    }

    public void setEventDeletionConfirmed(boolean b){
        put(KEY_EVENT_DELETION_CONFIRMED, b);
    }

    /**
     * Only a stored Boolean counts; a missing key or any other type, for example the string
     * "true", reads as false.
     */
    public boolean isEventDeletionConfirmed(){
        Object o = get(KEY_EVENT_DELETION_CONFIRMED);
        if(o == null){
            return false;
        } else {
            if(o instanceof Boolean){
                return (Boolean) o;
            } else {
                return false;
            }
        }
    }

    public enum EnumInvitationState {
        CREATED, SENT, VIEWED,
    }

}
