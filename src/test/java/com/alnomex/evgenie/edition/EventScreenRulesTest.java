/*
 * Robolectric tests that drive EventDetailActivity and a few controllers to pin down the editing
 * rules of the free licence tier. These cover duration bounds, the weekly creation quota, one
 * reminder per event, overlap colouring, parent links, recurrence and state edits, read-only
 * archived events, and deletion by an invitee. Each test seeds the store through
 * EventNativeController, opens the screen as the calendar or a list would, clicks views, and then
 * reads toasts, snackbars, dialogs, the store and the scheduled alarms. setUp loads the initial
 * configuration, and tearDown runs settle before TestSupport.reset so that saves still in flight
 * end first. Every time is built with at() in START's month, so overlaps and reminder times can be
 * traced by hand.
 */
package com.alnomex.evgenie.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.couchbase.EventInvitationStore;
import com.alnomex.evgenie.data.DataAccess;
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

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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
import org.robolectric.shadows.ShadowToast;

/** The rules the event screen rests on, on the free licence tier. */
@RunWith(RobolectricTestRunner.class)
public class EventScreenRulesTest {

    /**
     * Day 6 at 09:30 with month index 4; Calendar months count from zero, so at(6, 9, 30) is this
     * same instant.
     */
    private static final Date START = new GregorianCalendar(2031, 4, 6, 9, 30).getTime();

    /**
     * Robolectric's application; its shadow records the activities started through it, and its
     * system services give the alarm and location managers the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each screen opened below starts from the initial
        // configuration.
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Background saves started by the test must end before the reset, or they could write into
        // the next test's store.
        settle();
        TestSupport.reset();
    }

    /** Lets the app's background work (saves, invitation sync, change handling) end and reach the screen. */
    private static void settle() throws InterruptedException {
        // Three rounds, because work that ends in one round may queue more, such as a save
        // followed by invitation sync; each round waits on both queues and then flushes the main
        // looper.
        for (int i = 0; i < 3; i++) {
            // Counted down once by each queue's marker task below.
            CountDownLatch done = new CountDownLatch(2);
            // SERIAL_EXECUTOR runs one task at a time in order, so this marker only runs after the
            // AsyncTask work queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // A no-op BackgroundTask plays the same marker role for the app's own task class.
            new BackgroundTask() {
                @Override
                public void run() {
                    done.countDown();
                }
            }.execute();
            // Waits at most 5 seconds and ignores the result, so a round that times out still goes
            // on to idle the looper.
            done.await(5, TimeUnit.SECONDS);
            // Runs the callbacks that finished tasks posted to the main thread, which is where the
            // screen updates its views.
            ShadowLooper.idleMainLooper();
        }
    }

    private EventDetailActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // runs work posted during start-up before the test reads any view.
        EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private EventDetailActivity openCreation(int nature) {
        // openCreateVisitActivity takes a Fragment, so a bare activity hosts an empty one,
        // committed at once so it is attached before the call.
        FragmentActivity calendar = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment day = new Fragment();
        calendar.getSupportFragmentManager().beginTransaction().add(day, "day").commitNow();
        UiHelper.openCreateVisitActivity(day, START, nature);
        // Robolectric records the started activity on the application shadow instead of running
        // it, so the recorded intent is replayed here to build the screen.
        return open(shadowOf(app).getNextStartedActivity());
    }

