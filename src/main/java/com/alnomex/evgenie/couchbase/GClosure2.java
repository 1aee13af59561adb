/*
 * DocumentUpdater that writes an event's data into a new revision of its document. The only
 * constructor sets fullMerge to true, so update copies every event key, start and end included,
 * over the stored properties. The other branch would copy all keys except start and end.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.alnomex.evgenie.model.EvEvent;

import java.util.Iterator;
import java.util.Map;

final class GClosure2 implements Document.DocumentUpdater {
    
    final EventStore store;
    final boolean fullMerge;
    final EvEvent event;
    
    GClosure2(EventStore store, EvEvent event) {
        
        this.store = store;
        fullMerge = true;
        this.event = event;
    }

    @Override
    public final boolean update(final UnsavedRevision newRev) {

        Map<String, Object> revisionMap = newRev.getUserProperties();

        if (fullMerge) {
            revisionMap.putAll(this.event.getEventData());
        } else {
            Iterator<String> iter = this.event.getEventData().keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!"start".equals(key) && !"end".equals(key)) {
                    revisionMap.put(key, this.event.getEventData().get(key));
                }
            }
        }

        DocumentUtils.updateRevisionProperties(newRev, revisionMap);
        
        // Returning true makes Couchbase Lite save the revision.
        return true;
    }
}
