/*
 * Robolectric tests that drive LifecycleActivity for a saved event and check the event's lifecycle
 * of milestones. Each test stores an event, opens the lifecycle screen with the event id as an
 * extra, then works the milestones bar, the milestone detail fragment and its dialogs, and the
 * toolbar menu. The results are read back through EventController2, so they check what was stored
 * rather than the in-memory event. The main looper is idled after each UI step so that posted
 * work, such as showing dialogs, saving and rebuilding the menu, has run before anything is
 * asserted. setUp rebuilds the first-run configuration before each test.
 */
package com.alnomex.evgenie.lifecycle.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventReminder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000); newEvent uses it to place events ten days
     * ahead.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the first-run configuration and a cache
        // that has not been read yet.
        firstRun();
    }

    /** The app's state after its first run, as StartActivity leaves it. */
    static void firstRun() throws Exception {
        // without the initial event configuration events are hidden
        new ConfigStore().insertInitialConfig();
        // EventLifeCache keeps the lives it first read for the whole test process: let it read them again
        Field lives = EventLifeCache.class.getDeclaredField("config");
        // The field is private, so the reflective write needs setAccessible; without it, set
        // throws IllegalAccessException.
        lives.setAccessible(true);
        // The target is null because the field is static.
        lives.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work that the activity or fragments posted
        // is finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EvEvent newEvent(int nature) {
        // The current time is cut to a whole minute (divide, then multiply by 60000), then ten
        // days are added: 12:34:56.789 today becomes 12:34:00.000 ten days later.
        EvEvent e = EvEventFactory.createNewEvent(nature, new Date(System.currentTimeMillis() / 60000 * 60000 + 10 * DAY));
        e.setTitle("Party");
        // Saved before any screen opens, because open passes only the id and the activity finds
        // the event from it.
        DataAccess.saveEvent(e);
        return e;
    }

    private static LifecycleActivity open(EvEvent e) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifecycleActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", e.getId());
        // setup() takes the activity through create, start, resume and visible, so its views and
        // menu exist when it is returned.
        LifecycleActivity activity = Robolectric.buildActivity(LifecycleActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static EventLifecycle stored(EvEvent e) {
        // Reads the event again by id, so assertions see the persisted lifecycle and not the copy
        // held by the test.
        return EventController2.findEvent(e.getId()).getEventAdminData().getLifecycle();
    }

    private static Menu menu(LifecycleActivity activity) {
        // Idles first so that a pending menu rebuild, for example after a state change, is applied
        // before the toolbar menu is read.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<String> menuTitles(LifecycleActivity activity) {
        Menu menu = menu(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a title CharSequence into a String, and a null title into
            // "null".
            items.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return items;
    }

    private static void clickMenu(LifecycleActivity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                idle();
                return;
            }
        }
        // Fails with the titles actually offered, so a renamed or missing action shows up in the
        // message.
        throw new AssertionError(title + " not in " + menuTitles(activity));
    }

    private static MilestoneDetailFragment showMilestone(LifecycleActivity activity, int index) {
        MilestonesBar bar = activity.findViewById(R.id.milestonesBar);
        // The bar's children are the milestones in lifecycle order: 0 is creation, 1 inviting, 2
        // prepare, 3 start.
        bar.getChildAt(index).performClick();
        idle();
        // Returns null if the tap did not show a detail fragment under that tag.
        return (MilestoneDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("MilestoneDetailFragment");
    }

    // M3
    @Test
    public void newEventGetsItsLifecycleShownOnTheLifecycleScreen() throws Exception {
        EvEvent party = newEvent(EvEvent.NATURE_PLANNED);
        EventLifecycle lifecycle = stored(party);
        List<String> names = new ArrayList<>();
        for (Milestone m : lifecycle.getMilestones()) {
            names.add(m.getName());
        }
        // A planned event gets exactly these six milestones, in this order.
        assertEquals(List.of("creation", "inviting", "prepare", "start", "end", "retention"), names);
        Date created = lifecycle.getMilestone("creation").getDeadline();
        // The inviting deadline falls halfway between creation and the start: with creation at day
        // 0 and the start at day 10, inviting ends at day 5.
        assertEquals(created.getTime() + (party.getStart().getTime() - created.getTime()) / 2, lifecycle.getMilestone("inviting").getDeadline().getTime());
        // Preparation ends one hour (3600000 ms) before the event starts.
        assertEquals(party.getStart().getTime() - 3600000L, lifecycle.getMilestone("prepare").getDeadline().getTime());

        LifecycleActivity activity = open(party);
        assertFalse(activity.isFinishing());
        // The bar shows one child per milestone.
        assertEquals(6, ((MilestonesBar) activity.findViewById(R.id.milestonesBar)).getChildCount());
        assertTrue(menuTitles(activity).containsAll(List.of("Start inviting", "Delete the event")));
        // Index 3 is the start milestone, whose detail title is "Start".
        MilestoneDetailFragment detail = showMilestone(activity, 3);
        assertEquals("Start", ((TextView) detail.getView().findViewById(R.id.titleTv)).getText().toString());
    }

    // M3
    @Test
    public void milestoneDeadlineAndReminderAreSavedWithTheirAlarm() throws Exception {
        EvEvent party = newEvent(EvEvent.NATURE_PLANNED);
        LifecycleActivity activity = open(party);
        // Index 1 opens the inviting milestone.
        MilestoneDetailFragment detail = showMilestone(activity, 1);
        SeekBar days = detail.getView().findViewById(R.id.dateSeekBar);
        // The seek bar counts days from the creation deadline, as the expected date built below
        // shows.
        int progress = days.getProgress();
        // The seek bar must have focus for the key event to reach it; DPAD_LEFT then lowers the
        // progress by one.
        days.requestFocus();
        days.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(progress - 1, days.getProgress());
        // The expected deadline is the creation date plus the new progress in days, at
        // 12:00:00.000. For example, progress 5 becomes 4, giving creation day + 4 at noon.
        GregorianCalendar expected = new GregorianCalendar();
        expected.setTime(stored(party).getMilestone("creation").getDeadline());
        expected.add(Calendar.DAY_OF_MONTH, progress - 1);
        expected.set(Calendar.HOUR_OF_DAY, 12);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);

        // Tapping the reminder row opens the duration dialog whose value becomes the reminder's
        // offset.
        detail.getView().findViewById(R.id.previousAlarmLayout).performClick();
        idle();
        AlertDialog delay = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) delay.findViewById(R.id.durationEdt)).setText("30");
        delay.findViewById(R.id.durationDialogButtonOk).performClick();
        idle();
        ((EditText) detail.getView().findViewById(R.id.previousAlarmEdt)).setText("Send the invitations");
        // Closing the detail is what stores the edits; the assertions below read them back.
        detail.getView().findViewById(R.id.closeImg).performClick();
        idle();

        Milestone inviting = stored(party).getMilestone("inviting");
        assertEquals(expected.getTime(), inviting.getDeadline());
        EvEventReminder reminder = inviting.getReminders().get(0);
        // The trigger is stored as a negative offset in minutes, meaning 30 minutes before the
        // deadline.
        assertEquals(-30, reminder.getTrigger());
        assertEquals("Send the invitations", reminder.getDescription());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm time is the deadline minus 30 × 60000 ms: a noon deadline gives an alarm at
        // 11:30.
        assertEquals(expected.getTimeInMillis() - 30 * 60000L, alarm.triggerAtTime);
    }

    // M3
    @Test
    public void lifecycleActionMovesTheEventToItsNextMilestone() throws Exception {
        EvEvent party = newEvent(EvEvent.NATURE_PLANNED);
        LifecycleActivity activity = open(party);
        // On a new planned event the "Start inviting" action moves the state to STATE_INVITING.
        clickMenu(activity, "Start inviting");
        assertEquals(EvEvent.STATE_INVITING, (int) EventController2.findEvent(party.getId()).getState());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("State changed to "));
        // After the move the menu offers the next step and no longer offers the one just taken.
        List<String> items = menuTitles(activity);
        assertTrue(items.toString(), items.contains("Prepare the event"));
        assertFalse(items.contains("Start inviting"));
    }

    @Test
    public void deadlineEditsStayWithinTheMilestonesRange() throws Exception {
        EvEvent party = newEvent(EvEvent.NATURE_PLANNED);
        LifecycleActivity activity = open(party);
        MilestoneDetailFragment creation = showMilestone(activity, 0);
        // The creation deadline cannot be edited; a tap only shows a toast.
        creation.getView().findViewById(R.id.dateTv).performClick();
        assertEquals("The date of Creation cannot be changed", ShadowToast.getTextOfLatestToast());

        MilestoneDetailFragment inviting = showMilestone(activity, 1);
        // Kept so the test can check that the refused date was not stored.
        Date before = stored(party).getMilestone("inviting").getDeadline();
        GregorianCalendar late = new GregorianCalendar();
        late.setTime(party.getStart());
        // One day after the event start is outside the range of the inviting milestone, so the
        // picked date is refused with a dialog.
        late.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(activity, inviting, late);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.wrong_milestone_deadline_title),
                ((TextView) refused.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Closing after a refusal leaves the stored deadline as it was.
        inviting.getView().findViewById(R.id.closeImg).performClick();
        idle();
        assertEquals(before, stored(party).getMilestone("inviting").getDeadline());

        GregorianCalendar early = new GregorianCalendar();
        early.setTime(party.getStart());
        // Three days before the start is inside the range and is accepted.
        early.add(Calendar.DAY_OF_MONTH, -3);
        inviting = showMilestone(activity, 1);
        pickDate(activity, inviting, early);
        inviting.getView().findViewById(R.id.closeImg).performClick();
        idle();
        GregorianCalendar saved = new GregorianCalendar();
        saved.setTime(stored(party).getMilestone("inviting").getDeadline());
        // Only the day is compared, because the picker changes only the date.
        assertEquals(early.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
    }

    // M3: a time picked past the allowed deadline on its last day was stored without the range check
    @Test
    public void deadlineTimePastTheMilestonesRangeIsRefused() throws Exception {
        // The start is set to exactly 12:00:00.000 ten days ahead, so the bound on the prepare
        // deadline falls on a known hour.
        GregorianCalendar start = new GregorianCalendar();
        start.add(Calendar.DAY_OF_MONTH, 10);
        start.set(Calendar.HOUR_OF_DAY, 12);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        EvEvent party = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, start.getTime());
        DataAccess.saveEvent(party);
        LifecycleActivity activity = open(party);
        // preparing ends at 11:00 and may move up to the start at 12:00, later that same day
        MilestoneDetailFragment prepare = showMilestone(activity, 2);
        Date before = stored(party).getMilestone("prepare").getDeadline();
        // The latest deadline allowed for prepare equals the event start.
        assertEquals(start.getTime(), MilestoneHelper.getDeadline(stored(party).getMilestone("prepare")));

        // The time field opens a platform TimePickerDialog, which is why the platform AlertDialog
        // type is used here and not the support one.
        prepare.getView().findViewById(R.id.timeTv).performClick();
        idle();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is the first child of the dialog's custom frame.
        TimePicker time = (TimePicker) ((android.view.ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        // 13:00 is one hour past the 12:00 bound, on the same day.
        time.setHour(13);
        time.setMinute(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The range check runs when the detail is closed: the stored deadline stays unchanged and
        // the refusal dialog is shown.
        prepare.getView().findViewById(R.id.closeImg).performClick();
        idle();
        assertEquals(before, stored(party).getMilestone("prepare").getDeadline());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.wrong_milestone_deadline_title),
                ((TextView) refused.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    /**
     * Opens the date dialog of the milestone, sets the given day and confirms it, then idles so
     * the fragment has applied the choice.
     */
    private static void pickDate(LifecycleActivity activity, MilestoneDetailFragment detail, GregorianCalendar day) {
        detail.getView().findViewById(R.id.dateTv).performClick();
        idle();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The DatePicker has no id that is used here, so it is found by walking the dialog's view
        // tree.
        DatePicker date = findDatePicker(picker.getWindow().getDecorView());
        // Calendar and DatePicker both number months from 0, so the values pass through unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first DatePicker under the view, or null if there is
     * none.
     */
    private static DatePicker findDatePicker(android.view.View view) {
        if (view instanceof DatePicker) {
            return (DatePicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                DatePicker found = findDatePicker(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startedEventOffersSuspendThenResume() throws Exception {
        // A simple event is used here, whose menu offers "Activate the event".
        EvEvent meeting = newEvent(EvEvent.NATURE_SIMPLE);
        LifecycleActivity activity = open(meeting);
        // Suspend is offered only while the event is active.
        assertFalse(menuTitles(activity).contains("Suspend"));
        clickMenu(activity, "Activate the event");
        assertEquals(EvEvent.STATE_ACTIVE, (int) EventController2.findEvent(meeting.getId()).getState());
        clickMenu(activity, "Suspend");
        assertEquals(EvEvent.STATE_SUSPENDED, (int) EventController2.findEvent(meeting.getId()).getState());
        // While the event is suspended, Suspend is hidden and Resume brings it back to
        // STATE_ACTIVE.
        assertFalse(menuTitles(activity).contains("Suspend"));
        clickMenu(activity, "Resume");
        assertEquals(EvEvent.STATE_ACTIVE, (int) EventController2.findEvent(meeting.getId()).getState());
    }
}
