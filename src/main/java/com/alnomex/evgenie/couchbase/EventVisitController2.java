package com.alnomex.evgenie.couchbase;

import com.alnomex.evgenie.model.EnumPullState;

/**
 * Called by DatabaseChangeHandler on a background task when a pulled document belongs to an event:
 * records the event's pull state and tells the observers, through the split-out
 * DatabaseChangeHandler$3 that does that work.
 */
public class EventVisitController2 {

    private static EventVisitController2 instance;

    public static synchronized EventVisitController2 getInstance() {
        if (instance == null) {
            instance = new EventVisitController2();
        }
        return instance;
    }

    public final void triggerVisit(String eventId, EnumPullState pullState, String docId, String docType) {
        new DatabaseChangeHandler$3(DatabaseChangeHandler.getInstance(), eventId, pullState, docType, docId).run();
    }
}
