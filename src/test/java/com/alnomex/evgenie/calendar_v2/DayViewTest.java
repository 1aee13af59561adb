/*
 * Robolectric tests of the calendar day view. They cover moving an event by drag or by copy and
 * paste, creating and consulting by long press, the layout of overlapping and overnight events,
 * the four display modes and the week buttons. Events are stored through EventNativeController and
 * the calendar is opened the way the drawer does. Touches go to the fragment's move container: x
 * is the time column width plus whole day widths plus a few pixels, and y is hours times
 * getHourHeight. Overview shows three days from yesterday and day mode seven from three days back,
 * so column k is yesterday plus k or today minus three plus k.
 */
package com.alnomex.evgenie.calendar_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.controller.WeekDaysManager;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DayViewTest {

    @Before
    public void setUp() {
        // what StartActivity does on the first run: without the configuration events are hidden
        new ConfigStore().insertInitialConfig();
        // a new process: the zoom kept in a static is unset, the day shown is today
        AbstractCalendarFragment.setViewType(0);
        SharedCalendar.getInstance().setTime(new Date());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    // C1
    @Test
    public void dragAnEventToAnotherDayAndHourInTheCalendarTabReschedulesItAfterUnlock() {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, today(10, 0));
        event.setTitle("Dentist");
        // Confidential, so moving the event must wait for the password.
        event.getUserData().setConfidentiality(EvEvent.CONFIDENTIALITY_CONFIDENTIAL);
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, event);
        // the main screen as StartActivity opens it, then its Calendar tab
        MainViewMaterialActivity main = Robolectric.buildActivity(MainViewMaterialActivity.class,
                new Intent().setClass(RuntimeEnvironment.getApplication(), MainViewMaterialActivity.class)).setup().get();
        idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The Calendar tab is expected at index 2.
        assertEquals(main.getString(R.string.tab_calendar), tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(2).select();
        idle();
        NativeCalendarDayFragment day = dayFragment(main);
        chooseDisplayMode(day, 0);
        EventTile2 tile = tileOf(day, event.getId());
        // The tile sits in today's container, which is dated at midnight.
        assertEquals(today(0, 0), ((CalendarDayContainer) tile.getParent()).date);

        // The tap selects the tile and starts a move.
        tile.performClick();
        idle();
        // the three days shown start yesterday
        int x = timeWidth(main) + 2 * day.pager.getDayWidth() + 5;
        int y = 14 * day.getHourHeight();
        // No DOWN is sent: the move already began with the tap, and the finger only travels and
        // lifts.
        touch(day.moveContainer, MotionEvent.ACTION_MOVE, x, y);
        touch(day.moveContainer, MotionEvent.ACTION_UP, x, y);
        // a confidential event moves only once the password is given
        assertEquals(today(10, 0), EventController2.findEvent(event.getId()).getStart());
        confirmPassword();

        EvEvent stored = EventController2.findEvent(event.getId());
        // After the unlock, the event starts tomorrow at 14:00 and ends at 15:00.
        assertEquals(dayAt(1, 14, 0), stored.getStart());
        assertEquals(dayAt(1, 15, 0), stored.getEnd());
    }

    // rules of C1: in day mode a tap copies the event, a long press on another day and hour pastes it there
    @Test
    public void inDayModeATapCopiesAnEventAndALongPressPastesItAtThatDayAndHour() {
        EvEvent event = store("Standup", today(9, 0));
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);
        // Mode 1, the day mode, shows a week.
        chooseDisplayMode(day, 1);
        assertEquals(7, NativeCalendarDayFragment.getDaySpan());

        tileOf(day, event.getId()).performClick();
        idle();
        assertTrue(activity.hasSelectedTile());
        assertTrue(day.isMoveActionBarShown());
        // the week shown starts three days before today
        longPress(day.moveContainer, timeWidth(activity) + 5 * day.pager.getDayWidth() + 2, 16 * day.getHourHeight());

        assertEquals(dayAt(2, 16, 0), EventController2.findEvent(event.getId()).getStart());
        // A paste ends the selection and hides the move bar.
        assertFalse(activity.hasSelectedTile());
        assertFalse(day.isMoveActionBarShown());
    }

    // rules of C1: an event dropped where it was is not rescheduled
    @Test
    public void anEventDroppedWhereItWasStaysAndTheMoveEnds() {
        EvEvent event = store("Lunch", today(12, 0));
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);
        chooseDisplayMode(day, 0);

        tileOf(day, event.getId()).performClick();
        idle();
        assertTrue(day.isMoveActionBarShown());
        // Column 1 of three is today, and 12 hour heights is the event's own noon slot.
        int x = timeWidth(activity) + day.pager.getDayWidth() + 5;
        touch(day.moveContainer, MotionEvent.ACTION_MOVE, x, 12 * day.getHourHeight());
        touch(day.moveContainer, MotionEvent.ACTION_UP, x, 12 * day.getHourHeight());

        // No dialog: a drop on the same slot asks for nothing and saves nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(day.isMoveActionBarShown());
        assertEquals(today(12, 0), EventController2.findEvent(event.getId()).getStart());
    }

    // rules of C1: a long press on a free hour creates an event there, of the nature chosen
    @Test
    public void aLongPressOnAFreeHourOpensTheCreationOfAnEventAtThatQuarterHour() {
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);
        // the three days shown start yesterday; 15:37 rounds to 15:30
        int y = (int) ((15 + 37 / 60.0) * day.getHourHeight());
        longPress(day.moveContainer, timeWidth(activity) + 2 * day.pager.getDayWidth() + 5, y);

        AlertDialog natures = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the simple nature.
        natures.getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The action extra asks the detail screen to create rather than consult.
        assertEquals("com.alnomex.evgenie.VisitActionCreating", intent.getStringExtra("com.alnomex.evgenie.VisitActionToDo"));
        assertEquals(EvEvent.NATURE_SIMPLE, intent.getIntExtra("com.alnomex.evgenie.EXTRA_NATURE", -1));
        assertEquals(dayAt(1, 15, 30).getTime(), intent.getLongExtra("com.alnomex.evgenie.EXTRA_START_DATE", 0));
    }

    // rules of C1: a long press on an event consults it
    @Test
    public void aLongPressOnAnEventOpensItForConsultation() {
        EvEvent event = store("Review", today(15, 0));
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);

        tileOf(day, event.getId()).performLongClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(event.getId(), intent.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
        assertEquals("com.alnomex.evgenie.VisitActionConsulting", intent.getStringExtra("com.alnomex.evgenie.VisitActionToDo"));
    }

    // rules of C1: events of a day share its width where their hours overlap; an event over midnight shows in both days
    @Test
    public void overlappingEventsShareTheDayWidthAndAnEventOverMidnightShowsInBothDays() {
        // A runs 9:00 to 11:00, B 10:00 to 12:00, C 11:00 to 12:00 and Night 22:00 to 2:00.
        EvEvent a = store("A", today(9, 0), 2);
        EvEvent b = store("B", today(10, 0), 2);
        EvEvent c = store("C", today(11, 0), 1);
        EvEvent night = store("Night", today(22, 0), 4);
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);
        // Half a day width, rounded down; assertPlaced allows 1 pixel for that rounding.
        int half = day.pager.getDayWidth() / 2;
        int hour = day.getHourHeight();

        // A and B overlap, so each takes half the width, A on the left and B on the right.
        assertPlaced(tileOf(day, a.getId()), 0, half, 9 * hour, 2 * hour);
        assertPlaced(tileOf(day, b.getId()), half, half, 10 * hour, 2 * hour);
        // C only touches A (A ends when C starts): it takes the first column again
        assertPlaced(tileOf(day, c.getId()), 0, half, 11 * hour, hour);
        List<EventTile2> nights = tilesOf(day, night.getId());
        assertEquals(2, nights.size());
        // Night is cut at midnight into two full-width tiles: 22:00 to 24:00 today and 0:00 to
        // 2:00 tomorrow. 2 * half may be one pixel short of an odd day width.
        assertPlaced(nights.get(0), 0, 2 * half, 22 * hour, 2 * hour);
        assertPlaced(nights.get(1), 0, 2 * half, 0, 2 * hour);
        assertEquals(today(0, 0), ((CalendarDayContainer) nights.get(0).getParent()).date);
        assertEquals(dayAt(1, 0, 0), ((CalendarDayContainer) nights.get(1).getParent()).date);
    }

    // rules of C1: the four display modes size the hours their own way; the last one is kept for the next opening
    @Test
    public void eachDisplayModeSizesTheHoursAndTheLastOneChosenIsKept() {
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);
        // scaled (the first opening): the scale bar
        assertEquals(View.VISIBLE, day.scaleSeekBar.getVisibility());
        // The scroller's height is the space the hours must fit in.
        int available = day.verticalScroller.getHeight();

        chooseDisplayMode(day, 0);
        // overview: the whole day in the height shown
        assertTrue(24 * day.getHourHeight() <= available);
        assertEquals(View.INVISIBLE, day.scaleSeekBar.getVisibility());

        chooseDisplayMode(day, 1);
        // day: a week with the previous and next buttons
        assertEquals(7, NativeCalendarDayFragment.getDaySpan());
        assertEquals(View.VISIBLE, day.previousButton.getVisibility());

        chooseDisplayMode(day, 3);
        // working hours: those hours in the height shown
        int[] hours = WeekDaysManager.getWorkingHours();
        assertEquals(View.GONE, day.previousButton.getVisibility());
        // Working hours fill the height: with hours 8 to 18, ten hour heights fit and eleven
        // overflow.
        assertTrue((hours[1] - hours[0]) * day.getHourHeight() <= available);
        assertTrue((hours[1] - hours[0] + 1) * day.getHourHeight() > available);

        // A new opening starts in the mode last chosen, working hours.
        NativeCalendarDayFragment next = dayFragment(openCalendar());
        assertTrue(next.isWorkMode());
    }

    // rules of C1: in day mode the next and previous buttons turn whole weeks
    @Test
    public void inDayModeNextAndPreviousTurnWholeWeeks() {
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);
        chooseDisplayMode(day, 1);
        Date shown = day.pager.getCurrentDate();

        day.nextButton.performClick();
        idle();
        Calendar next = Calendar.getInstance();
        next.setTime(day.pager.getCurrentDate());
        // Next lands on the first day of a week.
        assertEquals(next.getFirstDayOfWeek(), next.get(Calendar.DAY_OF_WEEK));
        // The days between are counted after adding an hour, so a day shortened to 23 hours by a
        // clock change still counts. For example, 6 days less an hour, plus an hour, divided by a
        // day gives 6; the result must be 1 to 7.
        long days = (next.getTimeInMillis() - shown.getTime() + 3600000L) / 86400000L;
        assertTrue(days >= 1 && days <= 7);

        day.previousButton.performClick();
        idle();
        next.add(Calendar.DAY_OF_YEAR, -7);
        // Previous goes back exactly seven days from there.
        assertEquals(next.getTime(), day.pager.getCurrentDate());
    }

    private static EvEvent store(String title, Date start) {
        // The default length is one hour.
        return store(title, start, 1);
    }

    private static EvEvent store(String title, Date start, int hours) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        event.setTitle(title);
        // hours is multiplied by a long constant, so the product is computed in long.
        event.setEnd(new Date(start.getTime() + hours * 3600000L));
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, event);
        return event;
    }

    private static Date today(int hour, int minute) {
        return dayAt(0, hour, minute);
    }

    /**
     * Today shifted by the given number of days, at the given hour and minute. Adding to
     * DAY_OF_YEAR rolls over month and year ends. Seconds and milliseconds are zeroed so that
     * results compare equal to one another.
     */
    private static Date dayAt(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The standalone calendar, as the drawer's Calendar item starts it. */
    private static CalendarActivity openCalendar() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarActivity.start(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static NativeCalendarDayFragment dayFragment(FragmentActivity activity) {
        return (NativeCalendarDayFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarFragmentDay");
    }

    /** The display-mode button's menu: overview, day, scaled, working hours. */
    private static void chooseDisplayMode(NativeCalendarDayFragment day, int position) {
        // The mode list is read from moveTooltip, which the button's click fills.
        day.viewTypeButton.performClick();
        ListView list = day.moveTooltip.findViewById(R.id.tooltip_choice_list);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /**
     * Collects the children of every pager column, each cast to EventTile2; a column holding any
     * other view throws ClassCastException.
     */
    private static List<EventTile2> tiles(NativeCalendarDayFragment day) {
        List<EventTile2> tiles = new ArrayList<>();
        for (int i = 0; i < day.pager.getChildCount(); i++) {
            ViewGroup column = (ViewGroup) day.pager.getChildAt(i);
            for (int j = 0; j < column.getChildCount(); j++) {
                tiles.add((EventTile2) column.getChildAt(j));
            }
        }
        return tiles;
    }

    private static List<EventTile2> tilesOf(NativeCalendarDayFragment day, String eventId) {
        List<EventTile2> found = new ArrayList<>();
        for (EventTile2 tile : tiles(day)) {
            if (tile.event.getId().equals(eventId)) {
                found.add(tile);
            }
        }
        return found;
    }

    private static EventTile2 tileOf(NativeCalendarDayFragment day, String eventId) {
        // Exactly one tile is required. An event across midnight has two, which tilesOf returns
        // instead.
        List<EventTile2> found = tilesOf(day, eventId);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void assertPlaced(EventTile2 tile, int left, int width, int top, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tile.getLayoutParams();
        // Each value is compared with a 1-pixel tolerance for the integer rounding of widths and
        // hours.
        assertEquals(left, params.leftMargin, 1);
        assertEquals(width, params.width, 1);
        assertEquals(top, params.topMargin, 1);
        assertEquals(height, params.height, 1);
    }

    private static int timeWidth(FragmentActivity activity) {
        return (int) activity.getResources().getDimension(R.dimen.calendar_time_width);
    }

    /**
     * Holds the press for a second of looper time, past the platform's long-press timeout, then
     * lifts at the same point. Both events are recycled after dispatch.
     */
    private static void longPress(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /**
     * Dispatches one event of the given action, then idles so that the work it posts runs.
     */
    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** The unlock dialog of a protected action: the default PIN is filled in, OK unlocks. */
    private static void confirmPassword() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog came up, which means the action did not ask for the password.
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Ten steps of 100 ms make one second of main-looper time in all.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
