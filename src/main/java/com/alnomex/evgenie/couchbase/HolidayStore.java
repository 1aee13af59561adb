/*
 * Keeps user holidays as UserHoliday documents: it creates, lists and deletes them, and answers
 * whether a given date is a holiday through a view keyed by day and month. Each method gets the
 * database from DatabaseManager and logs CouchbaseLiteException instead of throwing.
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
import com.alnomex.evgenie.model.Holiday;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HolidayStore
{
	private final static Logger log = LoggerFactory.getLogger(HolidayStore.class);

	/**
	 * Lists every UserHoliday document through a view keyed by _id. Returns an empty list when
	 * there are none and null if the query fails. The view version "1" must change whenever the
	 * map function changes so that the index is rebuilt.
	 */
	public static List<Holiday> loadHolidays()
	{
		List<Holiday> holidays = null;
		final String CB_VIEWNAME = "HOLIDAY";
		try
		{

			Database database = DatabaseManager.getInstance().getDatabase();
			com.couchbase.lite.View view = database.getView(CB_VIEWNAME);
			if (view.getMap() == null)
			{
				view.setMap(new Mapper()
				{
					public void map(Map<String, Object> document, Emitter emitter)
					{
						String docType = (String) document.get("docType");
						if ("UserHoliday".equals(docType))
						{
							Object id = document.get("_id");
							emitter.emit(id, document);
						}
					}
				}, "1");
			}

			Query query = view.createQuery();
			query.setIncludeDeleted(false);
			QueryEnumerator result = query.run();
			holidays = new ArrayList<>();
			while (result.hasNext())
			{
				QueryRow row = result.next();
				Document document = row.getDocument();
				Holiday holiday = new Holiday(document.getProperties());
				holidays.add(holiday);
			}
		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
		}
		return holidays;
	}

	/**
	 * Each call generates a new id, so saving the same Holiday twice creates two documents; the
	 * new id is written back to holiday.
	 */
	public static void saveHoliday(Holiday holiday)
	{
		try
		{
			String id = DocumentUtils.generateId("UserHoliday");
			Document document = DatabaseManager.getInstance().getDatabase().getDocument(id);
			document.putProperties(holiday);
			holiday.setId(document.getId());
		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
		}
	}


	public static void deleteHoliday(Holiday holiday)
	{
		try
		{
			Database database = DatabaseManager.getInstance().getDatabase();
			Document document = database.getExistingDocument(holiday.getId());
			if (document != null)
			{
				document.delete();

			} else
			{
				log.warn("Can't find Holiday " + holiday.getId());
			}
		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns true if a holiday exists on pDay/pMonth whose year is null or equals pYear, and
	 * false otherwise or if the query fails. Example: a holiday stored with day 25, month 12 and
	 * no year matches hasHoliday(25, 12, y) for any y; one with year 2023 matches only when pYear
	 * is 2023.
	 */
	public static boolean hasHoliday(int pDay, int pMonth, int pYear)
	{
		boolean result = true;
		final String CB_VIEWNAME = "HOLIDAY_BY_DATE";
		try
		{
			Database database = DatabaseManager.getInstance().getDatabase();
			com.couchbase.lite.View view = database.getView(CB_VIEWNAME);
			if (view.getMap() == null)
			{
				view.setMap(
					new Mapper()
					{
						public void map(Map<String, Object> document, Emitter emitter)
						{
							String docType = (String) document.get("docType");
							if ("UserHoliday".equals(docType))
							{
								Object id = document.get("_id");
								// The key [day, month, _id] puts day first, matching the order of
								// the range bounds built in hasHoliday.
								emitter.emit(new Object[]{(Integer) document.get("day"), (Integer) document.get("month"), id}, document);
							}
						}
					}, "1");
			}

			Query query = view.createQuery();
			query.setIncludeDeleted(false);
			// Both bounds fix day and month, so only holidays on that calendar day fall in range;
			// the last element spans the ids.
			Object[] startKey = new Object[]{pDay, pMonth, ""};
			Object[] endKey = new Object[]{pDay, pMonth, DocumentUtils.EMPTY_PLACEHOLDER};
			query.setStartKey(startKey);
			query.setEndKey(endKey);
			QueryEnumerator enumerator = query.run();
			while (enumerator.hasNext())
			{
				QueryRow row = enumerator.next();
				Document document = row.getDocument();
				Holiday holiday = new Holiday(document.getProperties());
				// a holiday without a year recurs every year
				if (holiday.getYear() == null || holiday.getYear().intValue() == pYear)
					return true;
			}
			// Reached only when no row matched, overriding the initial true.
			result = false;
		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
			result = false;
		}
		return result;
	}

}
