/*
 * Stores one WeekDays record per device in Couchbase Lite under "WeekDays@@" plus the device UUID,
 * creating and saving a default on the first read. getWeekDays, getWorkingHours and setWorkingDay
 * read the document each time. getWorkingDay serves from a static copy that saveWeekDays clears
 * and resetWeekDaysCache marks stale.
 */
package com.alnomex.evgenie.controller;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.model.WeekDays;
import com.alnomex.evgenie.model.WorkingDay;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeekDaysManager {

	private static final Logger logger = LoggerFactory.getLogger(WeekDaysManager.class);

	private static WeekDays cachedWeekDays;
	private static boolean weekDaysLoaded;

	public static WeekDays getWeekDays() {

		String docId = getWeekDaysDocId();
		Document weekDaysDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(docId);
		WeekDays weekDays;

		// getExistingDocument returns null for an absent document, so a default WeekDays is built
		// and written; if that write fails, the unsaved default is still returned.
		if ( weekDaysDoc == null) {
			weekDays = WeekDays.create();
			saveWeekDays(weekDays);
		}
		else {
			weekDays = new WeekDays(weekDaysDoc.getProperties());
		}

		return weekDays;
	}

	private static String getWeekDaysDocId() {
		return "WeekDays@@" + AccountFacade.getDeviceUuid();
	}

	private static void saveWeekDays(WeekDays weekDays) {

		String docId = getWeekDaysDocId();
		Document weekDaysDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(docId);
		if ( weekDaysDoc == null) {
			// getDocument creates the document when it does not yet exist.
			weekDaysDoc = DatabaseManager.getInstance().getDatabase().getDocument(docId);
		}

		try {
			// The id is set and the cache dropped only after a successful write; on
			// CouchbaseLiteException both steps are skipped and the error is only logged.
			weekDaysDoc.putProperties(weekDays);
			weekDays.setId(docId);
			cachedWeekDays = null;
		}
		catch (CouchbaseLiteException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public static WorkingDay getWorkingDay(int weekDay) {

		// Either condition forces a fresh read, so after a save or resetWeekDaysCache the next
		// call sees the stored values.
		if ( cachedWeekDays == null || !weekDaysLoaded ) {
			cachedWeekDays = getWeekDays();
			weekDaysLoaded = true;
		}
		WorkingDay workingDay = null;
		switch(weekDay) {
			case Calendar.MONDAY : workingDay = cachedWeekDays.getMonday(); break;
			case Calendar.TUESDAY : workingDay = cachedWeekDays.getTuesday(); break;
			case Calendar.WEDNESDAY : workingDay = cachedWeekDays.getWednesday(); break;
			case Calendar.THURSDAY : workingDay = cachedWeekDays.getThursday(); break;
			case Calendar.FRIDAY : workingDay = cachedWeekDays.getFriday(); break;
			case Calendar.SATURDAY : workingDay = cachedWeekDays.getSaturday(); break;
			case Calendar.SUNDAY : workingDay = cachedWeekDays.getSunday(); break;
			// Values outside Calendar.SUNDAY to Calendar.SATURDAY return null.
			default: break;

		}
		return workingDay;
	}

	public static int[] getWorkingHours() {
		// Starts inverted so that any working day narrows it; with no working days, {24, 0} comes
		// back unchanged.
		int[] hours = {24, 0};
		WeekDays weekDays = getWeekDays();

		widenHours(weekDays.getMonday(), hours);
		widenHours(weekDays.getTuesday(), hours);
		widenHours(weekDays.getWednesday(), hours);
		widenHours(weekDays.getThursday(), hours);
		widenHours(weekDays.getFriday(), hours);
		widenHours(weekDays.getSaturday(), hours);
		widenHours(weekDays.getSunday(), hours);

		return hours;
	}

	/**
	 * Non-working and null days are skipped. The end rounds up to the next whole hour when minutes
	 * are set: a day from 8:00 to 17:30 widens {24, 0} to {8, 18}.
	 */
	private static void widenHours(WorkingDay day, int[] hours) {
	    if ( day != null) {
	    	if ( day.getStartHour() < hours[0] && day.isWorkingDay() ) {
	    		hours[0] = day.getStartHour();
	    	}
	    	if ( (day.getEndMinute() > 0 ? day.getEndHour() + 1 : day.getEndHour()) > hours[1] && day.isWorkingDay() ) {
	    		int endHour = day.getEndHour();
	    		hours[1] = day.getEndMinute() > 0 ? endHour + 1 : endHour;
	    	}
	    }
	}

	public static void setWorkingDay(WorkingDay workingDay) {

		WeekDays weekDays = getWeekDays();

		// An unknown week day leaves the record unchanged, but it is still saved.
		switch(workingDay.getWeekDay()) {
		case Calendar.MONDAY : weekDays.setMonday(workingDay); break;
		case Calendar.TUESDAY : weekDays.setTuesday(workingDay); break;
		case Calendar.WEDNESDAY : weekDays.setWednesday(workingDay); break;
		case Calendar.THURSDAY : weekDays.setThursday(workingDay); break;
		case Calendar.FRIDAY : weekDays.setFriday(workingDay); break;
		case Calendar.SATURDAY : weekDays.setSaturday(workingDay); break;
		case Calendar.SUNDAY : weekDays.setSunday(workingDay); break;
		}

		saveWeekDays(weekDays);
	}

	public static void resetWeekDaysCache() {
		weekDaysLoaded = false;
	}
}
