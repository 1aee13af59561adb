/*
 * Resolves a Couchbase Lite document conflict inside one transactional task. The event's data is
 * laid over the document's user properties, and the result is saved as a child of the current
 * revision. Every other revision in the given list is then closed with a deletion revision.
 * Afterward, device data flagged as in conflict has the flag cleared, is published through
 * ChangeTracker and loses its notifications. run returns true on success and false after logging a
 * CouchbaseLiteException.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.notification.NotificationRepository;
import com.alnomex.evgenie.sync.ChangeTracker;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class MergeConflictingRevisionsTask implements TransactionalTask {

    final EventStore store;
    final boolean fullMerge;
    final EventDeviceData deviceData;
    final EvEvent event;
    /**
     * Raw list that run() iterates as SavedRevision, so any element of another type fails with a
     * ClassCastException.
     */
    final List revisions;
    final Document document;
    
    MergeConflictingRevisionsTask(EventStore store, Document document, EvEvent event, List revisions, EventDeviceData deviceData) {
        
        this.store = store;
        this.document = document;
        this.fullMerge = true;
        this.event = event;
        this.revisions = revisions;
        this.deviceData = deviceData;
    }

    @Override
    public final boolean run() {

        try {

            // Event data is put over these properties, so the event wins on equal keys: document
            // {title:A, place:P} with event {title:B} gives {title:B, place:P}.
            Map<String, Object> propertiesToMerged = this.document.getUserProperties();

            if (fullMerge) {
                propertiesToMerged.putAll(this.event.getEventData());
            } else {
                Iterator<String> iter = this.event.getEventData().keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (!"start".equals(key) && !"end".equals(key)) {
                        propertiesToMerged.put(key, this.event.getEventData().get(key));
                    }
                }
            }

            boolean doneMergeToCurrent = false;
            // The id is taken once, before anything is saved. The merge save makes a new revision
            // current, so both loops compare against this earlier id to tell the merged branch
            // from the others.
            SavedRevision currentRevision = this.document.getCurrentRevision();            
            
            Iterator<SavedRevision> iterator = this.revisions.iterator();
            while (iterator.hasNext()) {
                SavedRevision aRevision = iterator.next();
                if (aRevision.getId().equals(currentRevision.getId())) {
                    UnsavedRevision newRev = aRevision.createRevision();
                    newRev.setProperties(propertiesToMerged);
                    // save(true) allows the save to create a conflict instead of failing on one.
                    newRev.save(true);
                    doneMergeToCurrent = true;
                }
            }

            // Deletions happen only when the current revision was in the list; otherwise the other
            // branches are left as they are.
            if (doneMergeToCurrent) {
                // We merged data into current revision. Let's delete the rest revisions.
                iterator = this.revisions.iterator();
                while (iterator.hasNext()) {
                    SavedRevision aRevision = iterator.next();
                    if (!aRevision.getId().equals(currentRevision.getId())) {
                        UnsavedRevision newRev = aRevision.createRevision();
                        // Each losing branch gets a child deletion revision. Its parent is not the
                        // current revision, which is why the save again passes true.
                        newRev.setIsDeletion(true);
                        newRev.save(true);
                    }
                }
            }

            // Clear the conflict flag of deviceData
            if (this.deviceData != null && this.deviceData.isConflict()) {
                this.deviceData.setConflict(false);
                // Publish the updated device data
                ChangeTracker.publishEventData(this.deviceData);
                // Remove associated notifications
                NotificationRepository.getInstance().removeNotificationsForEvent(this.deviceData.getEventId());
            }

            return true;
        } catch (CouchbaseLiteException e) {
            EventStore.log.error(e.getMessage(), e);
        }

        // A false result lets the surrounding transaction roll back its database changes.
        return false;
    }
}
