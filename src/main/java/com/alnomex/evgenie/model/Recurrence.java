package com.alnomex.evgenie.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repeat rule: period type, step size, and an end given either as a count (times) or a date
 * (until), never both once set through the setters.
 */
public class Recurrence {

	private static final Logger logger = LoggerFactory.getLogger(Recurrence.class);
	public static final int MAX_RECURRENCE = 55;
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
	/**
	 * Fixed once at class load to now plus 50 years with seconds and millis zeroed; toString
	 * compares until against it by millisecond value to print "forever".
	 */
	private static final Date FOREVER;

	static {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.YEAR, 50);
		FOREVER = cal.getTime();
	}

	public static Date getMaxDate() {
		return FOREVER;
	}

	public static enum RecurrenceType {
		DAILY, WEEKLY, MONTHLY, YEARLY;
	}

	public RecurrenceType type = RecurrenceType.WEEKLY;
	/**
	 * A copy, so mutating until cannot move the shared FOREVER instant.
	 */
	private Date until = new Date(FOREVER.getTime());
	private Integer times = null;
	public int frequency = 1;

	public boolean monday = false;
	public boolean tuesday = false;
	public boolean wednesday = false;
	public boolean thursday = false;
	public boolean friday = false;
	public boolean saturday = false;
	public boolean sunday = false;

	public Date getUntil() {
		return until;
	}

	/**
	 * Setting a non-null date clears the count, so the two end conditions stay exclusive; passing
	 * null leaves times untouched.
	 */
	public void setUntil(Date until) {
		this.until = until;
		if (until != null) this.times = null;
	}

	public Integer getTimes() {
		return times;
	}

	/**
	 * Setting a non-null count clears the date; a recurrence with both null lists at most
	 * MAX_RECURRENCE dates.
	 */
	public void setTimes(Integer times) {
		this.times = times;
		if (times != null) this.until = null;
	}

	/**
	 * Returns null on any parse failure, including a type index outside the enum range. Missing
	 * day keys keep their false defaults, and a stored times clears the 50-year until default.
	 */
	public static Recurrence fromJSon(String json) {
		Recurrence value = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			value = new Recurrence();
			// The type is stored as the enum ordinal, so reordering RecurrenceType changes the
			// meaning of saved data.
			value.type = RecurrenceType.values()[jsonObj.getInt("type")];
			value.frequency = jsonObj.getInt("frequency");
			if (jsonObj.has("times")) value.setTimes(jsonObj.getInt("times"));
			if (jsonObj.has("until")) value.until = new Date(jsonObj.getLong("until"));

			if (jsonObj.has("monday")) value.monday = jsonObj.getBoolean("monday");
			if (jsonObj.has("tuesday")) value.tuesday = jsonObj.getBoolean("tuesday");
			if (jsonObj.has("wednesday")) value.wednesday = jsonObj.getBoolean("wednesday");
			if (jsonObj.has("thursday")) value.thursday = jsonObj.getBoolean("thursday");
			if (jsonObj.has("friday")) value.friday = jsonObj.getBoolean("friday");
			if (jsonObj.has("saturday")) value.saturday = jsonObj.getBoolean("saturday");
			if (jsonObj.has("sunday")) value.sunday = jsonObj.getBoolean("sunday");
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			value = null;
		}
		return value;
	}

	@Override
	public String toString() {
		String result = "";
		try {
			String strPeriod = "";
			if (RecurrenceType.DAILY.equals(type)) {
				result += "Daily, ";
				strPeriod = "day";
			}
			else if (RecurrenceType.WEEKLY.equals(type)) {
				result += "Weekly, ";
				strPeriod = "week";

				if (this.monday) result += "monday:yes, ";
				if (this.tuesday) result += "tuesday:yes, ";
				if (this.wednesday) result += "wednesday:yes, ";
				if (this.thursday) result += "thursday:yes, ";
				if (this.friday) result += "friday:yes, ";
				if (this.saturday) result += "saturday:yes, ";
				if (this.sunday) result += "sunday:yes, ";
			}
			else if (RecurrenceType.MONTHLY.equals(type)) {
				result += "Monthly, ";
				strPeriod = "month";
			}
			else if (RecurrenceType.YEARLY.equals(type)) {
				result += "Yearly, ";
				strPeriod = "year";
			}
			result += "every ";
			if (this.frequency == 1) {
				result += "one " + strPeriod + ", ";
			}
			else {
				result += frequency + " " + getPluralForm(strPeriod) + ", ";
			}

			if (times != null) {
				result += "for " + this.times + " times";
			}
			else if (until.getTime() == FOREVER.getTime()) {
				result += "forever";
			}
			else {
				result += "until " + DATE_FORMAT.format(until);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = super.toString();
		}

		return result;

	}

	private String getPluralForm(String value) {
		String result = "";
		result = value + "s";
		return result;
	}

	public String toJSon() {
		// Until is written in preference to times, so a value holding both serialises only the
		// date. Weekday flags are kept only for WEEKLY.
		String result = "{\"type\":" + type.ordinal() + ", \"frequency\":" + frequency;

		if (until != null) {
			result += ", \"until\":" + until.getTime();
		}
		else if (times != null) {
			result += ", \"times\":" + times;
		}

		if (type == RecurrenceType.WEEKLY) {
			if (monday) result += ", \"monday\":true";
			if (tuesday) result += ", \"tuesday\":true";
			if (wednesday) result += ", \"wednesday\":true";
			if (thursday) result += ", \"thursday\":true";
			if (friday) result += ", \"friday\":true";
			if (saturday) result += ", \"saturday\":true";
			if (sunday) result += ", \"sunday\":true";
		}

		result += "}";
		return result;
	}

	/**
	 * The start date counts as the first occurrence except for WEEKLY, where only the selected
	 * weekdays are listed, from the start date on. With both times and until null, the listing
	 * stops once MAX_RECURRENCE dates are reached.
	 */
	public ArrayList<Date> getAllOccurrences(Date sDate) {
		ArrayList<Date> result = new ArrayList<Date>();
		Calendar next = Calendar.getInstance();
		next.setTime(sDate);
		// Periods passed since the start; monthly and yearly dates are counted from the start date.
		int periods = 0;

		if (type != RecurrenceType.WEEKLY) {
			result.add(sDate);
		}

		while (true) {
			// check number max and quit if we reach the max to return
			if (times != null && result.size() >= times.intValue()) {
				break;
			}
			if (times == null && until == null && result.size() >= MAX_RECURRENCE) {
				break;
			}

			if (type == RecurrenceType.DAILY) {
				next.add(Calendar.DAY_OF_YEAR, this.frequency);
				// check end
				if (until != null && next.getTimeInMillis() > until.getTime()) {
					break;
				}

				result.add(next.getTime());
			}
			else if (type == RecurrenceType.WEEKLY) {
				// the first pass lists the start week, later ones go to the next week
				if (periods++ > 0) next.add(Calendar.WEEK_OF_YEAR, this.frequency);
				// without a weekday nothing is ever listed
				if (!(monday || tuesday || wednesday || thursday || friday || saturday || sunday)) break;
				Calendar cal = Calendar.getInstance();
				// the days are taken monday to sunday, so the week must run in that order
				cal.setFirstDayOfWeek(Calendar.MONDAY);
				cal.setTime(next.getTime());

				if (monday) addWeekOccurrence(cal, result, Calendar.MONDAY, sDate);
				if (tuesday) addWeekOccurrence(cal, result, Calendar.TUESDAY, sDate);
				if (wednesday) addWeekOccurrence(cal, result, Calendar.WEDNESDAY, sDate);
				if (thursday) addWeekOccurrence(cal, result, Calendar.THURSDAY, sDate);
				if (friday) addWeekOccurrence(cal, result, Calendar.FRIDAY, sDate);
				if (saturday) addWeekOccurrence(cal, result, Calendar.SATURDAY, sDate);
				if (sunday) addWeekOccurrence(cal, result, Calendar.SUNDAY, sDate);
				// These adjustments to cal are discarded, because cal is rebuilt from next on the
				// next pass.
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				cal.set(Calendar.DAY_OF_WEEK, next.getFirstDayOfWeek());

				cal.add(Calendar.DAY_OF_YEAR, -1);
				// Tested after the days are added, so days past until are filtered inside
				// addWeekOccurrence instead.
				if (until != null && next.getTimeInMillis() > until.getTime()) {
					break;
				}
			}
			else if (type == RecurrenceType.MONTHLY) {
				// from the start date, so a start on the 31st keeps the 31st after shorter months
				next.setTime(sDate);
				next.add(Calendar.MONTH, this.frequency * ++periods);
				// check end
				if (until != null && next.getTimeInMillis() > until.getTime()) {
					break;
				}

				result.add(next.getTime());
			}
			else if (type == RecurrenceType.YEARLY) {
				next.setTime(sDate);
				next.add(Calendar.YEAR, this.frequency * ++periods);
				// check end
				if (until != null && next.getTimeInMillis() > until.getTime()) {
					break;
				}

				result.add(next.getTime());
			}
			else {
				break;
			}
		}

		return result;
	}

	public int getOccurrenceCount(Date sDate) {
		int result = 0;
		result = getAllOccurrences(sDate).size();
		return result;
	}

	/**
	 * Moves cal to weekday dw inside its current week, then adds it only if it is not before from,
	 * within until and the count limit is not yet reached.
	 */
	private void addWeekOccurrence(Calendar cal, ArrayList<Date> dest, int dw, Date from) {
		cal.set(Calendar.DAY_OF_WEEK, dw);
		if (!cal.getTime().before(from) && (until == null || cal.getTimeInMillis() <= until.getTime())) {
			if (times == null || dest.size() < times.intValue()) {
				dest.add(cal.getTime());
			}
		}
	}

	public static void main(String[] args) {
		Recurrence rec = new Recurrence();
		rec.type = RecurrenceType.WEEKLY;
		rec.monday = true;
		rec.thursday = true;
		rec.frequency = 2;
		rec.setTimes(5);

		ArrayList<Date> list = rec.getAllOccurrences(new Date());
		for (java.util.Date date : list) {
			System.out.println("Occurrence:" + date.toString());
		}

		String json = rec.toJSon();
		System.out.println("Recurrence:" + json);
	}
}
