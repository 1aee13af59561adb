/*
 * Loads the non-plain events for a day span starting at a day offset on a background AsyncTask and
 * shows one EventTypeTile per event as its children. loadEvents starts the task, queryEvents runs
 * the repository lookup off the UI thread, and onPostExecute swaps the tiles in and tells the day
 * fragment when the tile count changed. computeTilesHeight gives the height the current tiles take
 * up.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarVisitEventsContainer extends RelativeLayout {

    private static final Logger logger = LoggerFactory.getLogger(CalendarVisitEventsContainer.class);
    /**
     * At most one load runs at a time; a new task is created only when none exists or the previous
     * one has finished.
     */
    private AsyncTask<Date, Void, Set<EvEvent>> loadTask;
    /**
     * Day fragment that owns the tiles; while it is null, loaded events are not shown.
     */
    private NativeCalendarDayFragment listener;

    public CalendarVisitEventsContainer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public CalendarVisitEventsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CalendarVisitEventsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }


    public final void setListener(NativeCalendarDayFragment listener) {
        this.listener = listener;
    }

    public final void loadEvents(int dayOffset){
        // Calls made while a load is still running are dropped, not queued, so the tiles show the
        // span of the first request.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new AsyncTask<Date, Void, Set<EvEvent>>() {

                public Date startDate;
                public Date endDate;

                @Override
                protected final Set<EvEvent> doInBackground(Date... params) {
                    return queryEvents(params);
                }

                @Override
                protected final void onPostExecute(Set<EvEvent> result) {
                    try {
                        if (listener != null) {
                            // Tiles are built before removeAllViews, so if iterating a null result
                            // throws, the error is logged and the old tiles stay; each tile gets
                            // its index in the result set.
                            ArrayList<EventTypeTile> eventTiles = new ArrayList<>();
                            int i = 0;
                            for (EvEvent event : result) {
                                EventTypeTile tile = new EventTypeTile(getContext());
                                tile.bind(listener, CalendarVisitEventsContainer.this, event, endDate, i++);
                                eventTiles.add(tile);
                            }

                            int oldCount = getChildCount();
                            removeAllViews();

                            for (EventTypeTile tile : eventTiles) {
                                addView(tile);
                            }
                            // Only a change in count changes computeTilesHeight, so the host
                            // re-measures only then.
                            if (oldCount != eventTiles.size()) {
                                listener.onHourHeightRefresh();
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected final void onPreExecute() {
                    super.onPreExecute();
                }

                private Set<EvEvent> queryEvents(Date[] params) {
                    Set<EvEvent> events = null;
                    try {
                        // endDate takes the first parameter, the span start from loadEvents, and
                        // startDate takes the second, its end. The query runs from the first date
                        // to the second, truncated by GeneralUtils.truncateToDay and moved one day
                        // later.
                        endDate = params[0];
                        startDate = params[1];
                        Calendar startCal = Calendar.getInstance();
                        startCal.setTime(startDate);
                        GeneralUtils.truncateToDay(startCal);
                        startCal.add(Calendar.DAY_OF_YEAR, 1);
                        events = EventRepositoryHolder.getInstance().getNonPlainEventsBetween(endDate, startCal.getTime());

                    } catch (Exception e) {
                        // A failed lookup returns null, which onPostExecute handles without
                        // removing the current tiles.
                        logger.error(e.getMessage(), e);
                    }
                    return events;
                }
            };

            Date startDate = CalendarDayPager.DayDateHelper.dateAt(dayOffset);
            // 86400000 ms is one day, so a span of 3 ends three days after the start; the dates go
            // to the task in that order.
            Date endDate = new Date(startDate.getTime() + 86400000L * NativeCalendarDayFragment.getDaySpan());
            loadTask.execute(startDate, endDate);
        }
    }

    /**
     * Tile heights plus one margin between each pair. Example: 40 px tiles, a 4 px margin and 3
     * tiles give 120 + 8 = 128, and no tiles give 0. Each dimension is cast to int before
     * multiplying.
     */
    public final int computeTilesHeight() {
        int numberVisitEvents = getChildCount();
        int height = (int) getResources().getDimension(R.dimen.calendar_event_visit_tile_height) * numberVisitEvents;
        if (numberVisitEvents > 0) {
            height += (int) getResources().getDimension(R.dimen.calendar_event_visit_tile_top_margin) * (numberVisitEvents - 1);
        }
        return height;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }
}
