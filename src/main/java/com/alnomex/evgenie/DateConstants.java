/*
 * Shared date bounds and formatters, built once when the class loads. farFuture and farPast are
 * the load-time moment with only the year moved to 4000 or 0. The formatters use the default
 * locale as it was at that time.
 */
package com.alnomex.evgenie;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateConstants {
    private static final Logger LOG = LoggerFactory.getLogger(DateConstants.class);

    public static final Calendar farFuture;
    public static final Calendar farPast;

    public static final DateFormat shortMonthYearFormat;
    public static final DateFormat longMonthYearFormat;
    public static final DateFormat weekdayFormat;
    public static final DateFormat yearFormat;

    static {
        farFuture = Calendar.getInstance();
        farFuture.set(Calendar.YEAR, 4000);

        farPast = Calendar.getInstance();
        farPast.set(Calendar.YEAR, 0);

        // SimpleDateFormat isn't synchronized, so these shared instances need outside locking if
        // several threads use them.
        shortMonthYearFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        longMonthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        weekdayFormat = new SimpleDateFormat("E", Locale.getDefault());
        yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
    }
}
