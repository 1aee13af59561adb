package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One event in a day column of the day view. The day container links the tiles whose hours overlap
 * and gives each a column; the tile then widens over the free columns on its right. A tap copies
 * the event for a paste (day mode) or picks it up to drag (overview), a long press consults it.
 */
public class EventTile2 extends StaticEventTile {

    private static final long HOUR = 60 * 60 * 1000L;

    double offsetHours;
    double durationHours;
    int column = -1;
    int columnEnd = -1;
    int maxColumns = 1;
    boolean laidOut;
    final List<EventTile2> overlapping = new ArrayList<EventTile2>();

    private NativeCalendarDayFragment dayFragment;
    private CalendarDayContainer container;
    private boolean selected;
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EventTile2(Context context) {
        super(context);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        selectionPaint.setColor(0xFF000000);
    }

    /**
     * Places the event in the day: the hours from the day's start and the hours it lasts within
     * that day.
     */
    final void bind(NativeCalendarDayFragment dayFragment, CalendarDayContainer container, Date date, EvEvent event, boolean selected) {
        this.dayFragment = dayFragment;
        this.container = container;
        this.event = event;
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        GeneralUtils.truncateToDay(day);
        long dayStart = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_YEAR, 1);
        long start = Math.max(event.getStart().getTime(), dayStart);
        long end = Math.min(event.getEnd().getTime(), day.getTimeInMillis());
        offsetHours = (start - dayStart) / (double) HOUR;
        durationHours = Math.max(0, end - start) / (double) HOUR;
        EventTile2 pasted = ((CalendarActivityCallbacks) dayFragment.getActivity()).getSelectedTile();
        this.selected = selected || (pasted != null && pasted.event.getId().equals(event.getId()));
        setOnClickListener(v -> onTileClicked());
        setOnLongClickListener(v -> {
            if (!((CalendarActivityCallbacks) dayFragment.getActivity()).hasSelectedTile()) {
                dayFragment.onVisitLongPressed(this.event);
            }
            return true;
        });
        layoutTile();
    }

    private void onTileClicked() {
        if (!AbstractCalendarFragment.canEditEvent(event)) {
            return;
        }
        if (dayFragment.canPasteVisits()) {
            dayFragment.onTileCopied(this);
        } else if (dayFragment.canDragVisits()) {
            dayFragment.moveContainer.startMove(this);
        }
    }

    final void reset() {
        column = -1;
        columnEnd = -1;
        maxColumns = 1;
        laidOut = false;
        overlapping.clear();
    }

    final void addOverlap(EventTile2 tile) {
        if (!overlapping.contains(tile)) {
            overlapping.add(tile);
        }
    }

    final void setColumns(int columns) {
        maxColumns = Math.max(columns, columnEnd);
        laidOut = true;
    }

    /**
     * Widens the tile over the next columns as long as no overlapping tile holds them.
     */
    final void resolveOverlaps() {
        for (int c = Math.max(columnEnd, 0); c < maxColumns; c++) {
            for (EventTile2 other : overlapping) {
                if (other.column <= c && c < other.columnEnd) {
                    layoutTile();
                    return;
                }
            }
            columnEnd = c + 1;
        }
        layoutTile();
    }

    /**
     * Sizes the tile from its hours and columns; while visits can be dragged the hours follow the
     * same curve as the day's grid.
     */
    final void layoutTile() {
        if (dayFragment == null || container == null) {
            return;
        }
        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        int width = containerParams != null && containerParams.width > 0 ? containerParams.width : dayFragment.pager.getDayWidth();
        int first = Math.max(column, 0);
        int last = Math.max(columnEnd, first + 1);
        int columns = Math.max(maxColumns, last);
        int hourHeight = dayFragment.getHourHeight();
        int top = (int) (offsetHours * hourHeight);
        int bottom = (int) ((offsetHours + durationHours) * hourHeight);
        if (dayFragment.canDragVisits()) {
            int dayHeight = hourHeight * 24;
            int curvature = dayFragment.pager.getCurrentTimeY();
            top = (int) GeneralUtils.computeCurve(top, dayHeight, curvature);
            bottom = (int) GeneralUtils.computeCurve(bottom, dayHeight, curvature);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width * (last - first) / columns, Math.max(bottom - top, hourHeight / 4));
        params.leftMargin = width * first / columns;
        params.topMargin = top;
        setLayoutParams(params);
    }

    /**
     * The tiles of the same event in the other day columns shown.
     */
    final List<EventTile2> findSiblings() {
        List<EventTile2> siblings = new ArrayList<EventTile2>();
        for (int i = 0; i < dayFragment.pager.getChildCount(); i++) {
            View day = dayFragment.pager.getChildAt(i);
            if (day instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) day).getChildCount(); j++) {
                    View tile = ((ViewGroup) day).getChildAt(j);
                    if (tile != this && tile instanceof EventTile2 && ((EventTile2) tile).event.getId().equals(event.getId())) {
                        siblings.add((EventTile2) tile);
                    }
                }
            }
        }
        return siblings;
    }

    final void markSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    final void deselectSiblings() {
        for (EventTile2 sibling : findSiblings()) {
            sibling.markSelected(false);
        }
        markSelected(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected) {
            float inset = selectionPaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, selectionPaint);
        }
    }
}
