/*
 * Shows a horizontal row of CalendarDayViewHeader items, one per day of CalendarDayPager. A
 * position maps to a date by adding that many days to CalendarDayPager.firstDayCalendar, and the
 * item count equals CalendarDayPager.pageCount, so positions line up with the day pages. Nothing
 * is shown until setController installs the layout manager and adapter. The view does not consume
 * touches itself.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;

public class CalendarDaysHeaderPager extends RecyclerView {

    private NativeCalendarDayFragment controller;
    private HeaderAdapter adapter;

    public CalendarDaysHeaderPager(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public CalendarDaysHeaderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CalendarDaysHeaderPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are returned unconsumed rather than handled by RecyclerView's own touch
        // handling.
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Must be called with a fragment attached to an activity, since the activity is the context
     * for the layout manager and every header. Each call builds a fresh layout manager and
     * adapter.
     */
    public final void setController(NativeCalendarDayFragment controller) {
        this.controller = controller;
        LinearLayoutManager layoutManager=new LinearLayoutManager(this.controller.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        setLayoutManager(layoutManager);
        adapter = new HeaderAdapter(this.controller.getActivity());
        setAdapter(adapter);
    }

    public final class HeaderAdapter extends RecyclerView.Adapter {
        private Context context;

        @Override
        public final int getItemCount() {
            // Matches the day pager's page count so each header position has a matching day page.
            return CalendarDayPager.pageCount;
        }

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Layout params are left unset here; bind sets the width once the date is known.
            CalendarDayViewHeader header = new CalendarDayViewHeader(controller.getActivity());
            return new HeaderViewHolder(header);
        }

        @Override
        public final void onBindViewHolder(ViewHolder holder, int position) {
            CalendarDayViewHeader header = ((HeaderViewHolder)holder).getHeader();
            // Works on a copy so the shared firstDayCalendar is never shifted. Position 3, for
            // example, is first day plus 3 days, and add carries over month and year ends.
            Calendar c = Calendar.getInstance();

            c.setTimeInMillis(CalendarDayPager.firstDayCalendar.getTimeInMillis());
            c.add(Calendar.DAY_OF_YEAR, position);
            Date date = c.getTime();

            header.bind(controller, date);
        }

        public HeaderAdapter(Context context) {
            this.context = context;
        }
    }

    /**
     * Holds a typed reference so onBindViewHolder can reach the header without casting the item
     * view.
     */
    public final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(CalendarDayViewHeader header) {
            super(header);
            this.header = header;
        }

        private final CalendarDayViewHeader header;

        public final CalendarDayViewHeader getHeader() {
            return header;
        }
    }

}
