/*
 * Robolectric tests that drive the calendar from the day view into the weeks view and the months
 * view, then check what the day cells and month blocks draw and what tapping them starts. Each
 * test stores events through EventNativeController, points the SharedCalendar singleton at a day,
 * opens CalendarActivity as a launcher intent would, and switches views through the date buttons.
 * Fragments are looked up by tag, and cells are found among the pager's laid-out children by exact
 * date. A Recorder canvas captures drawn texts, text sizes and dot colours. The singleton, the
 * static view type and the stored data are shared between tests, so setUp sets them and tearDown
 * resets them.
 */
package com.alnomex.evgenie.calendar_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeeksMonthViewTest {

    /**
     * Runs before each test, so every test starts with the configuration present and the calendar
     * on today, whatever an earlier test left.
     */
    @Before
    public void setUp() {
        // what StartActivity does on the first run: without the configuration events are hidden
        new ConfigStore().insertInitialConfig();
        // a new process: the zoom kept in a static is unset, the day shown is today
        AbstractCalendarFragment.setViewType(0);
        // Later steps in a test replace this date with SharedCalendar.setTime before the activity
        // is opened.
        SharedCalendar.getInstance().setTime(new Date());
    }

    @After
    public void tearDown() throws Exception {
        // Clears the state the tests share, such as stored events and singletons, through the
        // project's test support helper.
        TestSupport.reset();
    }

    // C2
    @Test
    public void weeksViewShowsTheEventInItsDayAndTheDayBubbleListsIt() {
        // Midnight, because cell() matches a cell only when its date equals this value exactly.
        Date day = date(2031, Calendar.JUNE, 11, 0);
        EvEvent event = store("Dentist", date(2031, Calendar.JUNE, 11, 10), 1);
        SharedCalendar.getInstance().setTime(day);
        CalendarActivity activity = openCalendar();
        // The day view's date button switches to the weeks view, and idle() lets the fragment
        // transaction and layout finish before the weeks fragment is looked up.
        dayFragment(activity).dateButton.performClick();
        idle();
        SelectedDayFragment weeks = weeksFragment(activity);

        CalendarWeeksDayContainer cell = cell(weeks, day);
        // The title is drawn with a leading space, so the assertion expects " Dentist" rather than
        // "Dentist".
        assertTrue(draw(cell).texts.contains(" Dentist"));
        cell.performClick();
        idle();
        assertEquals(DateFormats.formatLongDate(day), ((TextView) weeks.getView().findViewById(R.id.textViewDay)).getText().toString());
        ListView list = weeks.visitsList;
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(event.getId(), ((EvEvent) list.getAdapter().getItem(0)).getId());
        // Each row of the list is built by the adapter and clicked directly, and it starts an
        // activity carrying the event's id as the visit extra.
        list.getAdapter().getView(0, null, list).performClick();
        Intent consult = shadowOf(activity).getNextStartedActivity();
        assertEquals(event.getId(), consult.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
    }

    // rules of C2: a long press on a day creates an event that day, of a nature the licence allows
    @Test
    public void aLongPressOnADayCreatesAnEventThatDayOfANatureTheLicenceAllows() {
        Date day = date(2031, Calendar.JUNE, 12, 0);
        SharedCalendar.getInstance().setTime(day);
        CalendarActivity activity = openCalendar();
        dayFragment(activity).dateButton.performClick();
        idle();
        cell(weeksFragment(activity), day).performLongClick();
        // The long press opens a list dialog of natures, whose positions the two clicks below use.
        AlertDialog natures = (AlertDialog) ShadowDialog.getLatestDialog();

        // Planned is not in the free tier
        natures.getListView().performItemClick(null, 2, 2);
        // The refused choice shows the upgrade toast and starts no activity.
        assertEquals(activity.getString(R.string.versioning_upgrade_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        natures.getListView().performItemClick(null, 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(EvEvent.NATURE_INSTANT, intent.getIntExtra("com.alnomex.evgenie.EXTRA_NATURE", -1));
        // The hour and minute are zeroed, but the seconds and milliseconds come from the extra, so
        // the equality with midnight also needs those to be zero.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(intent.getLongExtra("com.alnomex.evgenie.EXTRA_START_DATE", 0));
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        assertEquals(day, start.getTime());
    }

    // rules of C2: the events a day cannot hold are counted as "+N more"; an event over days is a bar
    // titled on its first day, and again on its last day when that is in a later week
    @Test
    public void aFullDayCountsTheRestAndAnEventOverDaysIsABarTitledOnItsFirstDayAndInALaterWeek() {
        // Five one-hour events on 10 June, starting at 8, 9, 10, 11 and 12 o'clock, more than the
        // cell is expected to hold.
        for (int i = 0; i < 5; i++) {
            store("E" + i, date(2031, Calendar.JUNE, 10, 8 + i), 1);
        }
        // Thursday to Monday, of type Event: Sunday starts a week
        EvEvent trip = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, date(2031, Calendar.JUNE, 12, 9));
        trip.setTitle("Trip");
        trip.setType(EvEvent.VISIT_TYPE_EVENT);
        trip.setEnd(date(2031, Calendar.JUNE, 16, 9));
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, trip);
        SharedCalendar.getInstance().setTime(date(2031, Calendar.JUNE, 10, 0));
        CalendarActivity activity = openCalendar();
        dayFragment(activity).dateButton.performClick();
        idle();
        SelectedDayFragment weeks = weeksFragment(activity);

        // The count of visible titles is not fixed; for example, 3 drawn " E" titles require the
        // overflow text "+2 " followed by the string resource "more".
        List<String> full = draw(cell(weeks, date(2031, Calendar.JUNE, 10, 0))).texts;
        int shown = 0;
        String more = null;
        for (String text : full) {
            if (text.startsWith(" E")) {
                shown++;
            } else if (text.startsWith("+")) {
                more = text;
            }
        }
        assertTrue(shown > 0);
        assertEquals("+" + (5 - shown) + " " + activity.getString(R.string.more), more);

        assertTrue(draw(cell(weeks, date(2031, Calendar.JUNE, 12, 0))).texts.contains(" Trip"));
        // 13 June is a middle day of the bar in the same week, so the title must not be drawn
        // again.
        assertTrue(!draw(cell(weeks, date(2031, Calendar.JUNE, 13, 0))).texts.contains(" Trip"));
        // 16 June falls in the week that starts on Sunday 15 June, so the bar is titled again
        // there.
        assertTrue(draw(cell(weeks, date(2031, Calendar.JUNE, 16, 0))).texts.contains(" Trip"));
    }

    // rules of C2: a week's first day shows its week number, 1 for the week of the new year
    @Test
    public void weekNumbersStartAgainWithTheWeekOfTheNewYear() {
        // The weeks around the new year: Sundays 22 December 2030, 29 December 2030 and 5 January
        // 2031 are the first days of the weeks checked below.
        SharedCalendar.getInstance().setTime(date(2030, Calendar.DECEMBER, 24, 0));
        CalendarActivity activity = openCalendar();
        dayFragment(activity).dateButton.performClick();
        idle();
        SelectedDayFragment weeks = weeksFragment(activity);

        assertTrue(draw(cell(weeks, date(2030, Calendar.DECEMBER, 22, 0))).texts.contains("52"));
        // 1 January 2031 falls in the week that starts on 29 December, so that week is numbered 1
        // even though it begins in December.
        assertTrue(draw(cell(weeks, date(2030, Calendar.DECEMBER, 29, 0))).texts.contains("1"));
        assertTrue(draw(cell(weeks, date(2031, Calendar.JANUARY, 5, 0))).texts.contains("2"));
    }

    // rules of C2: a day number keeps its size after a 1st of a month has drawn its month label
    @Test
    public void dayNumbersKeepTheirSizeAfterTheMonthLabelOfAFirst() {
        SharedCalendar.getInstance().setTime(date(2031, Calendar.JUNE, 4, 0));
        CalendarActivity activity = openCalendar();
        dayFragment(activity).dateButton.performClick();
        idle();
        SelectedDayFragment weeks = weeksFragment(activity);

        // 1 June 2031 is a Sunday, so it is both a week's first cell and a month's first day, and
        // it draws the short month label.
        Recorder first = draw(cell(weeks, date(2031, Calendar.JUNE, 1, 0)));
        assertTrue(first.texts.contains("Jun"));
        Recorder second = draw(cell(weeks, date(2031, Calendar.JUNE, 2, 0)));
        // The text size is captured when the "2" is drawn and compared with the dimension
        // resource, within half a pixel.
        assertEquals(weeks.getResources().getDimension(R.dimen.calendar_weeks_view_day_text_size),
                second.textSizes.get(second.texts.indexOf("2")), 0.5f);
    }

    // C3
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void monthViewMarksTheEventsDayAndOpensTheWeeksOfTheMonthTapped() {
        EvEvent event = store("Dentist", date(2031, Calendar.JUNE, 11, 10), 1);
        SharedCalendar.getInstance().setTime(date(2031, Calendar.JUNE, 11, 0));
        CalendarActivity activity = openCalendar();
        CalendarMonthFragment months = openMonths(activity);
        assertNotNull(months);

        CalendarMonthContainer june = month(months, date(2031, Calendar.JUNE, 1, 0));
        Recorder drawn = draw(june);
        assertTrue(drawn.texts.contains("JUNE"));
        // Exactly one dot is drawn for June, in the colour
        // MilestoneSelectionListener.getEventColor gives the stored event.
        assertEquals(1, drawn.circleColors.size());
        assertEquals(MilestoneSelectionListener.getEventColor(event), (int) drawn.circleColors.get(0));

        // With 11 June selected, tapping May keeps the day of the month, so the selection becomes
        // 11 May.
        month(months, date(2031, Calendar.MAY, 1, 0)).performClick();
        idle();
        assertNotNull(weeksFragment(activity));
        assertEquals(date(2031, Calendar.MAY, 11, 0), SharedCalendar.getInstance().getDate());
    }

    // C3: a day the month tapped lacks (31 May, then June) is clamped, not rolled into July
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void tappingAShorterMonthFromThe31stSelectsItsLastDay() {
        SharedCalendar.getInstance().setTime(date(2031, Calendar.MAY, 31, 0));
        CalendarActivity activity = openCalendar();
        CalendarMonthFragment months = openMonths(activity);

        month(months, date(2031, Calendar.JUNE, 1, 0)).performClick();
        idle();
        assertNotNull(weeksFragment(activity));
        // 31 May has no counterpart in June, so the expected date is 30 June.
        assertEquals(date(2031, Calendar.JUNE, 30, 0), SharedCalendar.getInstance().getDate());
    }

    /**
     * Stores an event of the simple nature that lasts the given whole hours, and returns the local
     * object that was passed to the controller.
     */
    private static EvEvent store(String title, Date start, int hours) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        event.setTitle(title);
        // The long literal makes the product a long, so 1 hour gives an end exactly 3 600 000 ms
        // after the start.
        event.setEnd(new Date(start.getTime() + hours * 3600000L));
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, event);
        return event;
    }

    private static Date date(int year, int month, int day, int hour) {
        // Uses the default time zone with seconds and milliseconds at zero, and the month is the
        // zero-based Calendar constant.
        return new GregorianCalendar(year, month, day, hour, 0).getTime();
    }

    /** The standalone calendar, as the drawer's Calendar item starts it. */
    private static CalendarActivity openCalendar() {
        // A throwaway host activity only captures the intent that CalendarActivity.start builds;
        // that intent then launches the real activity.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarActivity.start(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The months view, opened from the day view's date button and then the weeks view's. */
    private static CalendarMonthFragment openMonths(FragmentActivity activity) {
        dayFragment(activity).dateButton.performClick();
        idle();
        weeksFragment(activity).dateButton.performClick();
        idle();
        // Returns null if the months fragment was not added under this tag.
        return (CalendarMonthFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarFragmentMonth");
    }

    private static NativeCalendarDayFragment dayFragment(FragmentActivity activity) {
        return (NativeCalendarDayFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarFragmentDay");
    }

    private static SelectedDayFragment weeksFragment(FragmentActivity activity) {
        return (SelectedDayFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarFragmentWeeks");
    }

    /**
     * Only the pager's current child views are searched, so a day outside the laid-out weeks fails
     * with an AssertionError rather than returning null.
     */
    private static CalendarWeeksDayContainer cell(SelectedDayFragment weeks, Date day) {
        CalendarWeeksPager pager = weeks.getView().findViewById(R.id.calendarWeeksPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            CalendarWeeksDayContainer cell = (CalendarWeeksDayContainer) pager.getChildAt(i);
            if (cell.date.equals(day)) {
                return cell;
            }
        }
        throw new AssertionError("no cell for " + day);
    }

    private static CalendarMonthContainer month(CalendarMonthFragment months, Date first) {
        CalendarMonthPager pager = months.getView().findViewById(R.id.calendarMonthPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager child wraps its month view, which is reached through the monthContainer
            // id.
            CalendarMonthContainer month = pager.getChildAt(i).findViewById(R.id.monthContainer);
            if (month.date.equals(first)) {
                return month;
            }
        }
        throw new AssertionError("no month " + first);
    }

    /** What a view draws: its texts and the colours of its dots. */
    private static final class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Float> textSizes = new ArrayList<>();
        final List<Integer> circleColors = new ArrayList<>();

        Recorder() {
            // The 1000 by 1000 bitmap gives the canvas a surface, so calls that are not overridden
            // still have somewhere to draw.
            super(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // The size is read when the text is drawn, because the same Paint may be resized later
            // in the same draw pass.
            textSizes.add(paint.getTextSize());
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circleColors.add(paint.getColor());
        }
    }

    private static Recorder draw(View view) {
        Recorder recorder = new Recorder();
        // Runs the view's draw pass with its current size and content.
        view.draw(recorder);
        return recorder;
    }

    /**
     * Ten passes of 100 ms advance the main looper clock by up to a second, running posted and
     * delayed tasks such as fragment transactions and layout.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
