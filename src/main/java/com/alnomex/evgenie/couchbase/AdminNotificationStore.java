/*
 * Stores AdminNotification maps as Couchbase Lite documents and reads them back one event at a
 * time, using the database held by the DatabaseManager singleton. findNotifications registers the
 * ADMIN_NOTIFICATION view the first time it is needed, then queries one event's key range and
 * wraps each row's document properties in a new AdminNotification. save writes a notification
 * under a freshly generated id, and delete removes the document named by the notification's id.
 * Couchbase Lite failures are logged, not thrown.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.alnomex.evgenie.model.AdminNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AdminNotificationStore.
 */
public class AdminNotificationStore
{
	
	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(AdminNotificationStore.class);
	
	/**
	 * Find notifications.
	 *
	 * @param eventId
	 *            the event id
	 * @return the list
	 */
	public static List<AdminNotification> findNotifications(String eventId)
	{
		final View view = DatabaseManager.getInstance().getDatabase().getView("ADMIN_NOTIFICATION");

        // The map function is registered only once per process. A change to its logic needs a
        // version string other than "1", or Couchbase Lite keeps the index it has already built.
        if (view.getMap() == null) {
			view.setMap(new Mapper()
			{
				public void map(Map<String, Object> document, Emitter emitter)
				{
					if ("AdminNotification".equals((String) document.get("docType"))) {
						String key = (String) document.get("_id");
                        // This eventId is the document's own field and shadows the method
                        // parameter, so the index holds notifications for every event.
                        String eventId = (String) document.get("eventId");
                        if(key != null && eventId != null)
                        {
                            // Keys are [eventId, _id], so one event's rows sit together, ordered
                            // by document id.
                            emitter.emit(new Object[]{eventId, key}, document);
                        }
                    }
				}
			}, "1");
		}

		Query query = view.createQuery();
		query.setIncludeDeleted(false);
		query.setPrefetch(true);
        query.setIncludeDeleted(false);
		// Selects rows whose first key element is eventId and whose second element lies between
		// the empty string and DocumentUtils.EMPTY_PLACEHOLDER.
		query.setStartKey(new String[]{eventId, ""});
		query.setEndKey(new String[]{eventId, DocumentUtils.EMPTY_PLACEHOLDER});

		List<AdminNotification> result = null;

        try
		{
			result = new ArrayList<AdminNotification>();
			QueryEnumerator rows = query.run();

			while (rows.hasNext())
			{
				QueryRow row = rows.next();
                Document currentDoc = row.getDocument();
                final Map<String, Object> properties = currentDoc.getProperties();

                AdminNotification adminNotification = new AdminNotification(properties);
                result.add(adminNotification);
            }
		}
		catch (CouchbaseLiteException e)
		{
			logger.error(e.getMessage(),e);
			// Null tells the caller that the query failed, while an empty list means the event has
			// no notifications; rows already read are dropped.
			result = null;
		}

		return result;
	}
	
	/**
	 * Save.
	 *
	 * @param notification
	 *            the notification
	 */
	public static void save(AdminNotification notification)
	{
		if(notification != null)
		{
			try
			{
                String mediaDocumentId = DocumentUtils.generateId("AdminNotification");
                Document document = DatabaseManager.getInstance().getDatabase().getDocument(mediaDocumentId);
                // The notification is itself the property map, so the view indexes it only if it
                // holds docType "AdminNotification" and a non-null eventId.
                final Map<String, Object> properties = notification;
                document.putProperties(properties);
				notification.setId(document.getId());
			}
			catch (CouchbaseLiteException e)
			{
                logger.error(e.getMessage(), e);
            }
		}
	}
	
	/**
	 * Delete.
	 *
	 * @param notification the notification
	 */
	public static void delete(AdminNotification notification)
	{
		try
		{
            final Document existingDocument = DatabaseManager.getInstance().getDatabase().getExistingDocument(notification.getId());
            if (existingDocument != null) {
               existingDocument.delete();
            }
            else
			{
				logger.warn("Can't find AdminNotification " + notification.getId());
			}
		}
		catch (CouchbaseLiteException e)
		{
            logger.error(e.getMessage(), e);
        }
	} 
}
