/*
 * Removes a media item's document entirely by purging it in a transactional task, then marks the
 * database as needing compaction. A missing document is only logged as a warning and still counts
 * as success, while a CouchbaseLiteException is logged and makes run return false.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.TransactionalTask;
import com.alnomex.evgenie.model.EvgenieMedia;

final class PurgeMediaTask implements TransactionalTask {
    
    final MediaStore store;
    final EvgenieMedia media;
    
    PurgeMediaTask(MediaStore store, EvgenieMedia media) {
        
        this.store = store;
        this.media = media;
    }

    @Override
    public final boolean run() {
        try {
            Document doc = DatabaseManager.getInstance().getDatabase().getExistingDocument(media.getId());
            if (doc != null) {
                // A purge, unlike a deletion, leaves no revision behind; the freed space waits for
                // a later compaction.
                doc.purge();
                DatabaseManager.getInstance();
                DatabaseManager.markCompactNeeded();
            } else {
                MediaStore.logger.warn("Can't find EvgenieMedia " + media.getId());
            }  
            
            return true;
            
        } catch (CouchbaseLiteException e) {
            MediaStore.logger.error(e.getMessage(), e);
        }
        
        return false;
    }
}
