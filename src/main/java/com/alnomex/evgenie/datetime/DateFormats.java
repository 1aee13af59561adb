package com.alnomex.evgenie.datetime;

import android.text.format.DateFormat;

import com.alnomex.evgenie.EvgenieApplication;

import java.util.Date;

/**
 * Keeps cached date formats which follow the locale of the device
 */
public final class DateFormats {
	/**
	 * These formats are built once when the class loads, so a later locale or time-format change
	 * on the device is not picked up until the process restarts.
	 */
	private static final java.text.DateFormat shortDateFormat = DateFormat.getDateFormat(EvgenieApplication.getAppContext());
	private static final java.text.DateFormat mediumDateFormat = DateFormat.getMediumDateFormat(EvgenieApplication.getAppContext());
	private static final java.text.DateFormat longDateFormat = DateFormat.getLongDateFormat(EvgenieApplication.getAppContext());
	private static final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(EvgenieApplication.getAppContext());
	
	/**
	 * Reads the device setting on every call, unlike the cached formats above, so it can disagree
	 * with timeFormat after a settings change.
	 */
	public static boolean is24HourFormat() {
		return DateFormat.is24HourFormat(EvgenieApplication.getAppContext());
	}
	
	public static java.text.DateFormat getLongDateFormat() {
		return longDateFormat;
	}
	
	/**
	 * Format date according to the current device locale
	 *
	 * @param date the date to format
	 * @return formatted date
	 */
	public static String formatShortDate(Date date, boolean withTime) {
		// Date and time are joined with a single space; the order is always date first, then time.
		String result = shortDateFormat.format(date);
		if(withTime) {
			result += " " + timeFormat.format(date);
		}
		return result;
	}
	
	/**
	 * Format date according to the current device locale
	 *
	 * @param date the date to format
	 * @return formatted date
	 */
	public static String formatShortDate(Date date) {
		return formatShortDate(date, false);
	}

    /**
     * Format date according to the current device locale
     *
     * @param date the date to format
     * @return formatted date
     */
    public static String formatMediumDate(Date date, boolean withTime) {
        String result = mediumDateFormat.format(date);
        if(withTime) {
            result += " " + timeFormat.format(date);
        }
        return result;
    }

    /**
     * Format date according to the current device locale
     *
     * @param date the date to format
     * @return formatted date
     */
    public static String formatMediumDate(Date date) {
        return formatMediumDate(date, false);
    }

    /**
     * Format date according to the current device locale
     *
     * @param date the date to format
     * @return formatted date
     */
    public static String formatLongDate(Date date, boolean withTime) {
        String result = longDateFormat.format(date);
        if(withTime) {
            result += " " + timeFormat.format(date);
        }
        return result;
    }

    /**
     * Format date according to the current device locale
     *
     * @param date the date to format
     * @return formatted date
     */
    public static String formatLongDate(Date date) {
        return formatLongDate(date, false);
    }
	
	/**
	 * Format time from date according to the current device locale
	 *
	 * @param date the date to format
	 * @return formatted time
	 */
	public static String formatTime(Date date) {
		// Delegates to the padded variant, so the result may carry a leading zero in 12-hour mode.
		return formatTimePadded(date);
	}

    /**
     * Format time from date according to the current device locale;
     * in 12-hour mode a 7-character result gets a leading zero
     *
     * @param date the date to format
     * @return formatted time
     */
    public static String formatTimePadded(Date date) {
        String result = timeFormat.format(date);

        // The check reads the live 24-hour setting while timeFormat was fixed at class load, so
        // the two can differ. A 7-character result such as "9:05 AM" becomes "09:05 AM"; other
        // lengths are left as they are.
        if(!DateFormat.is24HourFormat(EvgenieApplication.getAppContext()) && result.length() == 7) {
            result = "0" + result;
        }

        return result;
    }
}