    private EventDetailActivity openStored(String eventId) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the screen through launch() as a list would, then builds it from the recorded
        // intent.
        EventDetailActivity.launch(list, eventId);
        return open(shadowOf(app).getNextStartedActivity());
    }

    private EvEvent store(String title, Date start, int minutes) {
        return store(title, start, minutes, e -> { });
    }

    private EvEvent store(String title, Date start, int minutes, Consumer<EvEvent> with) {
        // The factory's default end is replaced just below, so the event lasts exactly the given
        // minutes.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start, 0);
        event.setTitle(title);
        // 60000L makes the product a long; 480 minutes, for example, adds 28,800,000 ms to the
        // start.
        event.setEnd(new Date(start.getTime() + minutes * 60000L));
        // The callback runs before the save, so a parent, a state or the archived flag it sets is
        // stored with the event.
        with.accept(event);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        // Returns the copy read back from the store rather than the built instance.
        return EventController2.findEvent(event.getId());
    }

    /** My answer to an invitation to that event. */
    private static void answer(EvEvent event, EnumInvitationResponse response) {
        // Uses the stored event's first invitee; the invitation is saved under the event id before
        // its response is set.
        EventInvitation invitation = EventInvitation.create(event.getEventData(), event.getInvitees().get(0));
        DataAccess.saveInvitation(invitation, event.getId());
        DataAccess.updateInvitationResponse(invitation, response);
    }

    private static TextView text(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Clicks may post dialogs, tooltips or toasts, so the looper is idled before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    private static void duration(int days, int hours, int minutes) {
        // Lets the dialog opened by the preceding click appear, so it is the latest dialog when
        // looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPickerDays)).setValue(days);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerHour)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMinutes)).setValue(minutes);
        // OK applies the three picker values; a refused value leaves the dialog open, which the
        // first test checks.
        dialog.findViewById(R.id.durationDialogButtonOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the snackbar shown on the screen, or null. */
    private static String snackbar(Activity screen) {
        // Idles first so a snackbar shown by the last click is attached to the window.
        ShadowLooper.idleMainLooper();
        // The snackbar adds its text view to the decor view, so it is found there by the design
        // library's id; no match means no snackbar is showing.
        View bar = screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    private static long at(int dayOfMonth, int hour, int minute) {
        // Same year and month as START; at(1, 8, 0), for example, is day 1 at 08:00, five days
        // before START.
        return new GregorianCalendar(2031, 4, dayOfMonth, hour, minute).getTimeInMillis();
    }

    @Test
    public void durationMustBePositiveAndAtMostAMonthOnTheFreeTier() throws Exception {
        EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
        click(screen, R.id.layoutDuration);
        // All zero: the dialog rejects an empty duration with a toast and stays open for another
        // try.
        duration(0, 0, 0);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.duration_is_zero_error)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // 32 days is past the free tier's one-month cap, so the value is not applied and the
        // "Available from the" snackbar is shown.
        duration(32, 0, 0);
        assertTrue(snackbar(screen).startsWith("Available from the"));
        // 31 days is accepted and shown; the label is trimmed before comparing.
        duration(31, 0, 0);
        assertEquals("31 day", text(screen, R.id.textViewDuration).getText().toString().trim());
    }

    @Test
    public void aNewEventNeedsATitleAndAnEndAfterItsStart() throws Exception {
        EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
        // The check icon ends editing and the close label tries to save; with no title the save is
        // refused by toast and the screen stays open.
        click(screen, R.id.actionImg);
        click(screen, R.id.actionTv);
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.edit_visit__toast_msg__no_event_title)));
        assertFalse(screen.isFinishing());

        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Late");
        // The start date moves to day 7 while the end keeps its day-6 value, so the end now comes
        // before the start.
        click(screen, R.id.event_detail_select_start_date_layout);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(2031, 4, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        click(screen, R.id.actionImg);
        click(screen, R.id.actionTv);
        // The save is cancelled by toast and nothing reaches the store.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.toast_update_canceled)));
        assertTrue(EventController.getAllEvents().isEmpty());
    }

    @Test
    public void theFreeTierCreatesAtMostTwentyEventsAWeek() throws Exception {
        // Twenty 30-minute events, one per hour from day 1 at 08:00, use up the weekly quota
        // before the screen tries a twenty-first.
        for (int i = 0; i < 20; i++) {
            store("Event " + i, new Date(at(1, 8, 0) + i * 3600000L), 30);
        }
        EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("One too many");
        click(screen, R.id.actionImg);
        click(screen, R.id.actionTv);
        // The creation runs in the background, so its failure toast only appears after settle.
        settle();
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.event_creation_fail)));
        // Still 20, because the refused event was not stored.
        assertEquals(20, EventController.getAllEvents().size());
    }

    @Test
    public void oneReminderOnTheFreeTierAndARemovedReminderIsCancelled() throws Exception {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, START, 0);
        event.setTitle("Flight");
        // A trigger of -60 minutes is one hour before the start, so the first scheduled alarm
        // fires at START minus 3,600,000 ms.
        event.getAlarms().add(EvEventReminder.create(-60));
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(START.getTime() - 3600000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        EventDetailActivity screen = openStored(event.getId());
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.extraAlarms);
        click(screen, R.id.actionImg);
        // Adding a second reminder on the free tier leaves one row and shows the upgrade snackbar
        // instead.
        click(screen, R.id.addAlarmAction);
        assertEquals(1, rows.getChildCount());
        assertTrue(snackbar(screen).startsWith("Available from the"));

        // The row's icon removes the only reminder from the screen; the change reaches the store
        // only once it is saved.
        rows.getChildAt(0).findViewById(R.id.edit_visit_detail__alarm_img).performClick();
        assertEquals(0, rows.getChildCount());
        click(screen, R.id.actionImg);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two settles: the first lets the save reach the store, the second lets follow-up work
        // from it run before the alarm manager is checked.
        settle();
        assertTrue(EventController2.findEvent(event.getId()).getAlarms().isEmpty());
        settle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aReminderFollowsItsBaseline() throws Exception {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, START, 0);
        // Creation on day 1 at 12:00 is the baseline for the creation case below.
        event.setCreationDate(new Date(at(1, 12, 0)));
        // A negative trigger counts back from the start: 09:30 minus 30 minutes is 09:00 on day 6.
        assertEquals(at(6, 9, 0), EventController.computeReminderDate(event, EvEventReminder.create(-30)).getTime());
        // From the end: the test expects the factory's default end at 10:30, so 15 minutes after
        // it gives 10:45.
        assertEquals(at(6, 10, 45), EventController.computeReminderDate(event,
                EvEventReminder.create(15, null, null, EnumReminderBaseline.EVENT_END)).getTime());
        // From the creation date: day 1 at 12:00 plus 1440 minutes is day 2 at 12:00.
        assertEquals(at(2, 12, 0), EventController.computeReminderDate(event,
                EvEventReminder.create(24 * 60, null, null, EnumReminderBaseline.EVENT_CREATION)).getTime());
        // An absolute reminder carries its time as minutes since the epoch; the count for this
        // instant fits in an int, and the computed date is that instant again.
        int minutes = (int) (at(5, 18, 0) / 60000);
        assertEquals(at(5, 18, 0), EventController.computeReminderDate(event,
                EvEventReminder.create(minutes, null, null, EnumReminderBaseline.ABSOLUTE)).getTime());
        // For this milestone baseline the test expects null rather than a date.
        assertNull(EventController.computeReminderDate(event,
                EvEventReminder.create(-10, null, "milestone_start", EnumReminderBaseline.MILESTONE)));
    }

    @Test
    public void theOverlapIndicatorShowsTheStrongestAnswer() throws Exception {
        // Around the 09:30 workshop: a declined call from 09:45 to 10:15, a maybe from 10:00 to
        // 10:30 and a remote demo from 11:00 to 11:30.
        answer(store("Declined call", new Date(at(6, 9, 45)), 30), EnumInvitationResponse.NO_PARTICIPATION);
        answer(store("Maybe coffee", new Date(at(6, 10, 0)), 30), EnumInvitationResponse.MAYBE);
        answer(store("Remote demo", new Date(at(6, 11, 0)), 30), EnumInvitationResponse.REMOTE);
        // Twenty minutes, 09:30 to 09:50, overlaps only the declined call, which gives the green
        // indicator.
        EvEvent event = store("Workshop", START, 20);
        EventDetailActivity screen = openStored(event.getId());
        View indicator = screen.findViewById(R.id.viewAvailabilityIndicator);
        // Each getDrawable call returns a new instance, so drawables loaded from one resource are
        // compared by their shared constant state.
        assertEquals(screen.getDrawable(R.drawable.circle_green).getConstantState(), indicator.getBackground().getConstantState());
        assertTrue(text(screen, R.id.textViewOtherEvents).getText().toString().contains("Declined call"));

        click(screen, R.id.actionImg);
        click(screen, R.id.layoutDuration);
        // One hour, 09:30 to 10:30, now also overlaps the maybe, and the indicator turns blue.
        duration(0, 1, 0);
        assertEquals(screen.getDrawable(R.drawable.circle_blue).getConstantState(), indicator.getBackground().getConstantState());
        click(screen, R.id.layoutDuration);
        // Two hours, 09:30 to 11:30, reaches the remote demo too; orange wins over blue and green,
        // and all three titles are listed.
        duration(0, 2, 0);
        assertEquals(screen.getDrawable(R.drawable.circle_orange).getConstantState(), indicator.getBackground().getConstantState());
        String others = text(screen, R.id.textViewOtherEvents).getText().toString();
        assertTrue(others, others.contains("Declined call") && others.contains("Maybe coffee") && others.contains("Remote demo"));
    }

    @Test
    public void anEventBelowTheChildCannotBecomeItsParent() throws Exception {
        // An eight-hour conference with a one-hour keynote stored as its child.
        EvEvent conference = store("Conference", START, 480);
        store("Keynote", START, 60, e -> e.setParentEventId(conference.getId()));
        EventDetailActivity screen = openStored(conference.getId());
        click(screen, R.id.actionImg);
        // Asks to pick a parent for the conference; the recorded intent is then used to build a
        // real picker activity.
        click(screen, R.id.linkedTo_clickableLayout);
        Intent pickParent = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectParentEventActivity picker = Robolectric.buildActivity(SelectParentEventActivity.class, pickParent).setup().get();
        ListView candidates = picker.getListView();
        assertEquals(1, candidates.getAdapter().getCount());
        // Choosing the conference's own child is refused: the picker stays open, drops the row and
        // names the keynote in a toast.
        candidates.performItemClick(null, 0, 0);
        assertFalse(picker.isFinishing());
        assertEquals(0, candidates.getAdapter().getCount());
        assertTrue(ShadowToast.showedToast(picker.getString(R.string.toast_select_parent__set_as_parent, "Keynote")));
    }

    @Test
    public void recurrenceIsChosenOnlyWhenCreatingAndNeedsAnUpgrade() throws Exception {
        EventDetailActivity creation = openCreation(EvEvent.NATURE_SIMPLE);
        // On a new event the recurrence field answers with the upgrade snackbar.
        click(creation, R.id.edit_visit_detail__time_layout_content_recurrence);
        assertTrue(snackbar(creation).startsWith("Available from the"));

        EventDetailActivity screen = openStored(store("Weekly sync", START, 60).getId());
        click(screen, R.id.actionImg);
        // On a stored event the same field shows a toast, even in edit mode.
        click(screen, R.id.edit_visit_detail__time_layout_content_recurrence);
        assertEquals(screen.getString(R.string.toast_occurrence_edit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stateChangesFollowTheLifecycleAndNotOnCreation() throws Exception {
        EventDetailActivity creation = openCreation(EvEvent.NATURE_SIMPLE);
        // A new event offers no state change yet.
        click(creation, R.id.edit_visit_detail__info_layout__content_state);
        assertEquals(creation.getString(R.string.state_changes_not_allowed_on_creation), ShadowToast.getTextOfLatestToast());

        // A deleted event has no state it can move to.
        EvEvent deleted = store("Gone", START, 60, e -> e.setState(EvEvent.STATE_DELETED));
        EventDetailActivity screen = openStored(deleted.getId());
        click(screen, R.id.actionImg);
        click(screen, R.id.edit_visit_detail__info_layout__content_state);
        assertEquals(screen.getString(R.string.no_possible_state_transition), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anArchivedEventStaysReadOnly() throws Exception {
        EvEvent event = store("Last year's party", START, 60, e -> e.getEventData().setArchived(true));
        EventDetailActivity screen = openStored(event.getId());
        // No edit icon is shown at all, so the event cannot enter edit mode.
        assertEquals(View.GONE, screen.findViewById(R.id.actionImg).getVisibility());
        // The reminder and devices actions are still clickable but refuse: a toast, no started
        // activity and no new row.
        click(screen, R.id.addAlarmAction);
        assertEquals(screen.getString(R.string.cant_edit_event_is_archived), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.devicesTv);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.extraAlarms)).getChildCount());
    }

    @Test
    public void discardedChangesLeaveTheStoredEvent() throws Exception {
        EvEvent event = store("Dentist", START, 60);
        EventDetailActivity screen = openStored(event.getId());
        click(screen, R.id.actionImg);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Hairdresser");
        // The check icon on a changed event asks whether to save; the negative answer puts the
        // stored title back on the screen.
        click(screen, R.id.actionImg);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Dentist", text(screen, R.id.edit_visit_detail__detail_layout__content_editText).getText().toString());
        // Closing afterwards does not store the discarded title.
        click(screen, R.id.actionTv);
        assertEquals("Dentist", EventController2.findEvent(event.getId()).getTitle());
    }

    @Test
    public void anInstantEventIsActiveAndAsksForTheGpsWhenItIsOff() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off before the screen opens, so creating an instant event asks for it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        EventDetailActivity screen = openCreation(EvEvent.NATURE_INSTANT);
        // An instant event begins on creation, so its state is Active from the start.
        assertEquals("Active", text(screen, R.id.edit_visit_detail__info_layout__content_state_tv2).getText().toString());
        // it starts now: its start and end stay as they are
        assertFalse(screen.findViewById(R.id.event_detail_select_end_date_layout).isClickable());
        assertFalse(screen.findViewById(R.id.edit_visit_detail__start_txv).isEnabled());
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialog_geolocation_title), shadowOf(gps).getTitle().toString());
        // Accepting the dialog opens the system location settings.
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void anInviteeDeletesTheEventOnlyForHimself() throws Exception {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, START, 0);
        event.setTitle("Ann's birthday");
        // as it arrives from Ann's device: Ann owns it, I am invited
        AddressBookPersonEntry ann = new AddressBookPersonEntry("ann", "Ann");
        ann.setEmail("ann@mail.example");
        ann.setParticipantRole(EvEventRole.createCreatorRole(), true);
        AddressBookPersonEntry me = AccountFacade.createAddressBookEntry();
        // The entry from AccountFacade.createAddressBookEntry gets the invitee role; its email is
        // later the key of its invitation.
        me.setParticipantRole(EvEventRole.createInviteeRole(), true);
        event.getInvitees().clear();
        event.getInvitees().add(ann);
        event.getInvitees().initNewVisitManagers(ann);
        event.getInvitees().add(me);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        // The invitation for that entry is stored under the event id, so the deletion has one to
        // answer.
        DataAccess.saveInvitation(EventInvitation.create(event.getEventData(), me), event.getId());
        EventDetailActivity screen = openStored(event.getId());

        // Deleting as an invitee removes the event from this store and answers the invitation with
        // NO_PARTICIPATION.
        EventNativeController.getInstance().deleteEvent(EventController2.findEvent(event.getId()), screen, null);
        settle();
        assertNull(EventController2.findEvent(event.getId()));
        // The event's invitations are keyed by email, so this finds the invitee's own.
        EventInvitation mine = EventInvitationStore.getInvitationsForEvent(event.getId()).get(me.getEmail());
        assertEquals(EnumInvitationResponse.NO_PARTICIPATION, mine.getInvitationResponse());
    }
}
