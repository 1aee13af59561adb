/*
 * Stores MessageTemplate documents in the database from DatabaseManager and reads them back
 * through a "MSG_TEMPLATE" view keyed by document id. createMessageTemplateQuery registers the
 * view's map function the first time any read runs, so both read methods share one index. Saving
 * creates a fresh "MessageTemplate@@" id, updating merges the template's entries over the stored
 * ones, and deleting leaves a tombstone that the view skips. Couchbase Lite errors are logged and
 * swallowed, so callers see null or no effect instead of an exception.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.alnomex.evgenie.msg.template.MessageTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageTemplateRepository {
    private static final Logger logger = LoggerFactory.getLogger(MessageTemplateRepository.class);

    /**
     * The map is registered only when the view has none yet in this process, under version "1".
     * Changing the emit logic needs a new version string so the index is rebuilt.
     */
    private static Query createMessageTemplateQuery() {
        Database db = DatabaseManager.getInstance().getDatabase();
        View view = db.getView("MSG_TEMPLATE");
        if (view.getMap() == null) {
            Mapper map = new Mapper() {
                @Override
                public void map(Map<String, Object> map, Emitter emitter) {
                    String docType = (String) map.get("docType");
                    if ("MessageTemplate".equals(docType)) {
                        // The document id is used as the key, which lets getMessageTemplate pick
                        // one row with equal start and end keys.
                        emitter.emit(map.get("_id"), map);
                    }
                }
            };
            view.setMap(map, "1");
        }

        Query query = view.createQuery();
        // Deleted documents are left out of the results.
        query.setIncludeDeleted(false);
        return query;
    }

    /**
     * Returns null if the query fails, or an empty list when no templates exist. Each row's
     * document is rebuilt as a MessageTemplate from its properties.
     */
    public static List<MessageTemplate> getAllMessageTemplates() {
        List<MessageTemplate> messageTemplates = null;
        try {
            Query query = createMessageTemplateQuery();
            QueryEnumerator queryEnum = query.run();
            messageTemplates = new ArrayList<MessageTemplate>();
            while(queryEnum.hasNext()) {
                QueryRow queryRow = queryEnum.next();
                Document doc = queryRow.getDocument();
                MessageTemplate messageTemplate = new MessageTemplate(doc.getProperties());
                messageTemplates.add(messageTemplate);
            }

        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
        return messageTemplates;
    }

    public static MessageTemplate getMessageTemplate(String messageTemplateId) {
        MessageTemplate messageTemplate = null;
        try {
            Query query = createMessageTemplateQuery();
            // Equal start and end keys limit the range to the single row keyed by this id. With no
            // match, null is returned.
            query.setStartKey(messageTemplateId);
            query.setEndKey(messageTemplateId);
            QueryEnumerator queryEnum = query.run();
            if(queryEnum.hasNext()) {
                QueryRow queryRow = queryEnum.next();
                Document doc = queryRow.getDocument();
                messageTemplate = new MessageTemplate(doc.getProperties());
            }

        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
        return messageTemplate;
    }

    /**
     * docType is not set here, so the saved template appears in the view only if its own map
     * already holds docType "MessageTemplate".
     */
    public static void saveMessageTemplate(MessageTemplate messageTemplate) {
        try {
            String messageTemplateId = DocumentUtils.generateId("MessageTemplate");
            Database db = DatabaseManager.getInstance().getDatabase();
            Document document = db.getDocument(messageTemplateId);
            // MessageTemplate is itself a Map, so it is stored directly as the document's
            // properties.
            Map<String, Object> messageTemplateProps = messageTemplate;

            document.putProperties(messageTemplateProps);
            // The id is written back only after putProperties succeeds. On failure, the template
            // keeps its previous id.
            messageTemplate.setId(document.getId());

        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Unlike the other methods, this one needs an instance. Keys present in the template overwrite
     * stored values, and keys missing from it keep their stored values.
     */
    public  final void updateMessageTemplate(final MessageTemplate template) {
        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            Document document = db.getExistingDocument(template.getId());
            if (document != null) {
                document.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> properties = newRevision.getUserProperties();
                        properties.putAll(template);
                        DocumentUtils.updateRevisionProperties(newRevision, properties);
                        // Returning true tells Couchbase Lite to save the new revision.
                        return true;
                    }
                });
            } else {
                logger.warn("Can't find MessageTemplate " + template.getId());
            }

        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void deleteMessageTemplate(String messageTemplateId) {
        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            Document document = db.getExistingDocument(messageTemplateId);
            if (document != null) {
                // delete() writes a tombstone revision. Because includeDeleted is false, the view
                // query no longer returns it.
                document.delete();
            } else {
                logger.warn("Can't find MessageTemplate "+ messageTemplateId);
            }
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

}
