package com.alnomex.evgenie.observerevent;

/**
 * Observer event: an event was changed by a pulled (external) change.
 */
public class EventDataExternalChangeEvent {
    private final String eventId;

    public EventDataExternalChangeEvent(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }
}
