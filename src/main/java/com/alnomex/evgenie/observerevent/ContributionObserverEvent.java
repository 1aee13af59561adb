package com.alnomex.evgenie.observerevent;

/**
 * Observer event: the contributions of an event changed.
 */
public class ContributionObserverEvent {
    private final String eventId;

    public ContributionObserverEvent(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }
}
