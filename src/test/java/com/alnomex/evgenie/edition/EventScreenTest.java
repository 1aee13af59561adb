/*
 * Robolectric tests of the main editing paths of EventDetailActivity: creating an event from the
 * calendar, reminders, places from saved locations or GPS, parent links, and device participation.
 * Each test opens the screen as the app would, works its views, dialogs and tooltip lists, and
 * saves with saveNew for a new event or saveChanges for a stored one. It then waits with settle
 * and reads the stored event back through EventController2 or EventController. Tests that need
 * maps or place lookups start GoogleServicesStub, point a shared preference at it, poll with
 * waitFor and stop it in a finally block. Setup loads the initial configuration, and teardown
 * settles before TestSupport.reset.
 */
package com.alnomex.evgenie.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.device.DeviceParticipationActivity;
import com.alnomex.evgenie.model.DeviceParticipation;
import com.alnomex.evgenie.model.EnumDeviceParticipation;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.stubs.GoogleServicesStub;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.utils.UiHelper;
import com.rey.material.widget.Switch;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

@RunWith(RobolectricTestRunner.class)
public class EventScreenTest {

    /**
     * Day 6 at 09:30, with month index 4 counted from zero; new events start here.
     */
    private static final Date START = new GregorianCalendar(2031, 4, 6, 9, 30).getTime();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // what StartActivity does on the first run
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Finishes queued saves before the reset, so they cannot write into the next test's store.
        settle();
        TestSupport.reset();
    }

    /** Lets the app's background work (saves, invitation sync, change handling) end and reach the screen. */
    private static void settle() throws InterruptedException {
        // Three rounds, since finished work may queue more; each round waits for a marker on both
        // queues, then runs the main looper.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(2);
            // The serial executor runs tasks in order, so this marker only runs after the
            // AsyncTask work queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            new BackgroundTask() {
                @Override
                public void run() {
                    done.countDown();
                }
            }.execute();
            // At most 5 seconds; a timeout is ignored and the round goes on.
            done.await(5, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds, at most 5 s (answers of the loopback server). */
    private static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, because the loopback server answers in real time, not on the
        // looper.
        long end = System.currentTimeMillis() + 5000;
        do {
            ShadowLooper.idleMainLooper();
            // Checked after each idle, so callbacks that an answer posted have already run.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short pause lets the server thread progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption turns into a test failure.
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private Intent nextStarted() {
        // Robolectric records started activities on the application shadow instead of running
        // them; this takes the next recorded one.
        return shadowOf(app).getNextStartedActivity();
    }

    private EventDetailActivity open(Intent intent) {
        // setup() runs create through resume; the idle then runs work the screen posted while
        // starting.
        EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The creation screen as the calendar opens it (long press, nature chosen). */
    private EventDetailActivity openCreation(int nature) {
        // openCreateVisitActivity needs a Fragment, so an empty one is committed at once to a bare
        // FragmentActivity before the call.
        FragmentActivity calendar = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment day = new Fragment();
        calendar.getSupportFragmentManager().beginTransaction().add(day, "day").commitNow();
        UiHelper.openCreateVisitActivity(day, START, nature);
        return open(nextStarted());
    }

    /** An event the user created earlier, opened for consultation as the contributions list does. */
    private EventDetailActivity openStored(EvEvent event) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes only the id; the screen loads the event itself.
        EventDetailActivity.launch(list, event.getId());
        return open(nextStarted());
    }

    private EvEvent store(String title, Date start) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start, 0);
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        // Returns the stored copy read back by id.
        return EventController2.findEvent(event.getId());
    }

    private static TextView text(Activity screen, int id) {
        return (TextView) screen.findViewById(id);
    }

    private static void click(Activity screen, int id) {
        // No idle here; callers idle or settle when they need posted work.
        screen.findViewById(id).performClick();
    }

    /** Picks a row of the tooltip list opened last on the screen. */
    private static void pick(Activity screen, int position) {
        // Tooltips are stacked as children of this frame, and the last child is the one opened
        // most recently.
        ViewGroup tooltips = (ViewGroup) screen.findViewById(R.id.tooltipframelayout_detailView);
        ListView list = (ListView) tooltips.getChildAt(tooltips.getChildCount() - 1).findViewById(R.id.tooltip_choice_list);
        // The adapter's row view is passed, so the listener gets the same kind of view a tap
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Sets the days / hours / minutes pickers of the duration dialog and presses OK. */
    private static void duration(int days, int hours, int minutes) {
        ShadowLooper.idleMainLooper();
        // The latest dialog is the duration dialog opened by the preceding click or pick.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPickerDays)).setValue(days);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerHour)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMinutes)).setValue(minutes);
        dialog.findViewById(R.id.durationDialogButtonOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The check icon ends the edit; the close label then saves the new event and closes the screen. */
    private static void saveNew(EventDetailActivity screen) {
        click(screen, R.id.actionImg);
        click(screen, R.id.actionTv);
    }

    /** The check icon of an edited event, then "yes" to saving the changes. */
    private static void saveChanges(EventDetailActivity screen) {
        click(screen, R.id.actionImg);
        // The check icon on a stored event opens a confirmation whose positive button saves the
        // changes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private EvEvent storedNamed(String title) {
        // A linear scan that returns the first stored event with that title, or null if there is
        // none.
        for (EvEvent e : EventController.getAllEvents()) {
            if (title.equals(e.getTitle())) {
                return e;
            }
        }
        return null;
    }

    // E1
    @Test
    public void createEventFromTheCalendar() throws Exception {
        EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
        // The creation screen takes its start from START.
        assertTrue(text(screen, R.id.edit_visit_detail__start_txv).getText().toString().contains("09:30"));
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Dentist");
        click(screen, R.id.event_detail_select_start_time_layout);
        ShadowLooper.idleMainLooper();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = find(time.getWindow().getDecorView(), TimePicker.class);
        // Moves the start to 10:15 through the time dialog's picker.
        picker.setHour(10);
        picker.setMinute(15);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The end stays put; 15 minutes from 10:15 means the screen's default end is 10:30.
        assertEquals("15 min.", text(screen, R.id.textViewDuration).getText().toString());
        click(screen, R.id.layoutDuration);
        // 1 h 45 from 10:15 puts the end at 12:00, which is what gets stored.
        duration(0, 1, 45);
        assertEquals("1 h. 45 min.", text(screen, R.id.textViewDuration).getText().toString());

        saveNew(screen);
        settle();

        EvEvent stored = storedNamed("Dentist");
        assertNotNull(stored);
        assertEquals("Simple", stored.getNature());
        assertEquals(new GregorianCalendar(2031, 4, 6, 10, 15).getTime(), stored.getStart());
        assertEquals(new GregorianCalendar(2031, 4, 6, 12, 0).getTime(), stored.getEnd());
        // Saving a new event closes the screen.
        assertTrue(screen.isFinishing());
    }

    // E4
    @Test
    public void remindBeforeTheStart() throws Exception {
        EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
        text(screen, R.id.edit_visit_detail__detail_layout__content_editText).setText("Train");
        // Adds one empty reminder row.
        click(screen, R.id.addAlarmAction);
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.extraAlarms);
        assertEquals(1, rows.getChildCount());
        // The row's duration opens a tooltip list; its row 1 leads to the duration dialog, where
        // 30 minutes is set.
        rows.getChildAt(0).findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration).performClick();
        pick(screen, 1);
        duration(0, 0, 30);
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.edit_visit_detail__alarm_duration)).getText().toString().contains("30 min"));
        ((TextView) rows.getChildAt(0).findViewById(R.id.descriptionEdt)).setText("Take the tickets");
        saveNew(screen);
        settle();

        EvEvent stored = storedNamed("Train");
        assertEquals(1, stored.getAlarms().size());
        EvEventReminder reminder = stored.getAlarms().first();
        // Before the start, so it is stored as -30 minutes.
        assertEquals(-30, reminder.getTrigger());
        assertEquals("Take the tickets", reminder.getDescription());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // 30 minutes is 1,800,000 ms before START.
        assertEquals(START.getTime() - 30 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    // E4: the text typed in a stored event's reminder row is stored in its reminder
    @Test
    public void aReminderTextTypedLaterIsStored() throws Exception {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, START, 0);
        // as the screen saved it before: empty notes and destination
        event.setTitle("Train");
        event.setNote("");
        event.setPersonalNote("");
        event.setDestination(EvgenieUserLocation.create());
        event.getAlarms().add(EvEventReminder.create(-30));
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        // Lets the save end before the screen loads the event.
        settle();
        EventDetailActivity screen = openStored(EventController2.findEvent(event.getId()));
        // Enters edit mode so the text typed in the reminder row is saved.
        click(screen, R.id.actionImg);
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.extraAlarms);
        ((TextView) rows.getChildAt(0).findViewById(R.id.descriptionEdt)).setText("Take the tickets");
        saveChanges(screen);
        settle();
        assertEquals("Take the tickets", EventController2.findEvent(event.getId()).getAlarms().first().getDescription());
    }

    // E7
    @Test
    public void pickASavedPlaceShowsItsMap() throws Exception {
        GoogleServicesStub google = new GoogleServicesStub();
        // Started before the screen and stopped in finally, so it shuts down even when an
        // assertion fails.
        google.start();
        try {
            // commit() writes the preference at once, before the screen asks for a map or a place.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("key_pref_google_services_url", google.getBaseUrl()).commit();
            // A saved place; the final check expects 48.85 back as its latitude.
            DataAccess.saveUserLocation(EvgenieUserLocation.create("Office", "12 Quay Street", 2.35, 48.85));
            EvEvent stored = store("Board meeting", START);
            EventDetailActivity screen = openStored(stored);
            // a tap on the shown event's place switches to editing, the next one offers the places
            click(screen, R.id.place_clickableLayout);
            click(screen, R.id.place_clickableLayout);
            AlertDialog places = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 is chosen, and the next checks expect the place named Office with its map.
            shadowOf(places).clickOnItem(1);
            ImageView map = (ImageView) screen.findViewById(R.id.edit_visit_detail__map_imageView);
            // The map image comes back from the stub asynchronously, so it is polled until a
            // bitmap is set.
            waitFor(() -> map.getDrawable() instanceof BitmapDrawable);
            assertTrue(map.getDrawable() instanceof BitmapDrawable);
            assertEquals("Office", text(screen, R.id.edit_visit_detail__place_layout__content_textView).getText().toString());
            saveChanges(screen);
            settle();
            // A double, compared with a 1e-9 tolerance.
            assertEquals(48.85, EventController2.findEvent(stored.getId()).getLocation().getLatitude(), 1e-9);
        } finally {
            google.stop();
        }
    }

    // E7
    @Test
    public void gpsPositionBecomesThePlace() throws Exception {
        GoogleServicesStub google = new GoogleServicesStub();
        google.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("key_pref_google_services_url", google.getBaseUrl()).commit();
            // The position request needs the fine location permission and an enabled GPS provider.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            EventDetailActivity screen = openCreation(EvEvent.NATURE_SIMPLE);
            click(screen, R.id.geoloc_img);
            // while it waits for a position, the icon blinks
            assertTrue(((AnimationDrawable) ((ImageView) screen.findViewById(R.id.geoloc_img)).getDrawable()).isRunning());
            // A fix stamped with the current time, then fed to the shadow LocationManager as if
            // the GPS had reported it.
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(45.1234);
            here.setLongitude(5.6789);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
            TextView place = text(screen, R.id.edit_visit_detail__place_layout__content_textView);
            // The place text comes from the stub's answer for this position, so it is polled.
            waitFor(() -> place.getText().toString().contains("Grid 45N 5E"));
            assertTrue(place.getText().toString(), place.getText().toString().contains("Grid 45N 5E"));
            // Lets remaining background work end before the stub stops.
            settle();
        } finally {
            google.stop();
        }
    }

    // E8
    @Test
    public void linkToAParentEvent() throws Exception {
        // Two stored events; the conference is the only other event the keynote can take as its
        // parent.
        store("Conference", START);
        EvEvent child = store("Keynote", START);
        EventDetailActivity screen = openStored(child);
        click(screen, R.id.actionImg);
        click(screen, R.id.linkedTo_clickableLayout);
        Intent pickParent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker learns which event is the child through this extra.
        assertEquals(child.getId(), pickParent.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_CHILD_ID"));
        SelectParentEventActivity picker = Robolectric.buildActivity(SelectParentEventActivity.class, pickParent).setup().get();
        ListView candidates = picker.getListView();
        // The keynote itself is not offered, which leaves one candidate.
        assertEquals(1, candidates.getAdapter().getCount());
        candidates.performItemClick(null, 0, 0);
        // A valid pick closes the picker with a result intent.
        assertTrue(picker.isFinishing());
        // The result is handed back to the screen by hand, since the picker was built apart from
        // it.
        shadowOf(screen).receiveResult(pickParent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Conference", text(screen, R.id.linkedTo_textView).getText().toString());
        saveChanges(screen);
        settle();
        assertEquals(storedNamed("Conference").getId(), EventController2.findEvent(child.getId()).getParentEventId());
    }

    // E12
    @Test
    public void chooseTheDevicesThatTakePart() throws Exception {
        // An active device saved before the event is opened, so the screen lists it.
        EvgenieDevice tablet = EvgenieDevice.create();
        tablet.setUuid("tablet-1");
        tablet.setNickName("Kitchen tablet");
        tablet.setState(EvgenieDevice.EnumDeviceState.ACTIVE);
        DeviceManager.saveDevice(tablet);
        EvEvent stored = store("Swimming", START);
        EventDetailActivity screen = openStored(stored);
        assertTrue(text(screen, R.id.devicesTv).getText().toString().contains("Kitchen tablet"));

        click(screen, R.id.devicesTv);
        Intent participation = shadowOf(screen).getNextStartedActivityForResult().intent;
        DeviceParticipationActivity devices = Robolectric.buildActivity(DeviceParticipationActivity.class, participation).setup().get();
        RecyclerView list = (RecyclerView) devices.findViewById(R.id.deviceList);
        // RecyclerView creates its rows only during layout, so it is measured and laid out at a
        // fixed size before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Kitchen tablet".equals(((TextView) row.findViewById(R.id.nicknameTv)).getText().toString())) {
                ((Switch) row.findViewById(R.id.switchParticipate)).setChecked(false);
            }
        }
        // Going back sets the changed participation as the activity's result.
        devices.onBackPressed();
        shadowOf(screen).receiveResult(participation, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
        assertFalse(text(screen, R.id.devicesTv).getText().toString().contains("Kitchen tablet"));

        // The close label saves the change without entering edit mode first.
        click(screen, R.id.actionTv);
        settle();
        assertEquals(EnumDeviceParticipation.NO, participationOf(stored.getId(), "tablet-1"));
    }

    private static EnumDeviceParticipation participationOf(String eventId, String deviceUuid) {
        // The first entry with that device uuid wins; null when the device has none.
        for (DeviceParticipation p : EventController2.findEvent(eventId).getUserData().getDevicesParticipationList()) {
            if (deviceUuid.equals(p.getDeviceUuid())) {
                return p.getDeviceParticipation();
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first with the parent before its children; the first match is returned, or null
        // when there is none.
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
