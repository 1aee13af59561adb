/*
 * Robolectric tests that save events through EventNativeController as the edit screen does, then
 * check the results. They look at the documents in the Couchbase Lite database, at what the
 * repository and EventStore queries find, and at the alarms scheduled with AlarmManager. save
 * passes a refresh listener and polls the main looper until the success callback arrives. It also
 * checks that the no-argument callback fired exactly when success was false. Dates are built in
 * the default time zone. tearDown resets shared state after each test.
 */
package com.alnomex.evgenie.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.alnomex.evgenie.ReminderBroadcastReceiver;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.couchbase.EventStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventRepository;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.edition.ListRefreshListener;
import com.alnomex.evgenie.model.EnumReminderBaseline;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.Recurrence;
import com.couchbase.lite.Database;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventNativeControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** A new event as the edit screen starts it (Simple nature, one hour), titled. */
    private static EvEvent newEvent(String title, Date start) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        event.setTitle(title);
        return event;
    }

    /** Saves as the edit screen does (with a refresh listener, in the background); the listener's answer. */
    private Boolean save(EvEvent event) throws InterruptedException {
        // One-element arrays let the anonymous listener store results that this method reads after
        // polling.
        final Boolean[] result = new Boolean[1];
        final boolean[] quotaMessage = new boolean[1];
        EvEvent returned = EventNativeController.getInstance().createOrUpdateEvent(context, new ListRefreshListener() {
            @Override
            public void onRefresh(boolean success) {
                result[0] = success;
            }

            @Override
            public void onRefresh() {
                quotaMessage[0] = true;
            }
        }, event);
        assertNotNull(returned);
        // Polls up to 500 × 10 ms = 5 s, idling the main looper each round so the listener can be
        // called.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The no-argument onRefresh must fire exactly when success is false. If no answer came,
        // result stays null and quotaMessage must be false.
        assertEquals(result[0] == Boolean.FALSE, quotaMessage[0]);
        return result[0];
    }

    private static Date at(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar months are zero-based, so callers pass Calendar constants such as
        // Calendar.MARCH.
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }

    // E1
    @Test
    public void createdEventIsStoredAsThreeDocumentsAndFoundAgain() throws Exception {
        Date start = at(2030, Calendar.MARCH, 12, 10, 0);
        EvEvent event = newEvent("Board meeting", start);

        assertTrue(save(event));

        // Saving one event writes three documents: the event under its own id with docType
        // "EventData", "EventUserData@@id@@" plus the main account email, and
        // "EventAdminData@@id".
        String id = event.getId();
        Database db = DatabaseManager.getInstance().getDatabase();
        assertEquals("EventData", db.getExistingDocument(id).getProperty("docType"));
        assertEquals(id, db.getExistingDocument("EventUserData@@" + id + "@@" + AccountFacade.getMainEmail()).getProperty("eventId"));
        assertEquals(id, db.getExistingDocument("EventAdminData@@" + id).getProperty("eventId"));

        EvEvent found = EventController2.findEvent(id);
        assertEquals("Board meeting", found.getTitle());
        assertEquals(start, found.getStart());
        assertEquals(Integer.valueOf(EvEvent.STATE_PENDING), found.getState());
        assertNotNull(found.getUserData());

        EventRepository repository = EventRepositoryHolder.getInstance();
        assertTrue(repository.getEventsOnDay(at(2030, Calendar.MARCH, 12, 0, 0)).contains(found));
        // The one-hour event runs from 10:00 to 11:00, so a range from 10:30 to 12:00 overlaps it
        // and must include it.
        assertTrue(repository.getEventsInRange(at(2030, Calendar.MARCH, 12, 10, 30), at(2030, Calendar.MARCH, 12, 12, 0)).contains(found));
        assertEquals(1, EventStore.getAllEvents().size());
        // The query bounds are epoch milliseconds for midnight on the 12th and on the 13th.
        assertEquals(1, EventStore.getEventsBetween(at(2030, Calendar.MARCH, 12, 0, 0).getTime(), at(2030, Calendar.MARCH, 13, 0, 0).getTime()).size());
    }

    // E3
    @Test
    public void weeklyRecurringEventIsStoredAsItsSeriesFromTheStartWeek() throws Exception {
        Recurrence rule = new Recurrence();
        rule.type = Recurrence.RecurrenceType.WEEKLY;
        rule.monday = true;
        rule.wednesday = true;
        rule.friday = true;
        rule.setTimes(4);
        // Monday, Wednesday and Friday, four times, from Wednesday the 13th: Wed 13, Fri 15, Mon
        // 18, Wed 20 March.
        EvEvent event = newEvent("Training", at(2030, Calendar.MARCH, 13, 18, 0)); // a Wednesday
        event.setRecurrence(rule.toJSon());

        assertTrue(save(event));

        // The first occurrence is looked up by the saved event's recurrence id.
        EvEvent first = EventController2.findEvent(event.getRecurrenceId());
        List<EvEvent> series = DataAccess.getRecurrences(first, (Date) null);
        List<Date> starts = new ArrayList<>();
        for (EvEvent occurrence : series) {
            starts.add(occurrence.getStart());
            assertEquals("Training", occurrence.getTitle());
            // Each occurrence keeps the one-hour duration of the new event, 60 minutes.
            assertEquals(19 * 60 - 18 * 60, occurrence.getDurationInMinutes());
        }
        // The starts are sorted because the series is not assumed to come back in date order.
        java.util.Collections.sort(starts);
        assertEquals(4, starts.size());
        assertEquals(at(2030, Calendar.MARCH, 13, 18, 0), starts.get(0));
        assertEquals(at(2030, Calendar.MARCH, 15, 18, 0), starts.get(1));
        assertEquals(at(2030, Calendar.MARCH, 18, 18, 0), starts.get(2));
        assertEquals(at(2030, Calendar.MARCH, 20, 18, 0), starts.get(3));
        assertEquals(4, EventStore.getAllEvents().size());
    }

    // E4
    @Test
    public void reminderSchedulesItsAlarmForTheReminderReceiver() throws Exception {
        Date start = at(2030, Calendar.MARCH, 12, 10, 0);
        EvEvent event = newEvent("Dentist", start);
        event.getAlarms().add(EvEventReminder.create(-30, "Leave now", null, EnumReminderBaseline.EVENT_START));

        assertTrue(save(event));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 30 minutes before 10:00 is 9:30, which is start minus 1,800,000 ms.
        assertEquals(start.getTime() - 30 * 60000L, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        // The action encodes the event id and the reminder's offset, here "_-30".
        assertEquals("actionVisitAlarm_" + event.getId() + "_-30", fired.getAction());
        assertEquals(event.getId(), fired.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
        assertEquals("Leave now", fired.getStringExtra("com.alnomex.evgenie.EXTRA_REMINDER_DESCRIPTION"));
    }

    // E4: reminder dates relative to the end, absolute, and in the past (not scheduled); read back from the store
    @Test
    public void reminderDatesAreRelativeOrAbsoluteAndPastOnesAreNotScheduled() throws Exception {
        Date start = at(2030, Calendar.MARCH, 12, 10, 0);
        Date absolute = at(2030, Calendar.MARCH, 1, 8, 0);
        EvEvent event = newEvent("Concert", start);
        // An EVENT_END reminder at +15: the end is start + 60 min, so it fires at start + 75 min.
        event.getAlarms().add(EvEventReminder.create(15, null, null, EnumReminderBaseline.EVENT_END));
        // An ABSOLUTE reminder stores minutes since the epoch. 08:00 has zero seconds, so the
        // division loses nothing.
        event.getAlarms().add(EvEventReminder.create((int) (absolute.getTime() / 60000), null, null, EnumReminderBaseline.ABSOLUTE));
        // Minus 10 × 365 days (5,256,000 minutes) puts this reminder in the past, so it is stored
        // but not scheduled. That leaves 2 alarms out of 3 reminders.
        event.getAlarms().add(EvEventReminder.create(-60 * 24 * 365 * 10, null, null, EnumReminderBaseline.EVENT_START));

        assertTrue(save(event));

        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        java.util.Collections.sort(times);
        assertEquals(2, times.size());
        assertEquals(absolute.getTime(), (long) times.get(0));
        assertEquals(start.getTime() + 75 * 60000L, (long) times.get(1));

        EvEvent stored = EventController2.findEvent(event.getId());
        // All three reminders are stored, including the one that was not scheduled.
        assertEquals(3, stored.getAlarms().size());
        for (EvEventReminder reminder : stored.getAlarms()) {
            if (reminder.getBaseline() == EnumReminderBaseline.EVENT_END) {
                assertEquals(start.getTime() + 75 * 60000L, EventController.computeReminderDate(stored, reminder).getTime());
            } else if (reminder.getBaseline() == EnumReminderBaseline.ABSOLUTE) {
                assertEquals(absolute, EventController.computeReminderDate(stored, reminder));
            } else {
                assertEquals(EnumReminderBaseline.EVENT_START, reminder.getBaseline());
            }
        }
        // A MILESTONE reminder built here gives no date for this event.
        assertNull(EventController.computeReminderDate(stored, EvEventReminder.create(0, null, "nowhere", EnumReminderBaseline.MILESTONE)));
    }

    // E9: cloning a stored event leaves the original's admin record alone (the copy shared it and cleared its id)
    @Test
    public void cloneKeepsTheAdminIdOfTheOriginal() throws Exception {
        EvEvent event = newEvent("Quarterly review", at(2030, Calendar.MARCH, 12, 10, 0));
        assertTrue(save(event));
        EvEvent stored = EventController2.findEvent(event.getId());
        String adminId = stored.getEventAdminData().getId();
        assertNotNull(adminId);

        // duplicateEvent's result is ignored. Only the original's admin data id is checked
        // afterward.
        EventController.duplicateEvent(stored);

        assertEquals(adminId, stored.getEventAdminData().getId());
    }
}
