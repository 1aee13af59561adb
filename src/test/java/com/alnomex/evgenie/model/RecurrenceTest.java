package com.alnomex.evgenie.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecurrenceTest {

    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 10, 0).getTime();
    }

    @Test
    public void dailyRuleStoredAsJsonExpandsFromTheStartDate() {
        Recurrence rule = new Recurrence();
        rule.type = Recurrence.RecurrenceType.DAILY;
        rule.frequency = 2;
        rule.setTimes(3);

        Recurrence read = Recurrence.fromJSon(rule.toJSon());
        ArrayList<Date> dates = read.getAllOccurrences(day(2026, Calendar.JANUARY, 7));

        assertEquals(3, dates.size());
        assertEquals(day(2026, Calendar.JANUARY, 7), dates.get(0));
        assertEquals(day(2026, Calendar.JANUARY, 9), dates.get(1));
        assertEquals(day(2026, Calendar.JANUARY, 11), dates.get(2));
    }
}
