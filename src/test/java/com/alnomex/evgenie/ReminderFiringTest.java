/*
 * Drives the reminder path from saving to the window. An event with one reminder is saved through
 * EventNativeController, the shadow AlarmManager's next alarm is fired, and the service start it
 * causes is used to build ReminderWindow, whose buttons are then clicked. Results are read from
 * the shadow notification and alarm managers, from the app's started and stopped activity and
 * service queues, and from EventController2 lookups. Because saving answers through a listener,
 * the save helper polls the main looper until it does. TestSupport.reset runs after each test.
 */
package com.alnomex.evgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.edition.ListRefreshListener;
import com.alnomex.evgenie.lifecycle.view.LifecycleActivity;
import com.alnomex.evgenie.model.EnumReminderBaseline;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.Recurrence;
import com.alnomex.evgenie.notification.NotificationDetailListActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderFiringTest {

    /**
     * Default event start, used by every test that does not pass its own.
     */
    private static final Date START = new GregorianCalendar(2030, Calendar.MARCH, 12, 10, 0).getTime();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both shadows wrap the same application's system services, so alarms and notifications posted
     * by app code are visible here.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** An event with one reminder, saved as the event screen saves it; its reminder alarm is scheduled. */
    private EvEvent savedEventWithReminder(EvEventReminder reminder) throws InterruptedException {
        // Uses the fixed START and no recurrence.
        return savedEventWithReminder(reminder, START);
    }

    private EvEvent savedEventWithReminder(EvEventReminder reminder, Date start) throws InterruptedException {
        return savedEventWithReminder(reminder, start, null);
    }

    /**
     * Optionally sets a recurrence JSON string, then saves through the same controller call the
     * event screen uses. Returns only after the listener reports success.
     */
    private EvEvent savedEventWithReminder(EvEventReminder reminder, Date start, String recurrence) throws InterruptedException {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        event.setTitle("Dentist");
        if (recurrence != null) {
            event.setRecurrence(recurrence);
        }
        event.getAlarms().add(reminder);
        // A one-element array lets the anonymous listener write a result that the enclosing method
        // can read. null means that no answer has come yet.
        final Boolean[] saved = new Boolean[1];
        EventNativeController.getInstance().createOrUpdateEvent(app, new ListRefreshListener() {
            @Override
            public void onRefresh(boolean success) {
                saved[0] = success;
            }

            @Override
            public void onRefresh() {
            }
        }, event);
        // Up to 500 passes of a 10 ms sleep plus a main-looper drain, about five seconds of wall
        // time. If no answer arrives, saved[0] stays null and unboxing it in assertTrue throws
        // NullPointerException.
        for (int i = 0; i < 500 && saved[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(saved[0]);
        return event;
    }

    /** The alarm goes off: AlarmManager sends its PendingIntent. Returns the service start it led to. */
    private Intent fireNextAlarm() throws Exception {
        // send() delivers the alarm's PendingIntent as a real alarm would, and the idle lets the
        // receiver run. If no alarm was scheduled, getNextScheduledAlarm returns null and this
        // throws.
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        // null when firing the alarm started no service.
        return shadowOf(app).getNextStartedService();
    }

    private static View window(ServiceController<ReminderWindow> reminderWindow) {
        // Reads the service's view field directly, because the window is built by the service
        // rather than by an activity.
        return reminderWindow.get().view;
    }

    // E4
    @Test
    public void firedReminderShowsTheNotificationAndTheWindowWhichOpensTheLifecycle() throws Exception {
        // The offset -30 counts from EVENT_START, and the description is what the window must
        // show.
        EvEvent event = savedEventWithReminder(EvEventReminder.create(-30, "Bring the X-rays", null, EnumReminderBaseline.EVENT_START));

        Intent windowStart = fireNextAlarm();

        // Exactly one notification must be posted, and it is read back by id 1.
        assertEquals(1, notifications.getAllNotifications().size());
        Notification shown = notifications.getNotification(1);
        assertEquals("Evgenie", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Dentist"));
        assertEquals(NotificationDetailListActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals(ReminderWindow.class.getName(), windowStart.getComponent().getClassName());
        // create() and then startCommand with flags 0 and startId 1 run onStartCommand with the
        // window intent, which fills the view read next.
        ServiceController<ReminderWindow> reminderWindow = Robolectric.buildService(ReminderWindow.class, windowStart).create().startCommand(0, 1);
        View view = window(reminderWindow);
        assertEquals("Dentist", ((TextView) view.findViewById(R.id.eventTitle)).getText().toString());
        assertEquals("Bring the X-rays", ((TextView) view.findViewById(R.id.reminderDescription)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.buttonOpen).getVisibility());

        // Open must both start LifecycleActivity for this event and stop the window service.
        view.findViewById(R.id.buttonOpen).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LifecycleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(event.getId(), opened.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
        assertEquals(ReminderWindow.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // E4: remind later schedules the same reminder again; postpone moves the event, from its start or from now
    @Test
    public void remindLaterReschedulesTheReminderAndPostponeMovesTheEvent() throws Exception {
        // Times here follow the wall clock. With start = now + 20 min and a reminder at -10, the
        // alarm falls at now + 10 min.
        long now = System.currentTimeMillis();
        Date start = new Date(now + 20 * 60000L);
        EvEvent event = savedEventWithReminder(EvEventReminder.create(-10, null, null, EnumReminderBaseline.EVENT_START), start);
        ServiceController<ReminderWindow> reminderWindow = Robolectric.buildService(ReminderWindow.class, fireNextAlarm()).create().startCommand(0, 1);
        View view = window(reminderWindow);
        // This reminder has no description, and the label is expected to be hidden.
        assertEquals(View.GONE, view.findViewById(R.id.reminderLabel).getVisibility());

        // Remind-later shows page 1 of the animator and hides the delay-baseline choice, so its
        // delay always counts from now.
        view.findViewById(R.id.buttonRemind).performClick();
        assertEquals(1, ((ViewAnimator) view.findViewById(R.id.viewAnimator)).getDisplayedChild());
        assertEquals(View.GONE, view.findViewById(R.id.radioGroupDelayBaseline).getVisibility());
        view.findViewById(R.id.textView15).performClick();
        ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
        // Example: the 15-minute choice reschedules at now + 15 min, within one second. The action
        // embeds the event id and the reminder offset -10, and the event's start is unchanged.
        assertEquals(now + 15 * 60000L, again.triggerAtTime, 1000);
        assertEquals("actionVisitAlarm_" + event.getId() + "_-10", shadowOf(again.operation).getSavedIntent().getAction());
        assertEquals(start, EventController2.findEvent(event.getId()).getStart());

        // Back returns the animator to page 0, where Postpone is available.
        view.findViewById(R.id.buttonBack).performClick();
        assertEquals(0, ((ViewAnimator) view.findViewById(R.id.viewAnimator)).getDisplayedChild());
        view.findViewById(R.id.buttonPostpone).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.radioGroupDelayBaseline).getVisibility());
        // Postpone counts from the event's start by default: now + 20 min plus 30 min gives now +
        // 50 min.
        view.findViewById(R.id.textView30).performClick();
        assertEquals(new Date(start.getTime() + 30 * 60000L), EventController2.findEvent(event.getId()).getStart());

        // relative to now: the event, now 50 minutes ahead, is moved to start in 60 minutes
        view.findViewById(R.id.buttonPostpone).performClick();
        // Choosing relative-to-now sets the new start to now + 60 min, checked within one minute.
        view.findViewById(R.id.radioButtonRelatifToNow).performClick();
        view.findViewById(R.id.textView60).performClick();
        assertEquals(now + 60 * 60000L, EventController2.findEvent(event.getId()).getStart().getTime(), 60000);

        // Edit on the remind-later page starts EventDetailActivity for this event with the
        // VisitActionConsulting action.
        view.findViewById(R.id.buttonRemind).performClick();
        view.findViewById(R.id.textViewEdit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(event.getId(), edit.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
        assertEquals("com.alnomex.evgenie.VisitActionConsulting", edit.getStringExtra("com.alnomex.evgenie.VisitActionToDo"));
    }

    // E4: a reminder counted from the event end shows the window without the start-based actions
    @Test
    public void endReminderShowsNoStartActions() throws Exception {
        // Offset +15 counted from EVENT_END.
        savedEventWithReminder(EvEventReminder.create(15, "Pay the bill", null, EnumReminderBaseline.EVENT_END));
        ServiceController<ReminderWindow> reminderWindow = Robolectric.buildService(ReminderWindow.class, fireNextAlarm()).create().startCommand(0, 1);
        View view = window(reminderWindow);
        assertEquals(View.GONE, view.findViewById(R.id.buttonOpen).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.buttonPostpone).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.buttonRemind).getVisibility());
        assertEquals("Pay the bill", ((TextView) view.findViewById(R.id.reminderDescription)).getText().toString());

        // The close icon alone must stop the window service.
        view.findViewById(R.id.closeImg).performClick();
        assertEquals(ReminderWindow.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // E4: a weekly event with a reminder is saved whole (updating its first occurrence's user data stored the reminders as a sorted set and failed)
    @Test
    public void aWeeklyEventWithAReminderIsSavedWithEveryOccurrenceReminded() throws Exception {
        Recurrence weekly = new Recurrence();
        // Weekly on Tuesdays with two occurrences. toJSon turns the rule into the string that the
        // save helper sets on the event.
        weekly.type = Recurrence.RecurrenceType.WEEKLY;
        weekly.tuesday = true;
        weekly.setTimes(2);
        EvEvent event = savedEventWithReminder(EvEventReminder.create(-30, "Bring the X-rays", null, EnumReminderBaseline.EVENT_START), START, weekly.toJSon());

        // The series is read through the event's recurrence id, with a null date. Its two
        // occurrences match setTimes(2), and each must carry the reminder's description.
        List<EvEvent> series = DataAccess.getRecurrences(EventController2.findEvent(event.getRecurrenceId()), (Date) null);
        assertEquals(2, series.size());
        for (EvEvent occurrence : series) {
            assertEquals("Bring the X-rays", occurrence.getAlarms().first().getDescription());
        }
    }

    // E4: an alarm for an event that is gone shows nothing
    @Test
    public void alarmOfAMissingEventShowsNothing() throws Exception {
        // The action follows the alarm format with an id that was never stored, and the broadcast
        // goes straight to ReminderBroadcastReceiver. The receiver must post no notification and
        // start no service.
        Intent alarm = new Intent(app, ReminderBroadcastReceiver.class).setAction("actionVisitAlarm_gone_-30")
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", "gone");
        app.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
