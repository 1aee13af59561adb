/*
 * Draws one month as a compact calendar: the month name, a divider, a row of one-letter weekday
 * initials, and a grid of seven square cells per week. Today's number sits on a filled circle, and
 * each day's events appear as colored dots below its number. Text sizes and most paints are
 * static, set once from the application context at class load and shared by every instance. bind
 * attaches the fragment and date and makes a tap pass that date back to the fragment. Any
 * exception during drawing is caught and logged, leaving a partly drawn month instead of a crash.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.DateConstants;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.EventRepository;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarMonthContainer extends RelativeLayout {
    private static final Logger LOG = LoggerFactory.getLogger(CalendarMonthContainer.class);
    private static float monthTextSize;
    /**
     * The month being shown; any day inside it works, and null falls back through getDate.
     */
    Date date;

    private static final int padding = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 4);
    private static float weekdayTextSize = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 12);
    private static int dayTextSize = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_month_view_day_text_size);

    private static final DateFormat monthFormat = new SimpleDateFormat("MMMM", java.util.Locale.getDefault());

    /**
     * Radius in pixels of each event dot; also sets dot spacing and the gap below the day number.
     */
    private static final int visitRadius = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_month_visit_radius);
    /**
     * Shared by every instance, so changing one of these paints changes all months.
     */
    private static Paint monthPaint = new Paint();
    private static Paint gridPaint = new Paint();
    private static Paint weekdayPaint = new Paint();
    private static Paint dayPaint = new Paint();
    private static Paint dayLabelPaint = new Paint();
    private static Paint todayTextPaint = new Paint();
    private static Paint todayCirclePaint = new Paint();
    /**
     * Added to half the width of today's label to get the circle radius.
     */
    private static final int todayCircleRadiusExtra = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_month_view_today_circle_ext);

    // static init
    static {
        monthPaint.setAntiAlias(true);
        monthPaint.setFakeBoldText(true);

        weekdayPaint.setAntiAlias(true);
        weekdayPaint.setTextAlign(Paint.Align.CENTER);
        weekdayPaint.setTextSize(weekdayTextSize);

        todayTextPaint.setAntiAlias(true);
        todayTextPaint.setColor(Color.WHITE);
        todayTextPaint.setTextAlign(Paint.Align.CENTER);
        todayTextPaint.setTextSize(dayTextSize);

        dayPaint.setAntiAlias(true);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextSize(dayTextSize);

        dayLabelPaint.setAntiAlias(true);
        dayLabelPaint.setTextAlign(Paint.Align.CENTER);
        dayLabelPaint.setTextSize(dayTextSize);

        todayCirclePaint.setAntiAlias(true);
        todayCirclePaint.setStyle(Paint.Style.FILL);

        // Colors are only set when a context exists; otherwise the paints keep their default color
        // and the month text uses a raw 20 px size.
        if (EvgenieApplication.getAppContext() != null) {
            monthTextSize = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 20);

            monthPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_color_blue));
            gridPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_darker_gray));
            weekdayPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_color_blue));
            dayPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_color_blue));
            dayLabelPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.monthDayLabelColor));
            todayCirclePaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_today_circle));

        } else {
            monthTextSize = 20;
        }
        monthPaint.setTextSize(monthTextSize);

    }

    private int height;
    private int width;


    /**
     * Per instance, because its color is changed for every dot drawn.
     */
    private Paint eventPaint;

    CalendarMonthFragment controller;

    public CalendarMonthContainer(Context context) {
        super(context);
        setWillNotDraw(false);
        initPaint();
    }

    public CalendarMonthContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initPaint();
    }

    public CalendarMonthContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        initPaint();
    }

    private void initPaint() {
        eventPaint = new Paint();
        eventPaint.setAntiAlias(true);
        eventPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The listener reads the date field when tapped, so a rebinding changes what a tap passes on
     * without a new listener.
     */
    final void bind(CalendarMonthFragment controller, Date date) {
        this.controller = controller;
        this.date = date;
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarMonthContainer.this.controller.setDate(CalendarMonthContainer.this.date);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.height = h;
        this.width = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            int rowHeight;
            int colWidth;
            int dayOffset;

            Calendar cal;

            // draw month name
            cal = Calendar.getInstance();
            cal.setTimeInMillis(getDate().getTime());
            GeneralUtils.countWeeksInMonth(cal);
            Date firstDay = GeneralUtils.firstDayOfMonth(cal).getTime();
            Calendar.getInstance().setTimeInMillis(firstDay.getTime());

            // The baseline sits at monthTextSize from the top, so the name sits within the first
            // monthTextSize pixels.
            canvas.drawText(monthFormat.format(getDate()).toUpperCase(Locale.getDefault()), 0, monthTextSize, monthPaint);
            // The month label band is the text size plus 10 px, and the divider is drawn along its
            // lower edge.
            int monthLabelHeight = (int) (monthTextSize + 10);
            int dayNumBarHeight = (int) getResources().getDimension(R.dimen.calendar_month_header_col_height);
            // Cells are square with a side of a seventh of the width. For example, width 700 gives
            // 100 px cells, used for row height as well.
            int dayBoxSize = width/7;

            // draw days
            Date lastDay = GeneralUtils.lastDayOfMonth(cal).getTime();

            boolean haveEvents = false;
            // One range query, from the bound date to the month's last day, decides whether any
            // per-day event lookups run during this draw.
            if(EventRepositoryHolder.getInstance().getEventsInRange(getDate(), lastDay).size() == 0) {
                haveEvents = false;
            } else {
                haveEvents = true;
            }

            cal = Calendar.getInstance();
            cal.setTimeInMillis(getDate().getTime());
            // The local date shadows the field and marks the last day, which is the loop's
            // inclusive end.
            Date labelDate = GeneralUtils.firstDayOfMonth(cal).getTime();
            Date date = GeneralUtils.lastDayOfMonth(cal).getTime();
            cal.setTimeInMillis(labelDate.getTime());

            int dayLabelSize = dayTextSize;
            Paint textToUsePaint = dayPaint;

            // Day numbers of months other than the current one use the label color instead of
            // blue.
            if(!GeneralUtils.isThisMonth(cal)) {
                textToUsePaint = dayLabelPaint;
            }

            // The offset is the first day's index into the row-major 7-column grid. An offset of
            // 9, for example, lands in row 1, column 2.
            dayOffset = AppUtils.getDayOfWeekOffset(cal.getTime());
            for( ; !cal.getTime().after(date); cal.add(Calendar.DAY_OF_YEAR, 1)) {
                rowHeight = dayOffset/7;
                colWidth = dayOffset%7;
                int x = 0 + colWidth*dayBoxSize;
                // Grid rows start below dayNumBarHeight, which covers both the month band and the
                // weekday row.
                int y = rowHeight*dayBoxSize + dayNumBarHeight;
                int textCenterX = (int) x + dayBoxSize / 2;
                // The baseline centers a glyph of height dayLabelSize in the cell's top area,
                // starting padding below y. For example, size 30, ascent -28 and descent 7 give 15
                // + 10.5 = 25 px before adding y and padding.
                int textCenterY = (int) (dayLabelSize / 2 - (textToUsePaint.descent()+textToUsePaint.ascent())/2) + y + padding;
                Rect textBox = new Rect(x, y, x+dayBoxSize,y+dayBoxSize);

                String dayLabel = ""+cal.get(Calendar.DAY_OF_MONTH);
                //draw circle if needed
                if (AppUtils.isToday(cal.getTime())) {
                    int textWidth = (int) todayTextPaint.measureText(dayLabel);
                    // Adding (descent + ascent) / 2 to the baseline moves up to the glyphs'
                    // vertical middle, so the circle centers on the number.
                    canvas.drawCircle(textCenterX, (int) (textCenterY + (textToUsePaint.descent() + textToUsePaint.ascent()) / 2), textWidth/2+todayCircleRadiusExtra, todayCirclePaint);
                }

                if(haveEvents) {
                    // Dots start below the number: baseline plus half the text size plus one
                    // radius.
                    drawEvents(canvas, textBox, textCenterY + dayLabelSize / 2 + visitRadius, EventRepositoryHolder.getInstance(), cal.getTime());
                }

                Rect bounds = new Rect();
                textToUsePaint.getTextBounds(dayLabel, 0, dayLabel.length(), bounds);

                // The number is drawn after the circle and dots so it stays on top. Today's number
                // is white.
                if(AppUtils.isToday(cal.getTime())) {
                    canvas.drawText(dayLabel, textCenterX, textCenterY, todayTextPaint);

                } else {
                    canvas.drawText(dayLabel, textCenterX, textCenterY, textToUsePaint);
                }
                dayOffset++;
            }

            // draw weekday labels
            cal = Calendar.getInstance();
            cal.setTimeInMillis(getDate().getTime());
            // The weekday row starts on the locale's first day of the week. It then walks seven
            // consecutive days so the initials follow column order.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            for(int i = 0; i < 7; i++) {
                String label = DateConstants.weekdayFormat.format(cal.getTime()).substring(0,1).toUpperCase(Locale.getDefault());
                // Centers each initial vertically between the month band and the top of the grid.
                int labelY = (int) ((dayNumBarHeight - monthLabelHeight) / 2 - (weekdayPaint.descent()+weekdayPaint.ascent())/2) + monthLabelHeight;
                canvas.drawText(label, i*dayBoxSize + 0 + dayBoxSize / 2, labelY, weekdayPaint);

                cal.add(Calendar.DAY_OF_YEAR, 1);
            }

            // draw divider
            canvas.drawLine(0, monthLabelHeight, width, monthLabelHeight, gridPaint);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Lays dots in rows spaced 2.5 radii apart, center to center, starting at y. It draws nothing
     * if the first row would reach the box bottom.
     */
    private void drawEvents(Canvas canvas, Rect box, int y, EventRepository repo, Date date) {
        if (y + visitRadius >= box.bottom) {
            return;
        }
        Set<EvEvent> events = repo.getEventsOnDay(date);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());

        // For example, a 100 px box with radius 8 gives (100 + 4) / 20 = 5.2, so five dots per
        // row.
        int visitsPerRow = (int) ((box.width()+visitRadius/2) / (visitRadius * 2.5f));
        int startOffset = visitRadius;
        // A short single row is centered instead. Three dots in that box start at 8 + (100 - 60 -
        // 4) / 2 = 26.
        if(events.size() < visitsPerRow) {
            startOffset = (int) (startOffset + ((box.width() - events.size()*visitRadius*2.5f - visitRadius/2) / 2f));
        }
        int textCenterX = (box.left + startOffset);

        int textCenterY = y;

        for(EvEvent event : events) {
            int color = MilestoneSelectionListener.getEventColor(event);
            eventPaint.setColor(color);
            canvas.drawCircle( textCenterX, textCenterY,visitRadius, eventPaint);

            textCenterX = (int) (textCenterX + visitRadius * 2.5f);
            // The row wraps when the next dot would touch the right edge. Later rows restart at
            // the left edge rather than centered, and drawing stops once a row would reach the
            // bottom.
            if (textCenterX + visitRadius >= box.right) {
                textCenterY = (int) (textCenterY + visitRadius * 2.5);
                textCenterX = box.left + visitRadius;
                if (textCenterY + visitRadius >= box.bottom) {
                    break;
                }
            }
        }
    }

    /**
     * The date is the bound date if set, else the fragment's current date when a fragment is
     * attached, else now.
     */
    private Date getDate() {
        if(date != null) {
            return date;
        } else if(controller != null) {
            return CalendarMonthFragment.getCurrentDate();
        } else {
            return new Date();
        }
    }
}
