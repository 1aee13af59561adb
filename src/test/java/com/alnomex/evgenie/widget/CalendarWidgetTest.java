package com.alnomex.evgenie.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The widgets as the home screen hosts them (Robolectric's app-widget manager). The drawings are
 * read from the descriptions Robolectric keeps of bitmaps drawn into bitmaps: a bar of an event
 * reads "Bitmap (width x height) at (x,y)".
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() {
        // what StartActivity does on the first run: without the configuration events are hidden
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    // C5
    @Test
    public void dayWidgetDrawsTodaysEventsAndDrawsAgainWhenAnEventIsSaved() {
        store("Dentist", today(10, 0), 1);
        int id = widgets.createWidget(DayCalendarWidget.class, R.layout.widget_calendar_day_view);
        View widget = widgets.getViewFor(id);
        assertEquals(DateFormats.formatLongDate(new Date()), ((TextView) widget.findViewById(R.id.textViewDate)).getText().toString());
        // 240 pixels for 24 hours: 10:00 to 11:00 is 10 pixels at 100
        assertTrue(drawing(widget).contains("\nBitmap (200 x 10) at (0,100)"));

        // an event over midnight is drawn up to the end of the day
        store("Night shift", today(22, 0), 4);
        idle();

        String drawn = drawing(widgets.getViewFor(id));
        assertTrue(drawn.contains("\nBitmap (200 x 10) at (0,100)"));
        assertTrue(drawn, drawn.contains("\nBitmap (200 x 20) at (0,220)"));
    }

    // rules of C5: the month widget puts each day of the month in its weekday's column, after the
    // week numbers' column, and draws the day's events in it
    @Test
    public void monthWidgetDrawsEachDayInItsWeekdaysColumnWithItsEvents() {
        store("Dentist", today(12, 0), 2);
        int id = widgets.createWidget(MonthCalendarWidget.class, R.layout.widget_calendar_month_view);

        String drawn = drawing(widgets.getViewFor(id));
        Calendar day = Calendar.getInstance();
        int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        int rows = day.getActualMaximum(Calendar.WEEK_OF_MONTH);
        int column = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int row = day.get(Calendar.WEEK_OF_MONTH) - 1;
        int cell = (int) (125f / rows);
        assertEquals(daysInMonth, drawn.split("\nBitmap \\(25, " + cell + "\\)").length - 1);
        // 12:00 to 14:00 in a cell of 24 hours
        String bar = "Bitmap (25 x " + Math.max(2, (int) (2 * cell / 24.0)) + ") at (0," + (int) (12 * cell / 24.0) + ")";
        assertTrue(drawn, drawn.contains(bar + " at (" + 25 * (column + 1) + "," + (int) (20 + row * 125f / rows) + ")"));
    }

    // rules of C5: refresh asks the provider to update its widgets, create opens the event screen,
    // open opens the main screen
    @Test
    public void widgetButtonsRefreshCreateAndOpen() {
        int id = widgets.createWidget(DayCalendarWidget.class, R.layout.widget_calendar_day_view);
        View widget = widgets.getViewFor(id);

        widget.findViewById(R.id.buttonRefresh).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
        assertEquals(DayCalendarWidget.class.getName(), refresh.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        widget.findViewById(R.id.buttonCreate).performClick();
        assertEquals(EventDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.buttonVisitList).performClick();
        assertEquals(MainViewMaterialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // rules of C5: a change of date draws both widgets anew
    @Test
    public void aDateChangeDrawsBothWidgetsAnew() {
        int day = widgets.createWidget(DayCalendarWidget.class, R.layout.widget_calendar_day_view);
        int month = widgets.createWidget(MonthCalendarWidget.class, R.layout.widget_calendar_month_view);
        Bitmap dayBefore = visits(widgets.getViewFor(day));
        Bitmap monthBefore = visits(widgets.getViewFor(month));

        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle();

        assertNotSame(dayBefore, visits(widgets.getViewFor(day)));
        assertNotSame(monthBefore, visits(widgets.getViewFor(month)));
    }

    private void store(String title, Date start, int hours) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        event.setTitle(title);
        event.setEnd(new Date(start.getTime() + hours * 3600000L));
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
    }

    private static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Bitmap visits(View widget) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.imageVisits)).getDrawable()).getBitmap();
    }

    private static String drawing(View widget) {
        return shadowOf(visits(widget)).getDescription();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
