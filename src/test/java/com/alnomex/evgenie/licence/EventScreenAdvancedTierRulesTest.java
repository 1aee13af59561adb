/*
 * Tests the event detail screen with LicenceLevelProvider.level set to ADVANCED, a static field
 * that setUp raises and tearDown puts back to FREE. Screens are opened through the app's own
 * launchers and rebuilt from the intent that Robolectric records. settle() drains the background
 * executors and the main looper between steps. createSeries() builds a three-occurrence series on
 * the screen, which the tests edit for one occurrence or all and delete by occurrence, by
 * following ones or whole. Other tests set a reminder at a fixed date and time, and delete an
 * event whose invitee confirmed presence.
 */
package com.alnomex.evgenie.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.couchbase.EventInvitationStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.model.LicenceTier;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumReminderBaseline;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The rules of the event screen on the advanced licence tier: series, fixed-time reminders, deletion. */
@RunWith(RobolectricTestRunner.class)
public class EventScreenAdvancedTierRulesTest {

    /**
     * Calendar months count from zero, so this is 6 May 2031 at 9:30. Every series and reminder
     * date below is built in that month.
     */
    private static final Date START = new GregorianCalendar(2031, 4, 6, 9, 30).getTime();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The tier is a static field, so tearDown sets it back to FREE after each test.
        LicenceLevelProvider.level = LicenceTier.ADVANCED;
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Background work is drained first, so nothing the test started is still running when the
        // reset happens.
        settle();
        LicenceLevelProvider.level = LicenceTier.FREE;
        TestSupport.reset();
    }

    /** Lets the app's background work (saves, invitation sync, change handling) end and reach the screen. */
    private static void settle() throws InterruptedException {
        // Each round queues one countdown on AsyncTask's serial executor and one in a
        // BackgroundTask, then waits up to 5 s for both. The serial executor runs in order, so its
        // countdown comes only after earlier work there. The await result is ignored, so a timeout
        // does not fail the test. Idling the main looper applies the results posted back, and
        // three rounds let work queued by earlier work run too.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(2);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            new BackgroundTask() {
                @Override
                public void run() {
                    done.countDown();
                }
            }.execute();
            done.await(5, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Takes the next activity start recorded on the application's shadow. The helpers below use it
     * after starting screens from throwaway hosts.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static EventDetailActivity open(Intent intent) {
        EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        // Idles once more after setup so that work posted during creation is done before the test
        // touches the screen.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * openCreateVisitActivity takes a Fragment, so a bare one is added to a throwaway host.
     * commitNow attaches it before the call.
     */
    private EventDetailActivity openCreation(int nature) {
        FragmentActivity calendar = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment day = new Fragment();
        calendar.getSupportFragmentManager().beginTransaction().add(day, "day").commitNow();
        UiHelper.openCreateVisitActivity(day, START, nature);
        return open(nextStarted());
    }

    private EventDetailActivity openStored(String eventId) {
        // Launches the stored event's screen from a plain activity, and the recorded intent then
        // builds it.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        EventDetailActivity.launch(list, eventId);
        return open(nextStarted());
    }

    /**
     * Sorting by start puts a series in date order, so index 0 is its first occurrence.
     */
    private static List<EvEvent> named(String title) {
        List<EvEvent> result = new ArrayList<>();
        for (EvEvent e : EventController.getAllEvents()) {
            if (title.equals(e.getTitle())) {
                result.add(e);
            }
        }
        result.sort((a, b) -> a.getStart().compareTo(b.getStart()));
        return result;
    }

    private static TextView text(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The last child of the tooltip frame is taken as the tooltip just opened, and the choice at
     * the given position in its list is clicked.
     */
    private static void pick(Activity screen, int position) {
        ViewGroup tooltips = (ViewGroup) screen.findViewById(R.id.tooltipframelayout_detailView);
        ListView list = (ListView) tooltips.getChildAt(tooltips.getChildCount() - 1).findViewById(R.id.tooltip_choice_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void saveNew(EventDetailActivity screen) {
        click(screen, R.id.actionImg);
        click(screen, R.id.actionTv);
    }

    /**
     * Saving changes to a stored event asks for confirmation, and its positive button is pressed.
     * Any scope dialog shown afterwards is left to the caller.
     */
    private static void saveChanges(EventDetailActivity screen) {
        click(screen, R.id.actionImg);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A daily series of three occurrences, every other day, created on the screen. */
    private List<EvEvent> createSeries(String title) throws InterruptedException {
        EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText(title);
        // The recurrence dialog is filled in, and the summary on the screen confirms the rule
        // "Daily, every 2 days, for 3 times". From START this gives occurrences on 6, 8 and 10
        // May.
        click(screen, R.id.edit_visit_detail__time_layout_content_recurrence);
        Dialog recurrence = ShadowDialog.getLatestDialog();
        recurrence.findViewById(R.id.on_radioButton).performClick();
        ((Spinner) recurrence.findViewById(R.id.repetitionSpinner)).setSelection(0);
        ((EditText) recurrence.findViewById(R.id.frequencyDurationEditText)).setText("2");
        ((Spinner) recurrence.findViewById(R.id.frequencySpinner)).setSelection(2);
        ((EditText) recurrence.findViewById(R.id.frequencyEditText)).setText("3");
        ShadowLooper.idleMainLooper();
        recurrence.findViewById(R.id.buttonsLayout).performClick();
        assertEquals("Daily, every 2 days, for 3 times", text(screen, R.id.recurrence_value).getText().toString());
        saveNew(screen);
        // Lets the save of all occurrences finish before they are looked up by title.
        settle();
        return named(title);
    }

    /**
     * Builds epoch milliseconds for a day in May 2031 in the default time zone, the same way START
     * is built.
     */
    private static long day(int dayOfMonth, int hour, int minute) {
        return new GregorianCalendar(2031, 4, dayOfMonth, hour, minute).getTimeInMillis();
    }

    @Test
    public void editOnlyThisOccurrenceOrTheWholeSeries() throws Exception {
        List<EvEvent> series = createSeries("Choir");

        // Editing the second occurrence and picking the first scope choice renames only that
        // occurrence, leaving two Choir events.
        EventDetailActivity screen = openStored(series.get(1).getId());
        click(screen, R.id.actionImg);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Choir concert");
        saveChanges(screen);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertEquals(2, named("Choir").size());
        assertEquals("Choir concert", EventController2.findEvent(series.get(1).getId()).getTitle());

        // From the third occurrence, the third choice applies to the whole series. All three,
        // including the one already renamed, become Choir practice, and the first keeps its start
        // of 6 May at 9:30.
        screen = openStored(series.get(2).getId());
        click(screen, R.id.actionImg);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Choir practice");
        saveChanges(screen);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        assertEquals(3, named("Choir practice").size());
        assertEquals(day(6, 9, 30), EventController2.findEvent(series.get(0).getId()).getStart().getTime());
    }

    @Test
    public void deleteThisOccurrenceTheFollowingOnesOrAll() throws Exception {
        List<EvEvent> series = createSeries("Run");
        EventDetailActivity screen = openStored(series.get(0).getId());

        // Choice 0 deletes only the given occurrence, choice 1 it and the following ones, and
        // choice 2 the whole series. Deleting the third occurrence with choice 0 leaves two.
        EventNativeController.getInstance().deleteEvent(series.get(2), screen, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(2, named("Run").size());

        // Deleting the second occurrence with choice 1 also covers the later ones, and the third
        // is gone already, so only the first remains.
        EventNativeController.getInstance().deleteEvent(series.get(1), screen, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, named("Run").size());
        assertEquals(series.get(0).getId(), named("Run").get(0).getId());

        // A second series is deleted whole, and the remaining Run event is untouched.
        List<EvEvent> other = createSeries("Swim");
        EventNativeController.getInstance().deleteEvent(other.get(1), screen, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(0, named("Swim").size());
        assertEquals(1, named("Run").size());
    }

    @Test
    public void aReminderAtAFixedTime() throws Exception {
        EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Exam");
        // Adding an alarm adds a row to extraAlarms. Its duration field opens a tooltip whose
        // fourth choice leads to a date picker and then a time dialog.
        click(screen, R.id.addAlarmAction);
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.extraAlarms);
        rows.getChildAt(0).findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration).performClick();
        pick(screen, 3);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so this is 5 May 2031. With 18:00, the reminder falls
        // on the evening before the 9:30 start.
        date.getDatePicker().updateDate(2031, 4, 5);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is found by searching the time dialog's view tree.
        TimePicker picker = find(time.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(18);
        picker.setMinute(0);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        saveNew(screen);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        settle();

        // The reminder is stored as ABSOLUTE, with its trigger in minutes since the epoch.
        // Multiplied by 60000, it must equal 5 May at 18:00 in milliseconds, which is also the
        // time of the next alarm the AlarmManager shadow holds.
        EvEventReminder reminder = named("Exam").get(0).getAlarms().first();
        assertEquals(EnumReminderBaseline.ABSOLUTE, reminder.getBaseline());
        assertEquals(day(5, 18, 0), reminder.getTrigger() * 60000L);
        assertEquals(day(5, 18, 0), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void theOwnerDeletesOnceTheInviteesConfirmed() throws Exception {
        // The invitee is added before the first save, so creating the event also creates bob's
        // invitation, which is then answered PRESENT.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, START, 0);
        event.setTitle("Garden party");
        AddressBookPersonEntry bob = new AddressBookPersonEntry("bob", "Bob");
        bob.setEmail("bob@mail.example");
        bob.setParticipantRole(EvEventRole.createInviteeRole(), true);
        event.getInvitees().add(bob);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        EventInvitation invitation = EventInvitations.getInvitations(event).get("bob@mail.example");
        DataAccess.updateInvitationResponse(invitation, EnumInvitationResponse.PRESENT);

        EventDetailActivity screen = openStored(event.getId());
        // With a confirmed invitee, deleting does not remove the event. The event stays, with its
        // deletion flagged as in progress.
        EventNativeController.getInstance().deleteEvent(EventController2.findEvent(event.getId()), screen, null);
        ShadowLooper.idleMainLooper();
        assertTrue(EventController2.findEvent(event.getId()).isDeletionInProgress());

        invitation = EventInvitations.getInvitations(event).get("bob@mail.example");
        // Once the invitation records bob's confirmation of the deletion, reopening the screen
        // shows a snackbar. Its action completes the deletion, after which the event can no longer
        // be found.
        invitation.setEventDeletionConfirmed(true);
        new EventInvitationStore().updateInvitation(invitation);
        screen = openStored(event.getId());
        View bar = screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(bar);
        bar.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, EventController2.findEvent(event.getId()));
    }

    /**
     * Searches depth-first in child order and returns the first view of the type, the root
     * included, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
