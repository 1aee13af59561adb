/*
 * Drives the event detail screen under Robolectric with the licence tier forced to ADVANCED. The
 * tests cover editing a stored event, answering an invitation, creating a repeating series and
 * changing part of it, and reading an event aloud, saving it as a template and cloning it. Each
 * test builds screens from the intents the app itself starts, acts on their views through small
 * helpers, and then drains queued background work with settle() before reading the stored events
 * back through the controllers. The tier is a static field, so setUp raises it before any screen
 * is built, and tearDown drains pending work before putting the tier back to FREE and resetting
 * shared test state.
 */
package com.alnomex.evgenie.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.model.LicenceTier;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumAvailability;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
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
import org.robolectric.shadows.ShadowTextToSpeech;

/** The event screen on the advanced licence tier (recurrence, availability, clone, templates). */
@RunWith(RobolectricTestRunner.class)
public class EventScreenAdvancedTierTest {

    /**
     * Fixed start instant in the default time zone. day() uses the same year and month, so day(6,
     * 9, 30) equals this value, and the series and clone tests compare against it.
     */
    private static final Date START = new GregorianCalendar(2031, 4, 6, 9, 30).getTime();

    /**
     * The application shadow records every activity start, and nextStarted() reads those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The tier is a static field shared by all tests, so it must be set before any screen is
        // built. Otherwise the screens gate their features at the FREE default.
        LicenceLevelProvider.level = LicenceTier.ADVANCED;
        // Seeds the initial configuration store before any screen opens.
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Drains background work first, so nothing queued by the test runs after the tier is
        // lowered or the shared state is reset.
        settle();
        LicenceLevelProvider.level = LicenceTier.FREE;
        TestSupport.reset();
    }

    /** Lets the app's background work (saves, invitation sync, change handling) end and reach the screen. */
    private static void settle() throws InterruptedException {
        // Three rounds are needed because work that finishes in one round can queue further work,
        // and only the next round waits for that work.
        for (int i = 0; i < 3; i++) {
            // Counts two markers. One goes on the serial AsyncTask executor, where it runs after
            // everything queued there before it. The other runs as a BackgroundTask.
            CountDownLatch done = new CountDownLatch(2);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            new BackgroundTask() {
                @Override
                public void run() {
                    done.countDown();
                }
            }.execute();
            // Waits at most five seconds and then moves on, whether or not both markers ran.
            done.await(5, TimeUnit.SECONDS);
            // Runs what the finished work posted to the main thread, so its results reach the
            // views before the next round or the assertions.
            ShadowLooper.idleMainLooper();
        }
    }

    private Intent nextStarted() {
        // Pops the oldest activity start recorded by the application shadow, or returns null when
        // none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static EventDetailActivity open(Intent intent) {
        // setup() drives create, start, resume and the first layout. The idle that follows runs
        // anything the screen posted while starting.
        EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private EventDetailActivity openCreation(int nature) {
        // A bare fragment host stands in for the calendar, because the creation launcher takes a
        // fragment.
        FragmentActivity calendar = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment day = new Fragment();
        // commitNow attaches the fragment at once, so it already has an activity when the launcher
        // uses it.
        calendar.getSupportFragmentManager().beginTransaction().add(day, "day").commitNow();
        // Starts the creation screen for START with the given nature. The intent is only recorded,
        // and open() replays it.
        UiHelper.openCreateVisitActivity(day, START, nature);
        return open(nextStarted());
    }

    private EventDetailActivity openStored(String eventId) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // Launches the detail screen as a list screen would. The intent is then taken back from
        // the recorded starts.
        EventDetailActivity.launch(list, eventId);
        return open(nextStarted());
    }

