/*
 * Layout that hosts one day's event tiles and paints shaded bands above and below the day's
 * bounds. bindDay sizes it a day column wide and 24 hours tall, then on the UI thread rebuilds one tile
 * per repository entry whose isEvent is false. Tiles whose time ranges overlap are linked both
 * ways; each then takes the lowest column free among its neighbours, and the column counts are
 * settled from the highest column down before every tile resolves its overlaps. createTile hands
 * dayFragment and date to each tile, so bindDay must set them first.
 */
package com.alnomex.evgenie.calendar_v2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Day Frame Layout. Hosts tiles. */
public class CalendarDayContainer extends RelativeLayout {
    /**
     * Text size for labelPaint, read once per class load from the day-label dimension when an
     * application context exists.
     */
    private static float dayLabelTextSize = 20;
    static {
        if (EvgenieApplication.getAppContext() != null) {
            dayLabelTextSize = EvgenieApplication.getAppContext().getResources().getDimension(
                    R.dimen.calendar_day_view_day_label_text_size);
        } else {
            dayLabelTextSize = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 12);
        }
    }

    private Paint labelPaint;

    public CalendarDayContainer(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; clearing the flag lets onDraw paint the shading
        // bands.
        setWillNotDraw(false);
        initPaints();
    }

    public CalendarDayContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initPaints();
    }

    public CalendarDayContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        initPaints();
    }

    private void initPaints() {
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(dayLabelTextSize);
    }
    
    /**
     * Set by bindDay; onDraw falls back to fixed 100 px bands while it is null.
     */
    NativeCalendarDayFragment dayFragment;
    private int scrollOffset;
    Date date;
    final void bindDay(NativeCalendarDayFragment dayFragment, Date date) {
        try {
            this.dayFragment = dayFragment;
            // Each bind starts with scrollOffset 0 and selectedIndex -1.
            scrollOffset = 0;
            this.date = date;
            selectedIndex = -1;
            // Height is the fragment's hour height times 24, so 40 px per hour gives a 960 px day;
            // a failure here is logged and the tile rebuild below still runs.
            setLayoutParams(new ViewGroup.LayoutParams(dayFragment.pager.getDayWidth(), dayFragment.getHourHeight() * 24));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        try {
            // The rebuild goes through runOnUiThread because it removes and adds child views; if
            // getActivity() returns null nothing is rebuilt and the old tiles stay.
            Activity activity = this.dayFragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Old tiles are removed first, so rebinding to another date leaves
                            // none from the previous day.
                            removeAllViews();
                            Set<EvEvent> events = EventRepositoryHolder.getInstance().getEventsOnDay(CalendarDayContainer.this.date);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(CalendarDayContainer.this.date);
                            ArrayList<EventTile2> tiles = new ArrayList<EventTile2>();
                            for (EvEvent e : events) {
                                // Only entries whose isEvent() is false get a tile; the others get
                                // no view here.
                                if (!e.isEvent()) {
                                    EventTile2 eventTile = createTile(e);
                                    tiles.add(eventTile);
                                }
                            }
                            // Every tile is reset before any overlap linking starts.
                            for (int i = 0; i < tiles.size(); i++) {
                                tiles.get(i).reset();
                            }

                            // first loop: link overlapping tiles
                            boolean complexAlign = false;
                            // Each unordered pair is tested once, since j stays below i, and then
                            // linked in both directions.
                            for (int i = 0; i < tiles.size(); i++) {
                                EventTile2 a = tiles.get(i);
                                for (int j = 0; j < i; j++) {
                                    EventTile2 b = tiles.get(j);
                                    double aEnd = a.offsetHours + a.durationHours;
                                    double bEnd = b.offsetHours + b.durationHours;

                                    // Ranges overlap when one starts inside the other, with
                                    // exclusive ends: offset 9 lasting 1 hour and offset 10
                                    // lasting 0.5 only touch, while offset 9 lasting 1.5 hours
                                    // does overlap offset 10.
                                    boolean overlap = (a.offsetHours >= b.offsetHours && a.offsetHours < bEnd) ||
                                            (b.offsetHours >= a.offsetHours && b.offsetHours < aEnd);

                                    if (overlap) {
                                        complexAlign = true;
                                        a.addOverlap(b);
                                        b.addOverlap(a);
                                    }
                                }
                            }
                            // With no overlap at all, no columns are assigned and resolveOverlaps
                            // is never called.
                            if (complexAlign) {
                                // Ordered by descending column with hash codes breaking ties, so
                                // first() always yields a tile in the highest remaining column.
                                SortedSet<EventTile2> tileSort = Collections.synchronizedSortedSet(new TreeSet<EventTile2>(new Comparator<EventTile2>() {
                                    @Override
                                    public int compare(EventTile2 ev1, EventTile2 ev2) {
                                        Integer column1 = ev1.column;
                                        Integer column2 = ev2.column;
                                        int result = column2.compareTo(column1);

                                        // break ties by hash code so tiles
                                        // in the same column are not discarded
                                        if (result == 0) {
                                            column1 = ev1.hashCode();
                                            column2 = ev2.hashCode();
                                            result = column2.compareTo(column1);
                                        }

                                        return result;
                                    }
                                }));

                                // flag columns
                                for (int i = 0; i < tiles.size(); i++) {
                                    // Tiles are visited in list order, so a tile only avoids
                                    // columns already chosen by earlier neighbours; a neighbour
                                    // with a negative column counts as unplaced.
                                    EventTile2 alignThis = tiles.get(i);
                                    SparseIntArray colsTaken = new SparseIntArray();

                                    // search neighbours
                                    for (int j = 0; j < alignThis.overlapping.size(); j++) {
                                        EventTile2 neighbour = alignThis.overlapping.get(j);

                                        if (neighbour.column >= 0) {
                                            colsTaken.put(neighbour.column, neighbour.column);
                                        }
                                    }

                                    // pick first available column
                                    int naturalColumn = 0;
                                    // Walks up from 0 to the first column absent from colsTaken,
                                    // e.g. neighbours in columns 0 and 2 give column 1; keys map
                                    // to themselves, so the -1 default only signals absence.
                                    while (colsTaken.get(naturalColumn, -1) != -1) {
                                        naturalColumn++;
                                    }
                                    alignThis.column = naturalColumn;
                                    // Each tile spans exactly one column at this point.
                                    alignThis.columnEnd = naturalColumn + 1;
                                    tileSort.add(alignThis);
                                }

                                // finally: assign maximum columns
                                while (tileSort.size() > 0) {
                                    // Highest columns are handled first; each tile not yet laidOut
                                    // passes setColumns the larger of its own column index and its
                                    // neighbours' maxColumns, and laidOut tiles are just dropped.
                                    EventTile2 tile = tileSort.first();
                                    if (!tile.laidOut) {
                                        int maxCols = tile.column;
                                        for (int k = 0; k < tile.overlapping.size(); k++) {
                                            EventTile2 neighbour = tile.overlapping.get(k);
                                            maxCols = neighbour.maxColumns > maxCols ? neighbour.maxColumns : maxCols;
                                        }
                                        tile.setColumns(maxCols);
                                    }
                                    // Removal uses the comparator, so it finds the tile only while
                                    // its column and hash code match the values it was added with.
                                    tileSort.remove(tile);
                                }

                                try {
                                    for (int i = 0; i < tiles.size(); i++) {
                                        final EventTile2 tile = tiles.get(i);
                                        // Already on the UI thread, runOnUiThread runs each task
                                        // at once; every tile's columns are set by now, and each
                                        // tile has its own catch so one failure does not stop the
                                        // others.
                                        CalendarDayContainer.this.dayFragment.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    tile.resolveOverlaps();
                                                } catch (Exception e) {
                                                    LOG.error(e.getMessage(), e);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    LOG.error(e.getMessage(), e);
                                }
                            }
                        } catch (Exception e) {
                            LOG.error(e.getMessage(), e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * The tile is bound to this container's current dayFragment and date; if binding or addView
     * throws, the error is logged and the tile is still returned to the caller.
     */
    final EventTile2 createTile(EvEvent event) {
        EventTile2 tile = new EventTile2(getContext());
        try {
            tile.bind(dayFragment, this, date, event, false);
            addView(tile);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        return tile;
    }

    /**
     * Class-wide default; the static block below replaces it with 16 scaled by
     * AppUtils.scaleByDensity when a context exists.
     */
    private static float hourHeight = 32;
    /**
     * Both stay 0 until onSizeChanged, so a draw before layout paints zero-width bands.
     */
    int viewWidth;
    private int viewHeight;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // size changed event raised when view dimensions are finally allocated
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    static final Logger LOG = LoggerFactory.getLogger(CalendarDayContainer.class);
    static {
        if (EvgenieApplication.getAppContext() != null) {
            hourHeight = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 16);
        } else {
            hourHeight = 32;
        }
    }

    /**
     * One shade Paint shared by all containers, coloured from CalendarColors once at class load.
     */
    private static final Paint shadePaint;
    static {
        shadePaint = new Paint();
        shadePaint.setAntiAlias(true);
        shadePaint.setColor(CalendarColors.getShadeColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            Calendar calendar = Calendar.getInstance();
            // Falls back to the shared calendar's date when bindDay has not set one.
            calendar.setTime(date != null ? date : SharedCalendar.getInstance().getDate());
            int dayStartS = 100;
            int dayFinishS = 100;
            if (dayFragment == null) {
            } else {
                // circ[0] becomes the height of the top band and circ[1] the bottom band's
                // distance from the bottom edge; e.g. a 960 px view with bounds 200 and 160 shades
                // 0 to 200 and 800 to 960.
                int[] circ = CalendarColors.getDayBounds(calendar, dayFragment == null ? 100f : dayFragment.getHourHeight());
                dayStartS = circ[0];
                dayFinishS = circ[1];
            }
            float topFade = dayStartS;
            float bottomFade = viewHeight - dayFinishS;

            // When visits can be dragged, both band edges go through GeneralUtils.computeCurve
            // with the full view height and the pager's curvature.
            if (dayFragment != null && dayFragment.canDragVisits()) {
                int dayShadowHeightOverall = viewHeight;
                topFade = (float) GeneralUtils.computeCurve(dayStartS, dayShadowHeightOverall, dayFragment.pager.getCurrentTimeY());
                bottomFade = (float) GeneralUtils.computeCurve(dayShadowHeightOverall - dayFinishS, dayShadowHeightOverall, dayFragment.pager.getCurrentTimeY());
            }

            canvas.drawRect(0, 0, viewWidth, topFade, shadePaint);
            canvas.drawRect(0, bottomFade, viewWidth, viewHeight, shadePaint);
        } catch (Exception e) {
        }
    }

    int selectedIndex;

    /**
     * Every child is cast to EventTile2; a child of another type throws, is logged, and the loop
     * goes on with the next one.
     */
    final void refreshTiles() {
        for (int i = 0; i < getChildCount(); i++) {
            try {
                EventTile2 tile = (EventTile2) getChildAt(i);
                tile.layoutTile();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
}
