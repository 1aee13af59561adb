/*
 * Static helpers shared by the repositories. They build prefixed random document ids and write
 * user properties into an unsaved revision after clearing a "chan_handled" flag. They also purge a
 * document from the database held by DatabaseManager, and record an event's state on a
 * contribution that has been shared.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.model.ContributionBase;
import com.alnomex.evgenie.model.EvEvent;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentUtils {
    private final static Logger logger = LoggerFactory.getLogger(DocumentUtils.class);

    public static final String EMPTY_PLACEHOLDER;

    static {
        // 24 chars, the first 10 set to U+FFFF, the rest left as U+0000
        char[] chars = new char[24];
        for (int i = 0; i < 10; i++) {
            chars[i] = 0xFFFF;
        }
        EMPTY_PLACEHOLDER = new String(chars);
    }

    /**
     * Example: generateId("UserLocation") returns "UserLocation@@" followed by a 36-character
     * random UUID. A null prefix becomes "null@@..." through string concatenation.
     */
    public static String generateId(String prefix) {
        return prefix + "@@" + UUID.randomUUID().toString();
    }

    /**
     * Only a present, non-null "chan_handled" is overwritten with false; an absent key stays
     * absent. The map is changed in place, so the caller's map sees the reset too.
     */
    public static void updateRevisionProperties(UnsavedRevision newRevision, Map<String, Object> properties) {
        // reset the channel-handled flag before saving the revision
        if (properties.get("chan_handled") != null) {
            properties.put("chan_handled", false);
        }
        newRevision.setUserProperties(properties);
    }

    /**
     * Purging removes the document and its history locally, unlike delete, which keeps a tombstone
     * revision. Couchbase Lite failures are logged, not thrown.
     */
    public static void purgeDocument(String docId) {
        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            Document doc = db.getDocument(docId);
            if (doc != null) {
                doc.purge();
            }
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Only a positive share state triggers the stamp. A null or zero state, or an event id that
     * EventController cannot find, leaves the contribution unchanged.
     */
    public static void recordEventStateWhenShared(ContributionBase contribution){
        Integer shareState = contribution.getShareState();
        if(shareState!=null&&shareState.intValue()>0){
            EventController.getInstance();
            EvEvent event= EventController.getEventById(contribution.getEventId());
            if(event!=null){
                contribution.setEventStateWhenShared(event.getState());
            }
        }
    }

}