    private EvEvent store(String title, Date start, int minutes) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start, 0);
        event.setTitle(title);
        // The end is the start plus the minutes in milliseconds, computed as a long. For example,
        // 60 minutes gives an end 3,600,000 ms after the start.
        event.setEnd(new Date(start.getTime() + minutes * 60000L));
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        // The event is re-read by id after saving, so the caller holds the stored form rather than
        // the local object.
        return EventController2.findEvent(event.getId());
    }

    private static List<EvEvent> named(String title) {
        List<EvEvent> result = new ArrayList<>();
        // Scans every event for an exact title match, so "Quarterly review" does not match
        // "Quarterly review(2)".
        for (EvEvent e : EventController.getAllEvents()) {
            if (title.equals(e.getTitle())) {
                result.add(e);
            }
        }
        // Sorting by start time puts the earliest occurrence of a series at index 0.
        result.sort((a, b) -> a.getStart().compareTo(b.getStart()));
        return result;
    }

    private static TextView text(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idles so the work posted by the click, such as opening a tooltip or a dialog, happens
        // before the next step.
        ShadowLooper.idleMainLooper();
    }

    private static void pick(Activity screen, int position) {
        ViewGroup tooltips = (ViewGroup) screen.findViewById(R.id.tooltipframelayout_detailView);
        // The last child of the tooltip frame is the most recently opened tooltip, and its choice
        // list is the one acted on.
        ListView list = (ListView) tooltips.getChildAt(tooltips.getChildCount() - 1).findViewById(R.id.tooltip_choice_list);
        // Clicks the row at the given position, passing the position as the row id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void duration(int days, int hours, int minutes) {
        // Idles first, so the dialog opened by the preceding click is shown before it is fetched.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPickerDays)).setValue(days);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerHour)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMinutes)).setValue(minutes);
        // OK applies the picked values. For example, duration(0, 2, 0) later reads back as 120
        // minutes.
        dialog.findViewById(R.id.durationDialogButtonOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void saveNew(EventDetailActivity screen) {
        // A new event is saved by pressing the action image and then the action text, with no
        // confirmation dialog in between.
        click(screen, R.id.actionImg);
        click(screen, R.id.actionTv);
    }

    private static void saveChanges(EventDetailActivity screen) {
        click(screen, R.id.actionImg);
        // An existing event is saved by pressing the action image and then accepting the
        // confirmation alert that follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A daily series of three occurrences, every other day, created on the screen. */
    private List<EvEvent> createSeries(String title) throws InterruptedException {
        EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText(title);
        // Opens the recurrence dialog, which ShadowDialog then returns as the latest dialog.
        click(screen, R.id.edit_visit_detail__time_layout_content_recurrence);
        Dialog recurrence = ShadowDialog.getLatestDialog();
        // Turns repetition on and then sets the spinners and fields. The assertion below shows the
        // result is daily, every two days, three times.
        recurrence.findViewById(R.id.on_radioButton).performClick();
        ((Spinner) recurrence.findViewById(R.id.repetitionSpinner)).setSelection(0);
        ((EditText) recurrence.findViewById(R.id.frequencyDurationEditText)).setText("2");
        ((Spinner) recurrence.findViewById(R.id.frequencySpinner)).setSelection(2);
        ((EditText) recurrence.findViewById(R.id.frequencyEditText)).setText("3");
        // Idles so the dialog takes in the typed values before it is closed.
        ShadowLooper.idleMainLooper();
        // Clicking the buttons layout closes the dialog and writes the summary onto the screen.
        recurrence.findViewById(R.id.buttonsLayout).performClick();
        assertEquals("Daily, every 2 days, for 3 times", text(screen, R.id.recurrence_value).getText().toString());
        saveNew(screen);
        // Waits until the series is written before listing it by title.
        settle();
        // Returns the occurrences sorted by start. With START as the first occurrence and a
        // two-day step, their day arguments are 6, 8 and 10.
        return named(title);
    }

    private static long day(int dayOfMonth, int hour, int minute) {
        // Uses the same year and month as START. GregorianCalendar counts months from zero.
        return new GregorianCalendar(2031, 4, dayOfMonth, hour, minute).getTimeInMillis();
    }

    // E2
    @Test
    public void consultAndEditAnEvent() throws Exception {
        // Stores a second event at 11:00 lasting one hour. Once the edited event runs two hours,
        // from 9:30 to 11:30, the two events overlap.
        store("Lunch with Ann", new Date(day(6, 11, 0)), 60);
        EvEvent stored = store("Budget review", START, 60);
        EventDetailActivity screen = openStored(stored.getId());
        assertEquals("Budget review", text(screen, R.id.edit_visit_detail__detail_layout__content_editText).getText().toString());

        // Enters editing before any field is changed.
        click(screen, R.id.actionImg);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Budget review 2032");
        text(screen, R.id.event_note_editText).setText("bring the figures");
        click(screen, R.id.layoutDuration);
        duration(0, 2, 0);
        // The overlap lists the other event by title and turns the availability indicator red.
        assertTrue(text(screen, R.id.textViewOtherEvents).getText().toString().contains("Lunch with Ann"));
        assertEquals(screen.getDrawable(R.drawable.circle_red).getConstantState(),
                screen.findViewById(R.id.viewAvailabilityIndicator).getBackground().getConstantState());
        click(screen, R.id.edit_visit_detail__info_layout__content_conf);
        // Each choice position is checked against the label it sets, so a reordered list fails at
        // the assertion that follows.
        pick(screen, 1);
        assertEquals("Restricted", text(screen, R.id.edit_visit_detail__info_layout__content_conf_tv2).getText().toString());
        click(screen, R.id.edit_visit_detail__info_layout__content_type);
        pick(screen, 2);
        assertEquals("Meeting/seminar", text(screen, R.id.edit_visit_detail__info_layout__content_type_tv2).getText().toString());
        click(screen, R.id.edit_visit_detail__info_layout__content_category);
        pick(screen, 1);
        assertEquals("Professional", text(screen, R.id.edit_visit_detail__info_layout__content_category_tv2).getText().toString());
        click(screen, R.id.edit_visit_detail__info_layout__content_state);
        pick(screen, 0);
        assertEquals("Active", text(screen, R.id.edit_visit_detail__info_layout__content_state_tv2).getText().toString());
        click(screen, R.id.edit_visit_detail__availability_content_state_tv);
        pick(screen, 2);
        // Busy is compared against its string resource rather than a literal, so the check follows
        // the resource text.
        assertEquals(screen.getString(R.string.edit_visit__detail_activity_availability__busy),
                text(screen, R.id.edit_visit_detail__availability_content_state_tv).getText().toString());
        saveChanges(screen);
        settle();

        // Re-reads the event from the store after settling, so every value checked is the
        // persisted one.
        EvEvent saved = EventController2.findEvent(stored.getId());
        assertEquals("Budget review 2032", saved.getTitle());
        assertEquals("bring the figures", saved.getNote());
        assertEquals(120, saved.getDurationInMinutes());
        assertEquals("Restricted", saved.getConfidentiality());
        assertEquals("Meeting/seminar", saved.getType());
        assertEquals("Professional", saved.getLife());
        assertEquals(Integer.valueOf(400), saved.getState());
        assertEquals(EnumAvailability.BUSY, saved.getAvailability());
    }

    // E2
    @Test
    public void answerAnInvitation() throws Exception {
        // the event as it arrives from Ann's device: Ann owns it, I am invited, attendance optional
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, START, 0);
        event.setTitle("Team offsite");
        AddressBookPersonEntry ann = new AddressBookPersonEntry("ann", "Ann");
        ann.setEmail("ann@mail.example");
        ann.setParticipantRole(EvEventRole.createCreatorRole(), true);
        AddressBookPersonEntry me = AccountFacade.createAddressBookEntry();
        me.setParticipantRole(EvEventRole.createInviteeRole(), true);
        me.setParticipationType(EnumParticipationType.OPTIONAL);
        // Replaces the default invitees: the creator is added first and made manager, then the
        // current account is added as an invitee.
        event.getInvitees().clear();
        event.getInvitees().add(ann);
        event.getInvitees().initNewVisitManagers(ann);
        event.getInvitees().add(me);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        // Saves an invitation record for the current account under the event id. The response is
        // later read back from this record.
        DataAccess.saveInvitation(EventInvitation.create(event.getEventData(), me), event.getId());

        EventDetailActivity screen = openStored(event.getId());
        // The participation section is shown because the current account is an invitee, and its
        // optional attendance is shown as text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_visit_detail__myparticipation_layout).getVisibility());
        assertEquals("Optional", text(screen, R.id.missedPaticipationTv).getText().toString());
        click(screen, R.id.myParticipationTv);
        pick(screen, 2);
        assertEquals("Maybe", text(screen, R.id.myParticipationTv).getText().toString());
        // The action text sends the chosen answer. After settling, the stored invitation holds
        // MAYBE.
        click(screen, R.id.actionTv);
        settle();
        assertEquals(EnumInvitationResponse.MAYBE, EventInvitations.getEventInvitation(EventController2.findEvent(event.getId())).getInvitationResponse());
    }

    // E3
    @Test
    public void repeatAnEventAndEditTheFollowingOccurrences() throws Exception {
        List<EvEvent> series = createSeries("Yoga");
        // The series falls every other day at START's time of day, matching the recurrence
        // summary.
        assertEquals(day(6, 9, 30), series.get(0).getStart().getTime());
        assertEquals(day(8, 9, 30), series.get(1).getStart().getTime());
        assertEquals(day(10, 9, 30), series.get(2).getStart().getTime());

        // Edits the middle occurrence, so the scope chosen below decides which of the other
        // occurrences change.
        EventDetailActivity screen = openStored(series.get(1).getId());
        click(screen, R.id.actionImg);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Yoga class");
        saveChanges(screen);
        // this one, this one and the following ones, all
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();

        // The second scope item leaves the first occurrence untouched and renames the edited
        // occurrence and the one after it.
        assertEquals("Yoga", EventController2.findEvent(series.get(0).getId()).getTitle());
        assertEquals("Yoga class", EventController2.findEvent(series.get(1).getId()).getTitle());
        assertEquals("Yoga class", EventController2.findEvent(series.get(2).getId()).getTitle());
    }

    // E9
    @Test
    public void cloneSaveAsTemplateAndReadAloud() throws Exception {
        EvEvent stored = store("Quarterly review", START, 60);
        EventDetailActivity screen = openStored(stored.getId());

        // The read-aloud button creates a speech engine, and the shadow holds that engine's init
        // callback.
        click(screen, R.id.fabEugenie);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // the speech engine reports itself ready
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text is checked after the init callback has fired, and it must include the
        // event title.
        assertTrue(shadowOf(speech).getLastSpokenText().contains("Quarterly review"));

        // Saving as a template adds exactly one stored template carrying the event's title.
        click(screen, R.id.fabSaveModel);
        assertEquals(1, DataAccess.getEventTemplates().size());
        assertEquals("Quarterly review", DataAccess.getEventTemplates().get(0).getTitle());

        // Cloning starts a new creation screen prefilled with the title plus a (2) suffix.
        click(screen, R.id.fabClone);
        EventDetailActivity copy = open(nextStarted());
        assertEquals("Quarterly review(2)", text(copy, R.id.edit_visit_detail__detail_layout__content_editText).getText().toString());
        saveNew(copy);
        settle();
        // The copy keeps START, and the original still exists exactly once under its own title.
        assertEquals(START, named("Quarterly review(2)").get(0).getStart());
        assertEquals(1, named("Quarterly review").size());
    }
}
