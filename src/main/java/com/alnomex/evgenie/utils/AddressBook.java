/*
 * Reads every contact's display name and id from the device contacts provider into a map sorted by
 * name. Duplicate names are renamed so that no contact is lost.
 */
package com.alnomex.evgenie.utils;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.model.AddressBookPersonEntry;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The AddressBook class will generate the application's list of addressbook persons as AddressBookPersonEntry objects. */
public class AddressBook
{
	private static final Logger logger = LoggerFactory.getLogger(AddressBook.class);
	/** Read the users addressbook and generate a map of AddressBookPersonEntry-objects keyed by display name. */
	public static Map<String, AddressBookPersonEntry> getAddressBook() throws AddressBookException
	{
		return readContacts();
	}
	
	/**
	 * This is synchronized, so concurrent callers read the contacts one at a time.
	 */
	private synchronized static Map<String, AddressBookPersonEntry> readContacts() throws AddressBookException
	{
		SortedMap<String, AddressBookPersonEntry> mergedContacts = new TreeMap<String, AddressBookPersonEntry>(); // Key is the (de-duplicated) display name
		
		Cursor cursor = null;
		try
		{
			// Column indices 0 and 1 below follow the order of this projection.
			cursor = EvgenieApplication.getAppContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {Contacts.DISPLAY_NAME, Contacts._ID}, null, null, null);
			while (cursor.moveToNext()) 
			{
				String displayName = cursor.getString(0);
				String id = cursor.getString(1);
				if (displayName != null)
				{
					String key = displayName;
					int i = 0;
					// A repeated name gets the first free numeric suffix, so three contacts named
					// Alex become Alex, Alex(1) and Alex(2). Each entry still keeps the plain
					// display name.
					while (mergedContacts.containsKey(key))
					{
						i++;
						key = displayName + "(" + i + ")";
					}
					AddressBookPersonEntry ape = new AddressBookPersonEntry(id, displayName);
					mergedContacts.put(key, ape);
				}
				else
					logger.warn("Skipping contact with null display name (ID = " + id + ")");
			}
		}
		catch (SecurityException se)
		{
			logger.error("" + se.getMessage(), se);
			// A SecurityException, as thrown when the contacts read permission is missing, becomes
			// an AddressBookException. Any other failure is only logged, and the entries read so
			// far are returned.
			throw new AddressBookException(AddressBookException.Kind.CONTACTS_READ, se);
		}
		catch (Exception e)
		{
			logger.error("" + e.getMessage(), e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return mergedContacts;
	}
}
