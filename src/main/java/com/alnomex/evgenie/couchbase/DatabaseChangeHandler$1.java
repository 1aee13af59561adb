/*
 * Transactional task that collapses a document's listed revisions onto its current one. For each
 * listed revision it saves a child: the current revision's child copies the current user
 * properties, and every other child is a deletion. run returns true to let the transaction commit
 * and false to roll it back.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;

import java.util.List;

final class DatabaseChangeHandler$1 implements TransactionalTask {

    final DatabaseChangeHandler owner;

    final Document document;

    /**
     * Raw list whose elements must be SavedRevision objects; any other element makes the cast
     * throw, and run returns false.
     */
    final List revisions;

    DatabaseChangeHandler$1(final DatabaseChangeHandler owner, final Document document, final List revisionsToDelete) {
        super();
        this.owner = owner;
        this.document = document;
        revisions = revisionsToDelete;
    }
    
    /** Keeps the current revision and marks all other given revisions as deleted. */
    public boolean run() {
        try {
            SavedRevision currentRevision =  document.getCurrentRevision();

            for (final Object revisionObject : revisions) {
                SavedRevision revision = (SavedRevision)revisionObject;
                try {
                    final UnsavedRevision newRevision = revision.createRevision();

                    if (revision == currentRevision) { // the current revision must be restored with old props
                        newRevision.setUserProperties(currentRevision.getUserProperties());
                    } else {
                        newRevision.setIsDeletion(true); // marking as delete non-currents
                    }

                    // save(true) allows a conflict, so a child can be added under a revision that
                    // is not the current leaf.
                    newRevision.save(true);

                } catch (CouchbaseLiteException e) {
                    // A failure on one revision is logged and the loop goes on, so the transaction
                    // can commit with only some revisions handled.
                    DatabaseChangeHandler.log.error(e.getMessage(), e);
                }
            }

            return true;

        } catch (Exception ce) {
            return false;
        }
    }

}
