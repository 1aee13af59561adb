/*
 * Background task that records that one document of an event was pulled. It loads the event's
 * device data, sets the given pull state on it, and passes it to EventStore with a
 * DocumentPullEvent built from the document type and revision id.
 */
package com.alnomex.evgenie.couchbase;

import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.EnumPullState;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.task.BackgroundTask;

final class DatabaseChangeHandler$3 extends BackgroundTask {

    final DatabaseChangeHandler owner;

    final String eventId;

    final EnumPullState pullState;

    final String docType;

    final String revId;

    DatabaseChangeHandler$3(final DatabaseChangeHandler owner, final String eventId, final EnumPullState parentPullState, final String docType, final String revId) {
        this.owner = owner;
        this.eventId = eventId;
        pullState = parentPullState;
        this.docType = docType;
        this.revId = revId;
    }

    public void run() {
        try {

            EventStore eventStore = new EventStore();
            EventDeviceData eventDevice =  DataAccess.getInstance().getEventDeviceData(eventId);

            // If the event has no device data, nothing is stored; any exception is logged and
            // swallowed.
            if (eventDevice != null) {
                eventDevice.setPullState(pullState);
                eventStore.storePulledEvent(eventDevice, new DocumentPullEvent(docType, eventId, revId));
            }

        } catch (Exception ce) {
            DatabaseChangeHandler.log.error(ce.getMessage(), ce);
        }

    }
}
