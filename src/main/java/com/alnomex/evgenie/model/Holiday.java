/*
 * Stores a holiday as a document map with day, month and an optional year; a null year marks a
 * holiday that repeats every year. Title, note and reminder are optional extras. The create
 * factories set the doc type and creator data first. hashCode packs the date into one int, and
 * toString formats it in the default locale, without the year for yearly holidays.
 */
package com.alnomex.evgenie.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class Holiday extends CouchbaseDocument {

	public static final String DOC_TYPE = "UserHoliday";

	public static final String KEY_DAY = "day";
	public static final String KEY_MONTH = "month";
	public static final String KEY_TITLE = "title";
	public static final String KEY_NOTE = "note";
	public static final String KEY_REMINDER = "reminder";

	/**
	 * Both formats are built once, using the locale in effect when the class loads.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
	private static final DateFormat DATE_FORMAT_WITHOUT_YEAR = new SimpleDateFormat("dd MMMM", Locale.getDefault());


	private Holiday() {
	}

	public Holiday(Map<String, Object> map) {
		super(map);
	}

	public static Holiday create(int day, int month, Integer year) {
		Holiday result = new Holiday();
		result.setDocType(DOC_TYPE);
		result.setCreatorData();
		result.setDay(day);
		result.setMonth(month);
		result.setYear(year);
		return result;
	}

	public static Holiday create(int day, int month, Integer year, String title, Integer reminder, String note) {
		Holiday result = new Holiday();
		result.setDocType(DOC_TYPE);
		result.setCreatorData();
		result.setDay(day);
		result.setMonth(month);
		result.setYear(year);
		result.setTitle(title);
		result.setNote(note);
		result.setReminder(reminder);
		return result;
	}

	public int getDay() {
		Object value = get(KEY_DAY);
		// Returns 0 if the value is missing; a non-Integer value throws ClassCastException.
		return value == null ? 0 : (int) value;
	}

	public void setDay(int day) {
		put(KEY_DAY, day);
	}

	public int getMonth() {
		Object value = get(KEY_MONTH);
		return value == null ? 0 : (int) value;
	}

	public void setMonth(int month) {
		put(KEY_MONTH, month);
	}

	public Integer getYear() {
		Object value = get("year");
		// A null year is what isYearly checks.
		return value == null ? null : (Integer) value;
	}

	public void setYear(Integer year) {
		put("year", year);
	}

	public boolean isYearly() {
		return getYear() == null;
	}

	public String getTitle() {
		Object value = get(KEY_TITLE);
		return value == null ? null : (String) value;
	}

	public void setTitle(String title) {
		put(KEY_TITLE, title);
	}

	public String getNote() {
		Object value = get(KEY_NOTE);
		return value == null ? null : (String) value;
	}

	public void setNote(String note) {
		put(KEY_NOTE, note);
	}

	public Integer getReminder() {
		Object value = get(KEY_REMINDER);
		return value == null ? null : (Integer) value;
	}

	public void setReminder(Integer reminder) {
		put(KEY_REMINDER, reminder);
	}

	@Override
	public int hashCode() {
		// Packs the date as digits: day 25, month 12 gives 1225; with year 7 it gives 71225.
		int result = getDay() + getMonth() * 100;
		if (getYear() != null) {
			result += getYear() * 10000;
		}
		return result;
	}

	@Override
	public String toString() {
		// The calendar starts from the current instant, so a yearly holiday is shown within the
		// current year; the format omits the year.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, getDay());
		// Calendar.MONTH counts January as 0, and the stored month is passed in unchanged as that
		// index.
		cal.set(Calendar.MONTH, getMonth());
		if (getYear() != null) {
			cal.set(Calendar.YEAR, getYear());
		}

		return getYear() == null ? DATE_FORMAT_WITHOUT_YEAR.format(cal.getTime()) : DATE_FORMAT.format(cal.getTime());
	}
}
