/*
 * Builds reusable event templates from an event's data and user data in one of three ways: fresh,
 * from a stored event looked up by id, or from an event object. The last two clear the event ids.
 * Templates keep their own id field in place of the inherited one. They convert to and from plain
 * maps through toMap and fromMap, which carry the id under "_id" and the two data parts under
 * their own keys.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.controller.EventController2;

import java.util.HashMap;
import java.util.Map;

public class EventTemplate extends EvEvent {

    public static final String DOC_TYPE = "EventTemplate";
    public static final String KEY_EVENT_DATA = "eventData";
    public static final String KEY_EVENT_USER_DATA = "userData";
    private String id;

    private EventTemplate(){
        super();
    }

    public static EventTemplate createFromVisit(String evgenieEventId){
        EvEvent evEvent = EventController2.findEvent(evgenieEventId);
        EventTemplate t = new EventTemplate();
        t.setEventData(evEvent.getEventData());
        t.setUserData(evEvent.getUserData());
        t.clearEventIds();
        // the account's own entry is re-added as creator (and owner/organizer if it was not the owner)
        AddressBookPersonEntry toExclude = null;
        if(t.getEventData().getInvitees() != null){
            toExclude = t.getEventData().getInvitees().findAttendee(AccountFacade.getActiveEmails());
        }
        if(toExclude != null){
            t.getEventData().getInvitees().remove(toExclude);
            EvEventRole role = toExclude.getParticipantRole();
            // An owner entry only gains the creator flag; any other found entry is made creator,
            // owner and organizer, so the account's entry ends up as owner either way.
            if(role.isOwner()){
                role.setCreator(true);
            } else {
                role.setCreator(true);
                role.setOwner(true);
                role.setOrganizer(true);
            }
            t.getEventData().getInvitees().add(toExclude);
        }
        t.getEventData().setState(100);
        return t;
    }

    @Override
    public String getId(){
        return id;
    }

    @Override
    public void setId(String id){
        this.id = id;
    }


    public static EventTemplate create(){
        EventTemplate t = new EventTemplate();
        t.setEventData(EvgenieEventData.create());
        t.setUserData(Builder.createEvgenieEventUserData());
        return t;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("docType", DOC_TYPE);
        if (id != null) {
            map.put("_id", id);
        }
        // docCreator is the current device's uuid at the time of the call; fromMap reads neither
        // it nor docType back.
        map.put("docCreator", AccountFacade.getDeviceUuid());
        map.put(KEY_EVENT_DATA, eventData);
        map.put(KEY_EVENT_USER_DATA, getUserData());
        return map;
    }

    public static EventTemplate fromMap(Map<String, Object> map) {
        EventTemplate t = new EventTemplate();
        // Missing keys leave the matching parts as the private constructor set them; a map
        // produced by toMap restores the id, event data and user data.
        t.setId((String) map.get("_id"));
        if(map.get(KEY_EVENT_DATA) != null){
            t.setEventData(new EvgenieEventData((Map) map.get(KEY_EVENT_DATA)));
        }
        if(map.get(KEY_EVENT_USER_DATA) != null){
            t.setUserData(new EvgenieEventUserData((Map) map.get(KEY_EVENT_USER_DATA)));
        }
        return t;
    }

    public static EventTemplate fromVisit(EvEvent event){
        EventTemplate t = new EventTemplate();
        // Working on a clone leaves the caller's event and its ids untouched; unlike
        // createFromVisit, no roles or state are adjusted.
        EvEvent evEvent = event.clone();
        evEvent.clearEventIds();
        t.setEventData(evEvent.getEventData());
        t.setUserData(evEvent.getUserData());
        return t;
    }
}
