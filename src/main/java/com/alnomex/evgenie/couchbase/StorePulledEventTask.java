/*
 * Background job for a pulled change of one event. It reloads the event's device data, stamps it
 * with the pull state and conflict flag given to the constructor, and stores it through a new
 * EventStore with a DocumentPullEvent built from the document type, event id and revision id.
 * Notifications for the event are removed only when the pull brought no conflict. Without device
 * data for the id nothing is done, and any exception is logged instead of propagating.
 */
package com.alnomex.evgenie.couchbase;

import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.EnumPullState;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.notification.NotificationRepository;
import com.alnomex.evgenie.task.BackgroundTask;

final class StorePulledEventTask extends BackgroundTask {

    final DatabaseChangeHandler owner;

    final String eventId;

    final EnumPullState pullState;

    final boolean conflict;

    final String docType;

    final String revId;

    StorePulledEventTask(final DatabaseChangeHandler owner, final String eventId, final EnumPullState parentPullState, final boolean conflict, final String docType, final String revId) {
        this.owner = owner;
        this.eventId = eventId;
        pullState = parentPullState;
        this.conflict = conflict;
        this.docType = docType;
        this.revId = revId;
    }
    
    public void run() {
        try {
            EventStore eventStore = new EventStore();
            EventDeviceData eventDevice = DataAccess.getInstance().getEventDeviceData(eventId);

            if (null != eventDevice) {

                eventDevice.setPullState(pullState);
                eventDevice.setConflict(conflict);

                eventStore.storePulledEvent(eventDevice, new DocumentPullEvent(docType, eventId, revId));

                if (!conflict) {
                    NotificationRepository.getInstance().removeNotificationsForEvent(eventId);
                }
            }

        } catch (Exception ce) {
            DatabaseChangeHandler.log.error(ce.getMessage(), ce);
        }
    }
}
