/*
 * Process-wide holder of one selected date, created eagerly in the static initializer and reached
 * through getInstance. Every stored time is passed through GeneralUtils.truncateToDay. Both
 * accessors lock on the calendar object, so reads and writes don't interleave.
 */
package com.alnomex.evgenie;

import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedCalendar {
    private static final Logger LOG = LoggerFactory.getLogger(SharedCalendar.class);
    private static SharedCalendar INSTANCE;

    private Calendar calendar;

    private SharedCalendar() {
        calendar = Calendar.getInstance();
        GeneralUtils.truncateToDay(calendar);
    }

    public static SharedCalendar getInstance() {
        return INSTANCE;
    }

    static {
        INSTANCE = new SharedCalendar();
    }

    public final void setTime(Date date) {
        synchronized(calendar) {
            try {
                // A null date throws before the calendar changes; the exception is only logged,
                // and the previous value stays.
                calendar.setTimeInMillis(date.getTime());
                GeneralUtils.truncateToDay(calendar);
            }
            catch(Exception ex) {
                LOG.error(ex.getMessage());
            }
        }
    }

    public final Date getDate() {
        synchronized(calendar) {
            if(null==calendar) {
                calendar = Calendar.getInstance();
                GeneralUtils.truncateToDay(calendar);
            }
            // Calendar.getTime returns a new Date, so callers can't change the shared calendar
            // through it.
            return calendar.getTime();
        }
    }
}
