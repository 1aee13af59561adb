/*
 * Holds administrative data for one event as a keyed document: the event id, an EventLifecycle and
 * a deletion day. createFor is the way to start one, since the no-argument constructor is private;
 * it records creator data, the doc type and the event's id.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.lifecycle.model.EventLifecycle;

import java.util.Map;

public class EvgenieEventAdminData extends CouchbaseDocument {

    public static final String DOC_TYPE = "EventAdminData";

    private EvgenieEventAdminData(){
        super();
    }

    public EvgenieEventAdminData(Map<String, Object> brip) {
        super(brip);
    }

    public static EvgenieEventAdminData createFor(EvgenieEventData eventData){
        EvgenieEventAdminData adminData = new EvgenieEventAdminData();
        adminData.setCreatorData();
        adminData.setDocType(DOC_TYPE);
        adminData.setEventId(eventData.getId());
        return adminData;
    }

    public String getEventId() {
        return (String) get("eventId");
    }

    public void setEventId(String eventId) {
        put("eventId", eventId);
    }

    public void setLifecycle(EventLifecycle lifecycle) {
        put("lifecycle", lifecycle);
    }

    public EventLifecycle getLifecycle() {
        Object o = get("lifecycle");
        EventLifecycle lifecycle;
        // A lifecycle read back as a Map is wrapped into an EventLifecycle and stored back, so
        // later reads return that object; a missing value or any other type gives null.
        if(o == null){
            lifecycle = null;
        } else {
            if(o instanceof EventLifecycle){
                lifecycle = (EventLifecycle) o;
            } else if(o instanceof Map){
                lifecycle = new EventLifecycle(((Map) o));
                setLifecycle(lifecycle);
            } else {
                lifecycle = null;
            }
        }
        return lifecycle;
    }

    public void setDeletionDay(int deletionDay) {
        put("deletionDay", deletionDay);
    }
}
