/*
 * Checks that events saved through DataAccess show up in the shared EventRepository, both per
 * calendar day and per time range. The store helper builds a simple event with a title and an end.
 * The at helper builds dates in March 2030 in the default time zone. The titles helper turns each
 * result into its titles in order, so whole lists compare with one assert.
 */
package com.alnomex.evgenie.data;

import static org.junit.Assert.assertEquals;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event cache behind EventRepositoryHolder, by day and by range (calendar, widgets, news). */
@RunWith(RobolectricTestRunner.class)
public class EventCacheTest {

    /**
     * Runs after every test, since store writes events through DataAccess.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static Date at(int day, int hour) {
        // Minutes, seconds and milliseconds are all zero, so at(14, 0) is exactly the midnight
        // that starts the 14th.
        return new GregorianCalendar(2030, Calendar.MARCH, day, hour, 0).getTime();
    }

    private static void store(String title, Date start, Date end) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        event.setTitle(title);
        event.setEnd(end);
        DataAccess.saveEvent(event);
    }

    private static List<String> titles(Collection<EvEvent> events) {
        List<String> titles = new ArrayList<>();
        for (EvEvent event : events) {
            titles.add(event.getTitle());
        }
        return titles;
    }

    @Test
    public void eventsAreListedOnEveryDayTheyCoverAndInOverlappingRanges() {
        // The first event crosses midnight into the 13th and the third ends exactly at midnight of
        // the 14th, the two edges the asserts below probe.
        store("Night shift", at(12, 22), at(13, 2));
        store("Breakfast", at(13, 9), at(13, 10));
        store("Late show", at(13, 23), at(14, 0));
        EventRepository repository = EventRepositoryHolder.getInstance();

        assertEquals(Arrays.asList("Night shift"), titles(repository.getEventsOnDay(at(12, 0))));
        assertEquals(Arrays.asList("Night shift", "Breakfast", "Late show"), titles(repository.getEventsOnDay(at(13, 0))));
        // Late show ends at 14th 00:00 yet is not listed on the 14th, so an end exactly at a day's
        // start does not cover that day.
        assertEquals(Arrays.asList(), titles(repository.getEventsOnDay(at(14, 0))));

        // Ranges keep overlapping events: Night shift (to 02:00) and Breakfast overlap 01:00–12:00
        // on the 13th. From 10:00 on the 13th, Breakfast, which ends at exactly 10:00, is left out
        // and only Late show remains.
        assertEquals(Arrays.asList("Night shift", "Breakfast"), titles(repository.getEventsInRange(at(13, 1), at(13, 12))));
        assertEquals(Arrays.asList("Late show"), titles(repository.getEventsInRange(at(13, 10), at(14, 12))));
        assertEquals(3, repository.getAllEvents().size());
    }
}
