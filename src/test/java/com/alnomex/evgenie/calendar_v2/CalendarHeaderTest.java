/*
 * Robolectric tests of the calendar header: the add menu and its tier checks, the weekly creation
 * quota, the zoom menu and the now button. Each test opens the standalone CalendarActivity the way
 * the drawer does, finds the day fragment by tag and drives its views and fields directly. idle
 * then runs the main looper, so posted work such as snackbars and fragment swaps is done before
 * the asserts. setUp resets the zoom kept in a static and the shared date, since both outlive an
 * activity and would carry over between tests.
 */
package com.alnomex.evgenie.calendar_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.licence.model.LicenceTier;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalendarHeaderTest {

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

    // C4
    @Test
    public void addMenuCreatesAnEventOfTheNatureChosenOnTheDayShownAndRefusesTheOthersOfTheFreeTier() {
        // A fixed day, so the header text and the expected start are the same on every run.
        Date shown = new GregorianCalendar(2031, Calendar.JUNE, 11).getTime();
        SharedCalendar.getInstance().setTime(shown);
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);
        // The date button shows the shown day's abbreviated month and its year.
        assertEquals("Jun 2031", day.dateButton.getText().toString());

        day.addButton.performClick();
        ListView natures = day.addTooltip.findViewById(R.id.tooltip_choice_list);
        // The add menu offers four natures.
        assertEquals(4, natures.getAdapter().getCount());
        // Planned needs the advanced tier
        natures.performItemClick(null, 2, 2);
        idle();
        assertEquals(activity.getString(R.string.available_since_release, LicenceTier.ADVANCED.toString()), snackbarText(activity));
        // The refusal only shows the snackbar; no screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The expected start is the shown day at the current hour and at the current minute
        // rounded by roundToNearest15. Seconds and milliseconds stay zero, since the shown day is
        // a midnight.
        Calendar expected = Calendar.getInstance();
        int minute = GeneralUtils.roundToNearest15(expected.get(Calendar.MINUTE));
        expected.setTime(shown);
        expected.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        expected.set(Calendar.MINUTE, minute);
        // Position 1 is the simple nature, which the free tier may create.
        natures.performItemClick(null, 1, 1);

        // the day shown, at the time of day rounded to the quarter
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(EvEvent.NATURE_SIMPLE, intent.getIntExtra("com.alnomex.evgenie.EXTRA_NATURE", -1));
        assertEquals(expected.getTimeInMillis(), intent.getLongExtra("com.alnomex.evgenie.EXTRA_START_DATE", 0));
    }

    // rules of C4: on the free tier the add menu does not open once 20 events were created in the week
    @Test
    public void addMenuIsRefusedOnceTheWeeksCreationQuotaIsUsed() {
        // Twenty events, one a day at 10:00 on twenty days in a row. Their starts spread over
        // about three weeks, yet the test expects them to use up the week's quota, so creations
        // are counted, not starts.
        for (int i = 0; i < 20; i++) {
            EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new GregorianCalendar(2031, Calendar.JUNE, 1 + i, 10, 0).getTime());
            event.setTitle("Event " + i);
            DataAccess.saveEvent(event);
        }
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);

        day.addButton.performClick();
        idle();

        // The refused menu is never built, so the tooltip field stays null.
        assertNull(day.addTooltip);
        assertEquals(activity.getString(R.string.available_since_release, LicenceTier.ADVANCED.toString()), snackbarText(activity));
    }

    // rules of C4: the zoom menu shows 1 to 14 days, the weeks, the months and the year
    @Test
    public void zoomMenuShowsOneToFourteenDaysThenTheWeeksTheMonthsAndTheYear() {
        SharedCalendar.getInstance().setTime(new GregorianCalendar(2031, Calendar.JANUARY, 15).getTime());
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);
        // Day spans of zoom positions 0 to 4.
        int[] spans = {1, 3, 5, 7, 14};
        for (int position = 0; position < spans.length; position++) {
            zoom(day, position);
            assertEquals(spans[position], NativeCalendarDayFragment.getDaySpan());
            // Each day takes an equal share of the page beside the time column, by integer
            // division. A 1080-pixel page with a 60-pixel column and 7 days gives 1020 / 7 = 145.
            assertEquals((day.pager.getPageWidth() - timeWidth(activity)) / spans[position], day.pager.getDayWidth());
        }
        // Fourteen days are labelled as two weeks.
        assertEquals("2 " + activity.getString(R.string.calendar__type_weeks), day.zoomLabel.getText().toString());

        // Position 5 replaces the day fragment with the weeks fragment, found by its own tag.
        zoom(day, 5);
        SelectedDayFragment weeks = (SelectedDayFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarFragmentWeeks");
        assertEquals(activity.getString(R.string.calendar__type_weeks), weeks.zoomLabel.getText().toString());

        // Position 6 switches to the month fragment, two months to a row.
        zoom(weeks, 6);
        CalendarMonthFragment months = (CalendarMonthFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarFragmentMonth");
        CalendarMonthPager pager = months.getView().findViewById(R.id.calendarMonthPager);
        assertEquals(2, pager.getNumColumns());

        // Position 7 shows the year: three months to a row, labelled with a plus sign before the
        // months word.
        zoom(months, 7);
        assertEquals("+ " + activity.getString(R.string.calendar__type_months), months.zoomLabel.getText().toString());
        assertEquals(3, pager.getNumColumns());
        // the first row: the year over January
        CalendarMonthContainer january = pager.getChildAt(0).findViewById(R.id.monthContainer);
        // The first child is January, the first month of the year, and it carries the year label.
        assertEquals(new GregorianCalendar(2031, Calendar.JANUARY, 1).getTime(), january.date);
        assertEquals("2031", ((TextView) pager.getChildAt(0).findViewById(R.id.textViewYear)).getText().toString());
        // Child 3 starts the second row of three and hides the year label.
        assertEquals(View.GONE, pager.getChildAt(3).findViewById(R.id.textViewYear).getVisibility());
    }

    // rules of C4: the now button brings the view back to today
    @Test
    public void nowButtonBringsTheDaysBackToToday() {
        SharedCalendar.getInstance().setTime(new GregorianCalendar(2031, Calendar.JUNE, 11).getTime());
        CalendarActivity activity = openCalendar();
        NativeCalendarDayFragment day = dayFragment(activity);

        day.getView().findViewById(R.id.buttonNow).performClick();
        idle();

        Calendar today = Calendar.getInstance();
        GeneralUtils.truncateToDay(today);
        // The shared date becomes today at midnight.
        assertEquals(today.getTime(), SharedCalendar.getInstance().getDate());
        // three days: yesterday, today, tomorrow
        today.add(Calendar.DAY_OF_YEAR, -1);
        // The pager's current date is the first of the three days shown.
        assertEquals(today.getTime(), day.pager.getCurrentDate());
    }

    /** The standalone calendar, as the drawer's Calendar item starts it. */
    private static CalendarActivity openCalendar() {
        // A throwaway host, used only to call start and catch the intent it sends.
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

    private static void zoom(AbstractCalendarFragment view, int position) {
        view.zoomLabel.performClick();
        // The zoom tooltip exists only once the label has been clicked.
        ListView list = view.zoomTooltip.findViewById(R.id.tooltip_choice_list);
        list.performItemClick(null, position, position);
        idle();
    }

    private static int timeWidth(FragmentActivity activity) {
        return (int) activity.getResources().getDimension(R.dimen.calendar_time_width);
    }

    private static String snackbarText(FragmentActivity activity) {
        // Searched from the window's decor view, so the text is found wherever the snackbar was
        // attached; the assert fails the test when none is shown.
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertNotNull(text);
        return ((TextView) text).getText().toString();
    }

    private static void idle() {
        // Ten steps of 100 ms run one second of main-looper time, which covers delayed posts as
        // well as immediate ones.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
