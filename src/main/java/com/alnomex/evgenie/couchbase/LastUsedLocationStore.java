/*
 * Persists one location document per account, whose id is built from the account's main email and
 * which holds the last used latitude and longitude. Saving creates the document the first time and
 * afterwards changes only the two coordinates; reading returns null until something has been
 * saved.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.model.LastUsedLocation;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastUsedLocationStore
{
	private final static Logger log = LoggerFactory.getLogger(LastUsedLocationStore.class);

	public static LastUsedLocation getLastUsedLocation()
	{
		LastUsedLocation lastUsedLocation = null;
		String id = lastUsedLocationDocId();
		Database database = DatabaseManager.getInstance().getDatabase();
		Document document = database.getExistingDocument(id);
		if(document != null)
			lastUsedLocation = new LastUsedLocation(document.getProperties());

		return lastUsedLocation;
	}

	/**
	 * The id depends on AccountFacade.getMainEmail(), so a different main email reads and writes a
	 * different document.
	 */
	private static String lastUsedLocationDocId()
	{
		return "LastUsedLocationdocCreator" + AccountFacade.getMainEmail();
	}

	public final void saveLastUsedLocation(final double latitude, final double longitude)
	{
		try
		{
			Database database = DatabaseManager.getInstance().getDatabase();
			// Errors are logged, never thrown, so a failed save leaves the previous location as it
			// was.
			Document document = database.getExistingDocument(lastUsedLocationDocId());
			if (document == null)
			{
				try
				{
					LastUsedLocation lastUsedLocation = LastUsedLocation.create(latitude, longitude);
					Document newDocument = DatabaseManager.getInstance().getDatabase().getDocument(lastUsedLocationDocId());
					newDocument.putProperties(lastUsedLocation);
				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
			else
			{
				// The document exists, so only latitude and longitude are replaced and other
				// stored properties stay.
				document.update(new Document.DocumentUpdater()
				{
					@Override
					public boolean update(final UnsavedRevision newRevision)
					{
						Map<String, Object> properties = newRevision.getUserProperties();
						properties.put("latitude", latitude);
						properties.put("longitude", longitude);
						DocumentUtils.updateRevisionProperties(newRevision, properties);
						return true;
					}
				});
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}

	}


}
