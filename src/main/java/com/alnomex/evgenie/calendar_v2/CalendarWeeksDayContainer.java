/*
 * Draws one day cell of a week calendar by hand on a RelativeLayout. The background reflects
 * selection or month parity, with the day number in the top-right corner, a month label on the
 * first of a month and a week number on the first day of a week. Below that, stacked rows show the
 * day's events from EventRepositoryHolder, placed in the row numbers the pager assigns so that
 * multi-day bars line up across neighbouring cells. bind must run before drawing because onDraw
 * and drawEvents read model and pager. Width and height come from onSizeChanged. Paints and sizes
 * are static and shared by every cell.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.EventRepository;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The layout for a single day in the calendar display.
 */
public class CalendarWeeksDayContainer extends RelativeLayout {

    private static final Logger LOG = LoggerFactory.getLogger(CalendarWeeksDayContainer.class);
    /**
     * Pixel spacings scaled by screen density once for the whole class: the cell padding, the gap
     * between event rows, the extra row height and the top offset of the first row.
     */
    private static final int padding = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 4);
    private static final int gap = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 2);
    private static final int spacing = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 4);
    private static final int dayTopOffset = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 8);
    private static final float strokeWidth = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 2);
    private static final int selectedDayColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_week_view_selected_day_background);
    private static final int evenMonthColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_even_month_background);
    private static final int oddMonthColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_odd_month_background);
    private static final int blueColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_color_blue);
    private static final int dayTextColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_month_day_text_color);
    private static final int notFilteredColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_visit_tile_not_filtered);
    private static final int eventMargin = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 2);
    /**
     * Formats the short month name used as the label on the first day of a month, in the device's
     * default locale.
     */
    private static final DateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    /**
     * Shared by every day cell. onDraw changes dayPaint's color on each draw and restores its text
     * size after drawing the month label, so no cell depends on another cell's leftover paint
     * state.
     */
    private static final Paint dividerPaint = new Paint();
    private static final Paint selectedPaint = new Paint();
    private static final Paint evenMonthPaint;
    private static final Paint oddMonthPaint;
    private static final Paint todayPaint;
    private static final Paint morePaint;
    /**
     * Assigned once in the static block below, from dimension resources or from the fallback
     * values.
     */
    private static int dayTextSize;
    private static int monthTextSize;
    private static int visitTextSize;
    private static int moreLabelMargin;
    private static String moreText;
    private static final int weekNumberTextSize;
    private static final Paint dayPaint;
    private static final Paint weekNumberPaint;
    private static final Paint eventTextPaint;

    /**
     * Cell size in pixels as stored by onSizeChanged. Both are 0 until the first layout, so
     * drawing before then covers nothing.
     */
    private int width;
    private int height;

    /**
     * Paint for the event dots and lines.
     */
    private Paint eventPaint;
    /**
     * Scratch rectangle reused by every text measurement in this cell; its contents are only
     * meaningful right after a getTextBounds call.
     */
    private Rect textBounds;

    /**
     * The shared state of the calendar view.
     */
    SelectedDayFragment model;
    /**
     * The pager this day belongs to.
     */
    CalendarWeeksPager pager;
    /**
     * The actual date this is showing.
     */
    Date date;

    /**
     * Initialize the statics.
     */
    static {
        // Builds the class-wide paints. Sizes and colors come from resources when the application
        // context exists.
        selectedPaint.setColor(selectedDayColor);
        selectedPaint.setAntiAlias(true);

        evenMonthPaint = new Paint();
        evenMonthPaint.setColor(evenMonthColor);
        evenMonthPaint.setAntiAlias(true);

        oddMonthPaint = new Paint();
        oddMonthPaint.setColor(oddMonthColor);
        oddMonthPaint.setAntiAlias(true);

        todayPaint = new Paint();
        todayPaint.setAntiAlias(true);
        todayPaint.setStyle(Paint.Style.FILL);

        morePaint = new Paint();
        morePaint.setAntiAlias(true);

        // Without an application context, fixed density-scaled sizes and the literal "more" label
        // are used instead of resources.
        if (null != EvgenieApplication.getAppContext()) {
            dayTextSize = (int) EvgenieApplication.getAppContext()
                    .getResources().getDimension(R.dimen.calendar_weeks_view_day_text_size);
            monthTextSize = (int) EvgenieApplication.getAppContext()
                    .getResources().getDimension(R.dimen.calendar_weeks_view_month_text_size);
            visitTextSize = (int) EvgenieApplication.getAppContext()
                    .getResources().getDimension(R.dimen.calendar_weeks_view_visit_text_size);
            moreLabelMargin = (int) EvgenieApplication.getAppContext()
                    .getResources().getDimension(R.dimen.calendar_weeks_view_more_label_left_margin);
            dividerPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_darker_gray));
            todayPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_today_circle));
            morePaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_today_circle));
            moreText = EvgenieApplication.getAppContext().getResources().getString(R.string.more);
        } else {
            dayTextSize = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 20);
            monthTextSize = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 20);
            visitTextSize = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 12);
            moreLabelMargin = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 18);
            moreText = "more";
        }
        // Week numbers are drawn at half the day-number size; with dayTextSize 20 the cast gives
        // 10.
        weekNumberTextSize = (int) (dayTextSize * 0.5);

        dayPaint = new Paint();
        dayPaint.setAntiAlias(true);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextSize(dayTextSize);

        weekNumberPaint = new Paint();
        weekNumberPaint.setAntiAlias(true);
        weekNumberPaint.setTextSize(weekNumberTextSize);

        // The "+N more" label is 90% of the event text size, so a visitTextSize of 20 gives 18.
        morePaint.setTextSize(visitTextSize * 0.9f);

        eventTextPaint = new Paint();
        eventTextPaint.setAntiAlias(true);
        eventTextPaint.setTextSize(visitTextSize);
    }

    /**
     * Basic constructor.
     *
     * @param context The context we are in.
     */
    public CalendarWeeksDayContainer(Context context) {
        super(context);

        // ViewGroups skip onDraw by default. Clearing this flag is what makes the custom drawing
        // in onDraw run; each constructor does the same.
        setWillNotDraw(false);
        initPaints();
    }

    /**
     * Attribute set constructor.
     *
     * @param context The context we are in.
     * @param attrs   The attributes.
     */
    public CalendarWeeksDayContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
        initPaints();
    }

    /**
     * Attribute set constructor.
     *
     * @param context      The context we are in.
     * @param attrs        The attributes.
     * @param defStyleAttr The style.
     */
    public CalendarWeeksDayContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);
        initPaints();
    }

    /**
     * Set up the paints we need.
     */
    private void initPaints() {
        // The event paint is per instance because getEventPaint recolors it for every event drawn.
        eventPaint = new Paint();
        eventPaint.setStyle(Paint.Style.FILL);
        eventPaint.setStrokeWidth(strokeWidth);

        textBounds = new Rect();
    }

    /**
     * Tell the layout which data it shares with its siblings, and what page it represents.
     *
     * @param model The views data.
     * @param pager The pager, so the view can tell it when it has been pressed.
     * @param date  The date this represents.
     */
    final void bind(final SelectedDayFragment model, final CalendarWeeksPager pager, final Date date) {
        // onDraw and drawEvents depend on these three fields, so bind has to be called before the
        // cell is drawn.
        this.model = model;
        this.pager = pager;
        this.date = date;

        // The listeners read the fields through the outer instance at click time, so they act on
        // the values from the most recent bind.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarWeeksDayContainer.this.pager.select(CalendarWeeksDayContainer.this.date, v);
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press asks for an event nature, then opens the event editor in creation
                // mode, starting on this cell's day.
                UiHelper.showEventNatureDialog(CalendarWeeksDayContainer.this.model.getActivity(), new UiHelper.NatureChoiceListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle extras = new Bundle();
                        extras.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionCreating");
                        extras.putInt("com.alnomex.evgenie.EXTRA_NATURE", getSelectedType());

                        // The start time is this cell's date combined with the current hour,
                        // rounded by GeneralUtils.withCurrentHourRounded.
                        Calendar instance = Calendar.getInstance();
                        instance.setTime(CalendarWeeksDayContainer.this.date);
                        extras.putLong("com.alnomex.evgenie.EXTRA_START_DATE",
                                GeneralUtils.withCurrentHourRounded(instance).getTime());

                        EventDetailActivity.startFromFragment(CalendarWeeksDayContainer.this.model.getActivity(), CalendarWeeksDayContainer.this.model, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, -1);
                    }
                });
                // Returning true consumes the long press, so the ordinary click handler does not
                // also select the day.
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Cached for onDraw and the draw helpers, which all read these fields instead of calling
        // getWidth and getHeight.
        this.width = width;
        this.height = height;

        super.onSizeChanged(width, height, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            // Local copies of the size are taken for the header drawing; drawEvents and the
            // divider read the fields again.
            int width = this.width;
            int height = this.height;
            try {
                Calendar calendar = Calendar.getInstance();
                // Chooses the day to show: the bound date, then the fragment's selected date when
                // a model is set, then today.
                calendar.setTime(null != date ? date : null != model ? SelectedDayFragment.getSelectedDate() : new Date());
                Date startingDate = calendar.getTime();
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                calendar.setTime(startingDate);

                Paint paint;
                // The selected day wins over month shading. Calendar.MONTH counts from 0, so
                // January (0) gets the even-month paint and February (1) the odd one, which
                // alternates shading between consecutive months.
                if (null != model.selectedDate && model.selectedDate.equals(date)) {
                    paint = selectedPaint;
                } else if (calendar.get(Calendar.MONTH) % 2 == 0) {
                    paint = evenMonthPaint;
                } else {
                    paint = oddMonthPaint;
                }

                Calendar soCalendar = Calendar.getInstance();
                soCalendar.setTime(SelectedDayFragment.getSelectedDate());

                Paint dayPaint = CalendarWeeksDayContainer.dayPaint;
                // Day numbers in the same year and month as the fragment's selected date are drawn
                // blue, and all others in the normal day text color.
                if ((calendar.get(Calendar.YEAR) == soCalendar.get(Calendar.YEAR) &&
                        calendar.get(Calendar.MONTH) == soCalendar.get(Calendar.MONTH))) {
                    dayPaint.setColor(blueColor);
                } else {
                    dayPaint.setColor(dayTextColor);
                }
                canvas.drawRect(0, 0, width + 0, height, paint);

                String day = "" + calendar.get(Calendar.DAY_OF_MONTH);

                dayPaint.getTextBounds(day, 0, day.length(), textBounds);
                // dayPaint is centre-aligned, so textWidth is the centre x of the number and
                // textHeight its baseline. With width 100, a number measuring 20 and padding 4,
                // the centre lands at 76 and the text spans 66 to 86.
                int textHeight = padding + dayTextSize;
                int textWidth = (int) (width - dayPaint.measureText(day) - padding);
                if (AppUtils.isToday(this.date)) {
                    // ascent is negative, so baseline plus half of (descent + ascent) is the
                    // vertical middle of the glyphs. The today circle is centred there with a
                    // radius of 0.7 times the day text size, and the number is drawn over it in
                    // white before the previous color is restored.
                    canvas.drawCircle(textWidth, textHeight + (dayPaint.descent() + dayPaint.ascent()) / 2, 1.4f * dayTextSize / 2, todayPaint);
                    int color = dayPaint.getColor();
                    dayPaint.setColor(Color.WHITE);
                    canvas.drawText(day, textWidth, textHeight, dayPaint);
                    dayPaint.setColor(color);
                } else {
                    canvas.drawText(day, textWidth, textHeight, dayPaint);
                }
                if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                    String month = monthFormat.format(calendar.getTime());
                    // The month label goes to the left of the day number. Its shift is measured at
                    // the day text size, including a trailing space, before the paint is switched
                    // to the month size, and the size is reset afterwards for the next draw.
                    textWidth = (int) (textWidth - dayPaint.measureText(month + " "));
                    dayPaint.setTextSize(monthTextSize);
                    canvas.drawText(month, textWidth, textHeight, dayPaint);
                    dayPaint.setTextSize(dayTextSize);
                }

                // On the first day of a week the week number is drawn at the left edge, except
                // when that day is the 1st of a month, which carries the month label instead.
                if (GeneralUtils.isFirstDayOfWeek(calendar) && calendar.get(Calendar.DAY_OF_MONTH) != 1) {
                    canvas.drawText("" + calendar.get(Calendar.WEEK_OF_YEAR), 0, textHeight, weekNumberPaint);
                }
            } catch (Exception e) {
                // A failure in the header only skips the rest of the header; events and the
                // divider are still drawn.
                LOG.error(e.getMessage(), e);
            }
            drawEvents(canvas, EventRepositoryHolder.getInstance(), date);
            // The divider is drawn last, one pixel below the top edge, so it stays above the
            // background and the events.
            canvas.drawLine(0, 0 + 1, this.width, 0 + 1, dividerPaint);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void drawEvents(Canvas canvas, EventRepository eventRepository, Date date) {
        try {
            int height = this.height;
            // Slots are sized by the larger of this day's event count and the pager's event list.
            // Pager column numbers index into the whole list, so a column can be higher than the
            // number of events on this day.
            Set<EvEvent> events = eventRepository.getEventsOnDay(date);
            ArrayList<EvEvent> visitsWithoutColumns = new ArrayList<EvEvent>();

            List<EvEvent> visits = this.pager.getEvents();
            EvEvent[] visitsByColumn = (null != visits) ? new EvEvent[Math.max(events.size(), visits.size())] : new EvEvent[events.size()];
            for (EvEvent visit : events) {
                if (!visit.isEvent()) {
                    visitsWithoutColumns.add(visit);
                    continue;
                }
                // Only items whose isEvent is true take the column the pager assigned. One with no
                // column gets no slot, is not drawn, and counts toward the "+N more" label. A
                // column at or past the array length throws, and the catch below skips all events
                // for the day.
                Integer column = this.pager.eventColumns.get(visit.getId());
                if (null != column) {
                    visitsByColumn[column] = visit;
                }
            }

            // Items without a fixed column fill the free slots in order
            if (visitsWithoutColumns.size() > 0) {
                // Other items fill empty slots from the top in order. If there are more of them
                // than free slots, the rest are not drawn and count toward "+N more".
                for (int i = 0; i < visitsByColumn.length; i++) {
                    if (null == visitsByColumn[i]) {
                        visitsByColumn[i] = visitsWithoutColumns.get(0);
                        visitsWithoutColumns.remove(0);
                        if (visitsWithoutColumns.size() == 0) {
                            break;
                        }
                    }
                }
            }

            Paint dayPaint = CalendarWeeksDayContainer.dayPaint;
            // Row height. For non-negative spacing the first term wins: visitTextSize 24 with
            // spacing 4 gives 28, against 2 * 12 = 24.
            int dividerHeight = Math.max(visitTextSize + spacing, 2 * (visitTextSize / 2));

            // The first row starts below the day number. Subtracting (descent + ascent), which is
            // negative, adds roughly the glyph height, and dayTopOffset adds a fixed gap.
            int textPadding = (int) (dayTextSize - (dayPaint.descent() + dayPaint.ascent())) + dayTopOffset;
            int offset = textPadding;
            int count = 0;
            for (int i = 0; i < visitsByColumn.length; i++) {
                EvEvent event = visitsByColumn[i];
                if (null != event) {
                    if (event.isEvent()) {
                        // Single-day events are framed by dots. A multi-day event on its start day
                        // gets dot, title and a line to the edge. On its end day it gets a bar,
                        // titled only if it began in an earlier week. On days in between it is a
                        // bare line across the cell. Items whose isEvent is false get a dot and
                        // title.
                        if (GeneralUtils.isSameDay(event.getStart(), event.getEnd())) {
                            drawSingleDayEvent(canvas, event, offset);
                        } else if (!GeneralUtils.isSameDay(date, event.getStart())) {
                            if (GeneralUtils.isSameDay(date, event.getEnd())) {
                                if (GeneralUtils.isSameWeek(event.getStart(), event.getEnd())) {
                                    drawEventBar(canvas, event, offset, false);
                                } else {
                                    drawEventBar(canvas, event, offset, true);
                                }
                            } else {
                                int centerY = offset + (int) (dividerHeight / 2.0);
                                canvas.drawLine(0, centerY, width, centerY, getEventPaint(event));
                            }
                        } else {
                            drawEvent(canvas, (float) (dividerHeight / 2.0), dividerHeight, event, offset);
                        }
                    } else {
                        drawEvent(canvas, (float) (dividerHeight / 2.0), dividerHeight, event, offset);
                    }
                    count++;
                }
                // Empty slots still advance the offset, so a row number maps to the same height in
                // every cell of the week. A row is drawn only while it fits, apart from the first
                // one.
                offset += (gap + dividerHeight);
                if (offset + dividerHeight > height) {
                    break;
                }
            }
            // With 5 events on the day and 3 drawn, the label reads "+2 " followed by moreText.
            if (count < events.size()) {
                String more = "+" + (events.size() - count) + " " + moreText;
                morePaint.getTextBounds(more, 0, more.length(), textBounds);
                // The label's y centres it vertically on a row one step above the first event row,
                // in the band beside the day number, using the measured text height.
                canvas.drawText(more, moreLabelMargin, textPadding - dividerHeight - gap + (dividerHeight / 2) + (textBounds.bottom - textBounds.top) / 2, morePaint);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private Paint getEventPaint(EvEvent visit) {
        // Events that SelectedDayFragment.canEditEvent rejects are greyed with the not-filtered
        // color. The single shared eventPaint is recolored here, so callers draw with it before
        // asking for another event's paint.
        if (SelectedDayFragment.canEditEvent(visit)) {
            eventPaint.setColor(MilestoneSelectionListener.getEventColor(visit));
        } else {
            eventPaint.setColor(notFilteredColor);
        }
        return eventPaint;
    }

    private void drawEventBar(Canvas canvas, EvEvent visit, int y, boolean left) {
        int width = this.width;
        // Same row height as dividerHeight in drawEvents, recomputed here. The title is prefixed
        // with a space and trimmed to the width left after both margins and one dot diameter.
        int height = Math.max(visitTextSize + spacing, 2 * (visitTextSize / 2));
        int availableWidth = width - (eventMargin * 2);
        eventTextPaint.getTextBounds(visit.getTitle(), 0, visit.getTitle().length(), textBounds);
        String title = AppUtils.ellipsize(" " + visit.getTitle(), availableWidth - (2 * (visitTextSize / 2)), eventTextPaint);

        // Baseline that centres the text vertically in the row, using the same ascent and descent
        // rule as the today circle.
        int j = (int) (height / 2.0 - (eventTextPaint.descent() + eventTextPaint.ascent()) / 2) + y;
        Paint curvePaint = getEventPaint(visit);
        // When left is true, the bar ends a multi-day event that began in an earlier week. Its
        // title sits just before the closing dot on the right, and the line runs in from the left
        // edge to where the title starts.
        if (left) {
            float titleWidth = eventTextPaint.measureText(title);
            // Title start x: for width 100, title 40, eventMargin 2 and visitTextSize 12, this
            // gives 100 - 40 - 4 - 12 = 44.
            int startX = (int) (width + 0 - titleWidth - (eventMargin * 2) - (2 * (visitTextSize / 2)));
            canvas.drawCircle(width - (eventMargin + (visitTextSize / 2)), y + height / 2.0f, visitTextSize / 2, curvePaint);
            if (SelectedDayFragment.canEditEvent(visit)) {
                canvas.drawText(title, startX, j, eventTextPaint);
            }
            int centerY = y + (int) (height / 2.0);
            if (SelectedDayFragment.canEditEvent(visit)) {
                canvas.drawLine(0, centerY, startX, centerY, curvePaint);
            } else {
                // Without a visible title, the line runs up to the left edge of the closing dot.
                canvas.drawLine(0, centerY, (width - eventMargin) - (2 * (visitTextSize / 2)), centerY, curvePaint);
            }
        } else {
            // For an event that started earlier in the same week, the start cell already showed
            // the title, so only a line from the left edge and the closing dot are drawn.
            canvas.drawCircle(width - eventMargin - (visitTextSize / 2), y + height / 2.0f, visitTextSize / 2, curvePaint);
            int centerY = y + (int) (height / 2.0);
            canvas.drawLine(0, centerY, width - eventMargin, centerY, curvePaint);
        }
    }

    /**
     * Draws an event that starts and ends on the same day: a dot, the title, a line and a closing dot.
     */
    private void drawSingleDayEvent(Canvas canvas, EvEvent visit, int offset) {
        int width = this.width;
        int height = Math.max(visitTextSize + spacing, 2 * (visitTextSize / 2));
        int availableWidth = width - (eventMargin * 2);
        eventTextPaint.getTextBounds(visit.getTitle(), 0, visit.getTitle().length(), textBounds);
        String title = AppUtils.ellipsize(" " + visit.getTitle(), availableWidth - (2 * (visitTextSize / 2)), eventTextPaint);
        int j = (int) (height / 2.0 - (eventTextPaint.descent() + eventTextPaint.ascent()) / 2) + offset;
        Paint eventPaint = getEventPaint(visit);
        // Opening dot at the left margin, with the title after it only for editable events. The
        // line starts after the dot, the title width (zero when no title) and one margin, and runs
        // to the closing dot at the right margin.
        canvas.drawCircle(eventMargin + (visitTextSize / 2), offset + height / 2.0f, visitTextSize / 2, eventPaint);
        if (SelectedDayFragment.canEditEvent(visit)) {
            canvas.drawText(title, eventMargin + (2 * (visitTextSize / 2)), j, eventTextPaint);
        }
        float titleWidth = SelectedDayFragment.canEditEvent(visit) ? eventTextPaint.measureText(title) : 0.0f;
        int k = offset + (int) (height / 2.0);
        canvas.drawLine(2 * (visitTextSize / 2) + (titleWidth + eventMargin), k, width - eventMargin, k, eventPaint);
        canvas.drawCircle(width - eventMargin - (visitTextSize / 2), offset + height / 2.0f, visitTextSize / 2, eventPaint);
    }

    private void drawEvent(Canvas canvas, float y, int height, EvEvent visit, int offset) {
        int width = this.width;
        // The height argument is replaced with the row height here, while y, half of that height,
        // positions the dot centre relative to offset.
        height = Math.max(visitTextSize + spacing, 2 * (visitTextSize / 2));
        int availableWidth = width - (eventMargin * 2);
        eventTextPaint.getTextBounds(visit.getTitle(), 0, visit.getTitle().length(), textBounds);
        String title = AppUtils.ellipsize(" " + visit.getTitle(), availableWidth - (2 * (visitTextSize / 2)), eventTextPaint);
        float titleWidth = eventTextPaint.measureText(title);
        int j = (int) (height / 2.0 - (eventTextPaint.descent() + eventTextPaint.ascent()) / 2) + offset;
        Paint eventPaint = getEventPaint(visit);
        // Dot and title at the left. Items whose isEvent is true also get a line from after the
        // title to the right edge, which continues into the next day's cell on a multi-day event's
        // start day.
        canvas.drawCircle(eventMargin + (visitTextSize / 2), offset + y, visitTextSize / 2, eventPaint);
        if (SelectedDayFragment.canEditEvent(visit)) {
            canvas.drawText(title, eventMargin + (2 * (visitTextSize / 2)), j, eventTextPaint);
        }
        if (visit.isEvent()) {
            int k = offset + (int) (height / 2.0);
            // The title width is measured for every item but only shifts the line start when the
            // title was actually drawn, which is the editable case.
            float x = (float) (eventMargin + (2 * (visitTextSize / 2))) + (SelectedDayFragment.canEditEvent(visit) ? titleWidth : 0);
            canvas.drawLine(x, k, width, k, eventPaint);
        }
    }
}
