/*
 * Checks that recurrence rules still give the right dates after a trip through their JSON form.
 * Each test builds a rule in memory, sets its period, step and an end by count or by date, then
 * reads it back with `stored`. Only then does it ask for every occurrence from a start date.
 * `countSurvivesASecondSave` goes through two round trips, so a count has to survive being read
 * back and written again. The `Robolectric` runner and `TestSupport.reset` after each test give
 * every case a fresh environment.
 */
package com.alnomex.evgenie.model;

import static org.junit.Assert.assertEquals;

import com.alnomex.evgenie.TestSupport;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recurrence rules (E3), read back from the JSON the event stores. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Every date is built at 10:00 on the given day, so the expected lists and the dates the rule
     * computes compare equal to the millisecond. The month is the zero-based `Calendar` constant.
     */
    private static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 10, 0).getTime();
    }

    /**
     * Every assertion runs on the rule parsed back from `toJSon`, never on the object that was set
     * up. A field that `toJSon` or `fromJSon` drops makes the test fail.
     */
    private static Recurrence stored(Recurrence rule) {
        return Recurrence.fromJSon(rule.toJSon());
    }

    @Test
    public void dailyRuleEndsAfterItsCount() {
        Recurrence rule = new Recurrence();
        rule.type = Recurrence.RecurrenceType.DAILY;
        rule.frequency = 2;
        // With a step of 2 days and 3 times from January 7, the rule gives the 7th, 9th and 11th,
        // and then stops.
        rule.setTimes(3);

        assertEquals(Arrays.asList(day(2026, Calendar.JANUARY, 7), day(2026, Calendar.JANUARY, 9), day(2026, Calendar.JANUARY, 11)),
                stored(rule).getAllOccurrences(day(2026, Calendar.JANUARY, 7)));
    }

    // E3: a count read back from the store must survive the next save (until kept its default and replaced it)
    @Test
    public void countSurvivesASecondSave() {
        Recurrence rule = new Recurrence();
        rule.type = Recurrence.RecurrenceType.YEARLY;
        rule.setTimes(3);

        // Two round trips: a count that is only right after the first read, or lost on the second
        // write, fails here.
        Recurrence again = stored(stored(rule));
        assertEquals(3, again.getAllOccurrences(day(2030, Calendar.JUNE, 15)).size());
        assertEquals(Integer.valueOf(3), again.getTimes());
    }

    @Test
    public void weeklyRuleEveryOtherWeekEndsOnItsLastDay() {
        Recurrence rule = new Recurrence();
        rule.type = Recurrence.RecurrenceType.WEEKLY;
        rule.frequency = 2;
        rule.tuesday = true;
        rule.thursday = true;
        // Every other week on Tuesday and Thursday, from Tuesday March 12. That gives the 12th and
        // 14th, skips the week of the 19th, then gives the 26th and 28th. The 28th is also the end
        // date, and it is included.
        rule.setUntil(day(2030, Calendar.MARCH, 28));

        assertEquals(Arrays.asList(day(2030, Calendar.MARCH, 12), day(2030, Calendar.MARCH, 14), day(2030, Calendar.MARCH, 26), day(2030, Calendar.MARCH, 28)),
                stored(rule).getAllOccurrences(day(2030, Calendar.MARCH, 12)));
    }

    @Test
    public void weeklyCountTakesTheDaysInDateOrder() {
        Recurrence rule = new Recurrence();
        rule.type = Recurrence.RecurrenceType.WEEKLY;
        rule.monday = true;
        rule.sunday = true;
        // March 11, 2030 is a Monday, so the two occurrences are that Monday and then the Sunday
        // six days later. Sunday is not counted first in the week.
        rule.setTimes(2);

        // from a Monday: that Monday, then the Sunday after it
        assertEquals(Arrays.asList(day(2030, Calendar.MARCH, 11), day(2030, Calendar.MARCH, 17)),
                stored(rule).getAllOccurrences(day(2030, Calendar.MARCH, 11)));
    }

    @Test
    public void monthlyRuleKeepsTheDayOfMonthOfTheStart() {
        Recurrence rule = new Recurrence();
        rule.type = Recurrence.RecurrenceType.MONTHLY;
        rule.setTimes(3);

        // From January 31, February has no 31st, so it falls on the 28th. March goes back to the
        // 31st because each month keeps the start day, not the clamped one.
        assertEquals(Arrays.asList(day(2030, Calendar.JANUARY, 31), day(2030, Calendar.FEBRUARY, 28), day(2030, Calendar.MARCH, 31)),
                stored(rule).getAllOccurrences(day(2030, Calendar.JANUARY, 31)));
    }

    @Test
    public void yearlyRuleEndsByDateIncludingThatDay() {
        Recurrence rule = new Recurrence();
        rule.type = Recurrence.RecurrenceType.YEARLY;
        rule.setUntil(day(2032, Calendar.JUNE, 15));

        // The end date falls exactly on the third yearly occurrence, and that occurrence is kept.
        assertEquals(Arrays.asList(day(2030, Calendar.JUNE, 15), day(2031, Calendar.JUNE, 15), day(2032, Calendar.JUNE, 15)),
                stored(rule).getAllOccurrences(day(2030, Calendar.JUNE, 15)));
    }
}
