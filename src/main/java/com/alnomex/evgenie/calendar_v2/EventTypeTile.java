package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * A bar over the day columns for an event of type "Event", from its first to its last day, in the
 * row above the hours; the pager moves it as the days scroll. A long press consults the event.
 */
public class EventTypeTile extends StaticEventTile {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    public EventTypeTile(Context context) {
        super(context);
    }

    final void bind(NativeCalendarDayFragment fragment, CalendarVisitEventsContainer container, EvEvent event, Date firstDate, int row) {
        this.event = event;
        int dayWidth = fragment.pager.getDayWidth();
        int height = (int) getResources().getDimension(R.dimen.calendar_event_visit_tile_height);
        int startDay = daysFrom(firstDate, event.getStart());
        int endDay = daysFrom(firstDate, new Date(Math.max(event.getStart().getTime(), event.getEnd().getTime() - 1)));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dayWidth * (endDay - startDay + 1), height);
        params.leftMargin = (int) getResources().getDimension(R.dimen.calendar_time_width) + startDay * dayWidth;
        params.topMargin = row * (height + (int) getResources().getDimension(R.dimen.calendar_event_visit_tile_top_margin));
        setLayoutParams(params);
        setOnLongClickListener(v -> {
            fragment.onVisitLongPressed(this.event);
            return true;
        });
    }

    private static int daysFrom(Date first, Date date) {
        Calendar from = Calendar.getInstance();
        from.setTime(first);
        GeneralUtils.truncateToDay(from);
        Calendar to = Calendar.getInstance();
        to.setTime(date);
        GeneralUtils.truncateToDay(to);
        return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / (double) DAY);
    }
}
