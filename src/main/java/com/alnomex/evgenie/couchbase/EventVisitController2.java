package com.alnomex.evgenie.couchbase;

import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.EnumPullState;
import com.alnomex.evgenie.model.EventDeviceData;

/**
 * Called by DatabaseChangeHandler on a background task when a pulled document belongs to an event:
 * records the event's pull state and tells the observers (the work of the unused split-out
 * DatabaseChangeHandler$3).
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
        try {
            EventDeviceData eventDevice = DataAccess.getInstance().getEventDeviceData(eventId);
            if (eventDevice != null) {
                eventDevice.setPullState(pullState);
                EventStore.storePulledEvent(eventDevice, new DocumentPullEvent(docId, eventId, docType));
            }
        } catch (Exception e) {
            DatabaseChangeHandler.log.error(e.getMessage(), e);
        }
    }
}
