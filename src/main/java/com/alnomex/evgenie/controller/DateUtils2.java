/*
 * Splits a Date into day, month and year in the default time zone and returns DataAccess's
 * isHoliday result for those values.
 */
package com.alnomex.evgenie.controller;

import com.alnomex.evgenie.data.DataAccess;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils2 {

	public static boolean isDateAvailable(Date date) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from zero, so January reaches isHoliday as 0.
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		boolean isAvailable = DataAccess.getInstance().isHoliday(day, month, year);

		return isAvailable;
	}
}
