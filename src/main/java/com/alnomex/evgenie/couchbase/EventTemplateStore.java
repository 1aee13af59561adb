/*
 * Stores event templates as Couchbase Lite documents. Listing runs a query over a view whose map
 * function, EventTemplateMapper, emits only template documents, while single reads fetch the
 * document by id directly. Saving always creates a new document with a generated id, whereas
 * updating merges the template's fields into the existing document.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.alnomex.evgenie.model.EventTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTemplateStore {

    private static final Logger logger = LoggerFactory.getLogger(EventTemplateStore.class);


    /**
     * Returns every template ordered by document id, the view key. Returns an empty list when none
     * are stored and null if the query fails.
     */
    public static List<EventTemplate> getAllTemplates() {
        final View view = DatabaseManager.getInstance().getDatabase().getView("MODEL");

        // The mapper is installed once; its version "1" must change if EventTemplateMapper's logic
        // changes, so that the view is re-indexed.
        if (view.getMap() == null) {
            view.setMap(new EventTemplateMapper(), "1");
        }

        final Query query = view.createQuery();
        query.setIncludeDeleted(false);

        try {
            QueryEnumerator enumerator = query.run();

            List<EventTemplate> result = new ArrayList<>();
            while (enumerator.hasNext()) {
                final QueryRow row = enumerator.next();
                final Document doc = row.getDocument();
                result.add(EventTemplate.fromMap(doc.getProperties()));
            }

            return result;
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public static EventTemplate getTemplate(String id) {

        Document doc = DatabaseManager.getInstance().getDatabase().getExistingDocument(id);
        return doc == null? null : EventTemplate.fromMap(doc.getProperties());
    }

    /**
     * Every call creates a new document, so saving the same template twice gives two documents.
     * Failures are rethrown as IllegalStateException rather than swallowed.
     */
    public static void saveTemplate(EventTemplate template) {

        try {
            
            String id = DocumentUtils.generateId("EventTemplate");    
            Document doc = DatabaseManager.getInstance().getDatabase().getDocument(id);

            doc.putProperties(template.toMap());
            template.setId(doc.getId());
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * A missing document is only logged, and nothing is written.
     */
    public final void updateTemplate(final EventTemplate template) {

        try {

            Document doc = DatabaseManager.getInstance().getDatabase().getExistingDocument(template.getId());
            if (doc != null) {
                doc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRev) {

                        Map<String, Object> map = template.toMap();
                        // The template's _id entry is dropped, so only its other fields are merged
                        // into the revision's user properties.
                        map.remove("_id");

                        Map<String, Object> newPropertiesMap = newRev.getUserProperties();
                        newPropertiesMap.putAll(map);

                        DocumentUtils.updateRevisionProperties(newRev, newPropertiesMap);
                        
                        return true;
                    }
                });
            } else {
                logger.warn("Can't find Model " + template.getId());
            }
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
