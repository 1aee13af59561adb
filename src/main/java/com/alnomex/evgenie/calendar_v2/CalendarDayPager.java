/*
 * Shows one column per calendar day in a horizontal pager, from a fixed first day near epoch time
 * 0 to a fixed far-future last day, and paints an hour-label gutter and hour grid lines behind the
 * columns. Most methods need setFragment to have run first. It supplies the fragment that sizes
 * the view, installs the layout manager and adapter, links the header pager, and registers the
 * scroll and layout listeners. Every horizontal scroll is mirrored to the header pager and to
 * visit tiles, and a scroll that stops between days is snapped to a day boundary. Touch positions
 * recorded in drag or paste mode feed the curved row and column layout, and are reset to -1 when
 * no touch applies.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * recycler view implementation
 */
public class CalendarDayPager extends RecyclerView {
    private static final Logger logger = LoggerFactory.getLogger(CalendarDayPager.class);
    /**
     * Number of day pages the adapter reports, computed once from the last and first day calendars
     * by GeneralUtils.daysBetweenCalendars.
     */
    public static final int pageCount;
    static final Calendar firstDayCalendar;
    static final Calendar lastDayCalendar;

    /**
     * Base size of the hour labels; onDraw shrinks the label paint below this in drag mode and
     * restores it after each label.
     */
    private static float timeLabelTextSize;
    /**
     * Width in pixels of the hour-label gutter, subtracted from the page width before it is
     * divided among day columns.
     */
    private static int timeWidth;
    private final int minColHeight = (int) getContext().getResources().getDimension(R.dimen.calendar_weeks_view_min_col_height);

    /**
     * Minimum pointer movement per visible day span that counts as a new touch position in drag
     * mode; getZoomColumnWidth picks one.
     */
    private static float columnWidth1, columnWidth3, columnWidth5,
            columnWidth7, columnWidth14;

    static {
        // Sizes come from the application context's resources when it exists; otherwise fixed
        // pixel fallbacks are used, so loading the class does not depend on it.
        if (EvgenieApplication.getAppContext() != null){
            timeLabelTextSize = EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_day_view_time_label_text_size);
            timeWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_time_width);
        } else {
            timeLabelTextSize = 12;
            timeWidth = 60;
        }
        if (EvgenieApplication.getAppContext() != null){
            columnWidth1 = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 3);
            columnWidth3 = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 4);
            columnWidth5 = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 4);
            columnWidth7 = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 5);
            columnWidth14 = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 10);
        }else {
            columnWidth1 = 10;
            columnWidth3 = 10;
            columnWidth5 = 10;
            columnWidth7 = 10;
            columnWidth14 = 10;
        }
    }

    /**
     * Shared by all instances and colored once, when the class loads.
     */
    private static final Paint gridPaint = new Paint();
    static {
        gridPaint.setColor(CalendarColors.getGridColor());
    }

    static {
        // Position 0 of the pager: epoch time 0 moved to the locale's first day of the week and
        // truncated to midnight. dateAt and getCurrentDate add day offsets to this instant, so
        // changing it shifts every position-to-date mapping.
        firstDayCalendar = Calendar.getInstance();
        firstDayCalendar.setTimeInMillis(0);
        firstDayCalendar.set(Calendar.DAY_OF_WEEK, firstDayCalendar.getFirstDayOfWeek());
        GeneralUtils.truncateToDay(firstDayCalendar);

        lastDayCalendar = Calendar.getInstance();
        GeneralUtils.truncateToDay(lastDayCalendar);
        lastDayCalendar.set(Calendar.YEAR, 2200);
        lastDayCalendar.set(Calendar.MONTH, 11);
        lastDayCalendar.set(Calendar.DAY_OF_MONTH, 31);
        lastDayCalendar.set(Calendar.DAY_OF_WEEK, firstDayCalendar.getFirstDayOfWeek());

        // Changing either end calendar changes this count and therefore the adapter's item count.
        pageCount = GeneralUtils.daysBetweenCalendars(lastDayCalendar, firstDayCalendar);
    }

    // cache
    private HashMap<String, Integer> eventCache = new HashMap<>();
    /**
     * Reset to null by setFragment and reloadEvents.
     */
    private List<EvEvent> events; // current events in ram

    private DayDateHelper dayDateHelper;
    private CalendarDaysHeaderPager headerPager;

    private NativeCalendarDayFragment fragment;

    /**
     * Every constructor enables drawing, so onDraw paints the gutter and grid, and creates the
     * label paint.
     */
    public CalendarDayPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        initPaint();
    }

    public CalendarDayPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initPaint();
    }

    public CalendarDayPager(Context context) {
        super(context);
        setWillNotDraw(false);
        initPaint();
    }

    private Paint labelPaint;
    /**
     * A single paint serves every label; onDraw changes its size and color per label and puts them
     * back afterwards.
     */
    private void initPaint() {
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(timeLabelTextSize);
    }

    private int viewWidth;
    private int viewHeight;
    /**
     * Keeps the latest size; viewHeight is the span that curved label positions in onDraw are
     * computed against.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private int pageWidth;
    /**
     * With a fragment set, the parent's measure specs are ignored. The width is the fragment's
     * screen width, which also becomes pageWidth, and the height is 24 hour rows; for example, an
     * hour height of 60 gives a height of 1440.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fragment != null){
            pageWidth = fragment.getScreenWidth();
            setMeasuredDimension(pageWidth, fragment.getHourHeight() * 24);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Setup order matters: the header pager is looked up before the listeners use it, and the
     * adapter exists before the layout listener refreshes it. A failure before the inner block,
     * such as in fragment.getView(), skips all remaining setup, because everything sits in the outer
     * try.
     */
    public final void setFragment(NativeCalendarDayFragment fragment){
        try {
            this.fragment = fragment;

            headerPager     = (CalendarDaysHeaderPager) fragment.getView().findViewById(R.id.calendarDaysHeader);
            // Provisional page width, used by getDayWidth below until onMeasure replaces it. In a
            // seven-day view (type 6) with a 60 pixel gutter, (1000 - 60) / 7 = 134, so the pager
            // is laid out 7 * 134 = 938 wide.
            int screenWidth = 1000;
            pageWidth       = screenWidth;
            try {
                LinearLayoutManager llm = new LinearLayoutManager(this.fragment.getActivity());
                llm.setOrientation(LinearLayoutManager.HORIZONTAL);
                setLayoutManager(llm);

                // Gives the new fragment an empty cache and no loaded events.
                eventCache = new HashMap<>();
                events = null;

                ViewGroup.LayoutParams lp = this.getLayoutParams();
                lp.width = getDayWidth() * 7;
                this.setLayoutParams(lp);

                dayDateHelper = new DayDateHelper();
                setAdapter(dayDateHelper);
            } catch (Exception e){
                logger.error(e.getMessage(), e);
            }

            // Positions the pager once real sizes exist. Each pass is ignored until the pager has
            // a non-zero measured width and height, and only such a pass reaches the listener
            // removal.
            fragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

                @Override public final void onGlobalLayout() {
                    try {
                        if (CalendarDayPager.this.getMeasuredWidth() > 0 && CalendarDayPager.this.getMeasuredHeight() > 0 ) {
                            ((DayDateHelper) CalendarDayPager.this.getAdapter()).refreshAll();

                            try {
                                final Date currentDate = SharedCalendar.getInstance().getDate();
                                try {
                                    Calendar c = Calendar.getInstance();
                                    c.setTimeInMillis(currentDate.getTime());
                                    GeneralUtils.truncateToDay(c);

                                    // The day's index from position 0. The scroll target is moved
                                    // back by half the day span, rounded down; with a span of 5
                                    // the target is two positions before the shared date.
                                    int position = GeneralUtils.daysBetweenCalendars(c, firstDayCalendar);
                                    // This first jump passes adjustTime false, so
                                    // fragment.viewClassFor is not called for it.
                                    CalendarDayPager.this.scrollToPage((CalendarDayPager.this.fragment != null) ?
                                                    position - (NativeCalendarDayFragment.getDaySpan() / 2): position,
                                            false);
                                } catch (Exception e){
                                    logger.error(e.getMessage(), e);
                                }
                            } catch (Exception e){
                                logger.error(e.getMessage(), e);
                            }
                            CalendarDayPager.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    } catch (Exception e){
                        logger.error(e.getMessage(), e);
                    }
                }
            });

            headerPager.setController(fragment);

            // scrollOffset collects the horizontal dx since the last idle state, so
            // onScrollStopped sees the whole distance of the gesture or fling.
            addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dx;
                }

                @Override
                public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // State 0 is RecyclerView.SCROLL_STATE_IDLE. The offset is read and zeroed
                    // before snapping, so the snap's own scroll starts a fresh count.
                    if (newState == 0){
                        try {
                            int offset = scrollOffset;
                            scrollOffset = 0;
                            onScrollStopped(offset);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            });
        }catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private int getFirstVisiblePosition(){
        return ((LinearLayoutManager)this.getLayoutManager()).findFirstVisibleItemPosition();
    }

    public final Date getCurrentDate(){
        // The date is position 0 plus the first visible position in days; a position of 10 gives
        // the day ten days after firstDayCalendar.
        final int pos = getFirstVisiblePosition();

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(firstDayCalendar.getTimeInMillis());
        cal.add(Calendar.DAY_OF_YEAR, pos);
        return cal.getTime();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    /**
     * Divides the page width minus the gutter by the number of columns in the view type: 3 for
     * type 8, 5 for 7, 7 for 6, 14 for 5, and 1 for any other type. With pageWidth 1080 and
     * timeWidth 60, type 8 gives 1020 / 3 = 340. Returns 0 without a fragment.
     */
    final int getDayWidth(){
        if (fragment == null) {
            return 0;
        }
        int viewType = AbstractCalendarFragment.getViewType();
        return viewType == 8 ? ((pageWidth - timeWidth) / 3) :
                viewType == 7 ? ((pageWidth - timeWidth) / 5) :
                        viewType == 6 ? ((pageWidth - timeWidth) / 7) :
                                viewType == 5 ? ((pageWidth - timeWidth) / 14) :
                                        (pageWidth - timeWidth);
    }

    public final int getPageWidth(){
        return pageWidth;
    }

    final void scrollToSharedDate(){
        scrollToDate(SharedCalendar.getInstance().getDate());
    }

    /**
     * Like the first positioning in setFragment, this backs off by half the day span. It passes
     * adjustTime true, so the fragment is told the new page.
     */
    private void scrollToDate(Date date){
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date.getTime());
            GeneralUtils.truncateToDay(c);

            int position = GeneralUtils.daysBetweenCalendars(c, firstDayCalendar);
            scrollToPage((fragment != null) ? position - NativeCalendarDayFragment.getDaySpan() / 2 : position, true);
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    public final void showSharedDate(){
        try {
            Date currentDate = SharedCalendar.getInstance().getDate();

            scrollToDate(currentDate);
        } catch (Exception e){
            logger.error(e.getMessage(), e);
       }
    }

    /**
     * Does nothing unless the fragment and its activity are non-null; in that case the cache is not
     * cleared either. The refresh goes through runOnUiThread, because it touches views.
     */
    public final void reloadEvents(){
        if (fragment != null && fragment.getActivity() != null) {
            events = null;

            eventCache.clear();

            try {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refreshDays();
                        } catch (Exception e){
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            } catch (Exception e){
                logger.error(e.getMessage(), e);
            }
        }
    }

    private int lastTouchY = -1;
    private int lastTouchX = -1;
    private int scrollOffset = 0;

    /**
     * With no recorded touch (-1), returns the current clock time scaled onto the view height; at
     * 13:30 with height 2400 that is 2400 * 810 / 1440 = 1350. Otherwise returns the last touch Y.
     */
    public final int getCurrentTimeY(){
        if (lastTouchY < 0) {
            Calendar cal = Calendar.getInstance();
            int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60;
            minutes += cal.get(Calendar.MINUTE);

            return (getHeight() * minutes) / 1440;
        }

        return lastTouchY;
    }

    public final int getTouchXOrCenter(){
        // A negative lastTouchX means no touch, so the horizontal center is used instead.
        return (lastTouchX < 0) ? (getWidth() / 2) : lastTouchX;
    }

    public static void noop(){
        // nothing
    }

    /**
     * Walks every laid-out position from the first to the last visible position and pairs each day container with the
     * header view at the same position. updateSuezs resizes the columns, and changeSelection marks
     * a selected column, but only when the fragment is pinned to a day.
     */
    public final void updateChildren(boolean updateSuezs, boolean changeSelection){
        try {
            LinearLayoutManager llm = (LinearLayoutManager)getLayoutManager();

            int firstPosition = llm.findFirstVisibleItemPosition();
            int lastPosition = llm.findLastVisibleItemPosition();

            for (int i = firstPosition; i <= lastPosition; i++) {
                View view = llm.findViewByPosition(i);
                CalendarDayContainer cv = (CalendarDayContainer) view;
                CalendarDayViewHeader cvh =
                        (CalendarDayViewHeader) headerPager.getLayoutManager().findViewByPosition(i);

                if (cv != null) {
                    if (updateSuezs){
                        // column index relative to the first visible day, or -1
                        int index = (changeSelection && fragment.isDayViewType()) ? i - firstPosition : -1;
                        cv.selectedIndex = index;

                        // update layout
                        try {
                            // In paste mode with a selected column, both column edges are bent by
                            // computeCurveOther around the touch point or the center. The width is
                            // the difference between the bent edges, so columns near the touch can
                            // differ in width from the others, and the header column gets the same
                            // width.
                            if (fragment.canPasteVisits() && index >= 0){
                                int hph = NativeCalendarDayFragment.getHoursPerDay();
                                int minH = NativeCalendarDayFragment.getMinHour();
                                int h = fragment.getHourHeight() * 24;

                                int colX1 = index * getDayWidth();
                                colX1 = (int) GeneralUtils.computeCurveOther(colX1, pageWidth, getTouchXOrCenter());

                                int colX2 = (index + 1) * getDayWidth();
                                colX2 = (int) GeneralUtils.computeCurveOther(colX2, getWidth(), getTouchXOrCenter());

                                int w = colX2 - colX1;

                                ViewGroup.LayoutParams lp = cv.getLayoutParams();
                                lp.height = h;
                                lp.width = w;

                                ViewGroup.LayoutParams lp2 = cvh.getLayoutParams();
                                lp2.width = w;

                                cv.setLayoutParams(lp);
                                cvh.setLayoutParams(lp2);
                            }
                            else {
                                // Without a selected paste column, the height is still reset to 24
                                // hours. Widths return to the plain day width only outside paste
                                // mode, so a paste layout keeps its curved widths.
                                int h = fragment.getHourHeight() * 24;

                                ViewGroup.LayoutParams lp = cv.getLayoutParams();
                                lp.height = h;

                                if (!fragment.canPasteVisits()) {
                                    lp.width = fragment.pager.getDayWidth();

                                    ViewGroup.LayoutParams lp2 = cvh.getLayoutParams();
                                    lp2.width = lp.width;

                                    cvh.setLayoutParams(lp2);
                                }

                                cv.setLayoutParams(lp);
                            }
                        } catch (Exception e){
                            logger.error(e.getMessage(), e);
                        }
                    }

                    // Runs even when the layout step threw, because that step has its own try
                    // block.
                    cv.refreshTiles();
                    cv.invalidate();
                }
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    public final void refresh(){
        refreshDays();
    }

    /**
     * Selection is cleared first (changeSelection false), then both adapters rebind, then the
     * pager scrolls back to the shared date with adjustTime set.
     */
    final void refreshDays(){
        try {
            updateChildren(true, false);
            ((DayDateHelper) getAdapter()).refreshAll();
            scrollToSharedDate();
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    private int onScrollStopped(int scrollX) {
        try {
            // Always scroll back to nearest tile
            int offset = Math.abs(scrollX % getDayWidth());
            // offset is the distance past a day boundary; zero means the pager already rests on a
            // boundary. A day width of 0 throws here, and the method then returns -1.
            if (offset == 0) {
                return -1;
            }

            int currentEvent = getFirstVisiblePosition();
            // Rounds to the nearer day, depending on direction. With day width 134 (half 67), a
            // right scroll of 200 leaves offset 66, which is not over 67, so the first visible day
            // is kept. A left scroll of -200 also gives 66, which is at most 67, so the next
            // position is chosen.
            if (scrollX < 0) {
                if (offset <= getDayWidth() / 2) {
                    currentEvent++;
                }
            } else {
                if (offset > getDayWidth() / 2) {
                    currentEvent++;
                }
            }

            scrollToPage(currentEvent, true);

            requestLayout();
            return currentEvent;
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Both layout managers receive the same page, so the header stays aligned with the day
     * columns; the page becomes the first day shown. Only when adjustTime is set is the fragment
     * told the page through viewClassFor.
     */
    private void scrollToPage(int page, boolean adjustTime){
        try {
            ((LinearLayoutManager)getLayoutManager()).scrollToPositionWithOffset(page, 0);
            ((LinearLayoutManager)headerPager.getLayoutManager()).scrollToPositionWithOffset(page, 0);

            if (adjustTime) {
                this.fragment.viewClassFor(page);
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * After the base scroll, a non-zero horizontal delta is repeated on the header pager, and each
     * EventTypeTile in the fragment's visit container has its left margin reduced by that delta,
     * so the tiles move with the days. Failures, such as a missing fragment, are logged and do not
     * stop the scroll.
     */
    @Override
    public final void onScrolled(int x, int y){
        super.onScrolled(x, y);

        try {
            if (headerPager != null && x != 0)
                headerPager.scrollBy(x, y);
            if (this.fragment.visitEventsContainer != null && x != 0){
                CalendarVisitEventsContainer cvec = this.fragment.visitEventsContainer;
                for (int i = 0; i < cvec.getChildCount(); i++){
                    View o = cvec.getChildAt(i);
                    if (o instanceof EventTypeTile){
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) o.getLayoutParams();
                        lp.leftMargin -= x;

                        o.requestLayout();
                    }
                }
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);

        try {
            int minHour = getStartHour();
            int maxHour = getEndHour();
            int hours = maxHour - minHour;

            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Draws hours + 1 labels, from the start hour to the end hour inclusive, each centered
            // horizontally in the gutter by halfDiff.
            for (int i = 0; i < hours+1; i++){
                final String text = String.format("%02d:00", i+minHour);

                float w = labelPaint.measureText(text);
                final float halfDiff = (timeWidth - w) / 2;

                int hourY;
                if (this.fragment != null && this.fragment.canDragVisits()){
                    // In drag mode, hour rows are bent by computeCurve around the current time Y,
                    // with a 10 pixel offset. The vertical room between row i and row i + 1
                    // decides whether the label fits at full size.
                    int yA = (int) GeneralUtils.computeCurve((getHourSpacing() * i) + 10, viewHeight, getCurrentTimeY());
                    int yB = (int) GeneralUtils.computeCurve((getHourSpacing() * (i + 1)) + 10, viewHeight, getCurrentTimeY());
                    if (yB - yA > timeLabelTextSize){
                        hourY = (int)((int)( timeLabelTextSize - (labelPaint.descent() + labelPaint.ascent()) / 2 )) / 2 + yA;
                    }else {
                        // If the curved row is shorter than the text, the text shrinks in
                        // proportion; with size 12 and a row 6 high, the ratio is 0.5 and the size
                        // 6.
                        float ratio = (yB - yA) / timeLabelTextSize;
                        final int labelTextSize = (int) (timeLabelTextSize * ratio);
                        labelPaint.setTextSize(labelTextSize);
                        final int offset = (int) (labelTextSize - (labelPaint.descent() + labelPaint.ascent()) / 2);
                        hourY = offset / 2 + yA;
                        canvas.drawText(text,
                                halfDiff, hourY,
                                labelPaint);
                    }
                }else {
                    // Without drag, the baseline is centered in the band of hour i. Ascent is
                    // negative, so subtracting half of descent + ascent pushes the text down; with
                    // a spacing of 100 and i = 2, the center is at 250.
                    hourY = (int) ((int) (getHourSpacing() * (i + 0.5)) -
                            ((labelPaint.descent() + labelPaint.ascent()) / 2.0));
                }

                // Compares the label's hour with the clock hour and draws that label in blue; the
                // color is reset after drawing, so later labels stay gray.
                boolean isCurrentHour = (i + minHour) == currentHour;
                if (isCurrentHour)
                    labelPaint.setColor(getResources().getColor(R.color.calendar_color_blue));

                canvas.drawText(text,
                        halfDiff, hourY,
                        labelPaint);

                labelPaint.setTextSize(timeLabelTextSize); // set back after canDragVisits

                if (isCurrentHour)
                    labelPaint.setColor(Color.DKGRAY);
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }

        try {
            // draw grid
            final int minHour = getStartHour();
            final int hours = getEndHour() - minHour;

            // Draws a line between hours (rows 1 to hours) across the page width, bent the same
            // way as the labels in drag mode.
            for (int row = 1; row < (hours + 1); row++) {
                int yPos;
                if (fragment.canDragVisits()){
                    yPos = (int) GeneralUtils.computeCurve(getHourSpacing() * row, getHeight(), getCurrentTimeY());
                } else {
                    yPos = getHourSpacing() * row;
                }

                canvas.drawLine(0, yPos, pageWidth, yPos, gridPaint);
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Without a fragment, the day runs from 0 to 24 with rows 100 pixels high.
     */
    private int getStartHour(){
        return (fragment != null) ? NativeCalendarDayFragment.getMinHour() : 0;
    }

    private int getEndHour(){
        return (fragment != null) ? NativeCalendarDayFragment.getHoursPerDay() : 24;
    }

    private int getHourSpacing(){
        return (fragment == null) ? 100 : fragment.getHourHeight();
    }

    /**
     * In views other than types 5 and 6, moves back one day span. In those two types the step is
     * AppUtils.getDayOfWeekOffset of the current date, with 0 treated as 7, so the pager always
     * moves; an offset of 3 moves back three positions.
     */
    public final void scrollBackward(){
        int v;
        if (AbstractCalendarFragment.getViewType() != 6 && AbstractCalendarFragment.getViewType() != 5){
            v = NativeCalendarDayFragment.getDaySpan();
        } else {
            v = AppUtils.getDayOfWeekOffset(this.getCurrentDate());
            v = v == 0 ? 7 : v;
        }
        v = ( getFirstVisiblePosition() - v);
        scrollToPage(v, true);
    }

    /**
     * In types 5 and 6 the step is 7 minus the weekday offset (0 becomes 7), and the target is
     * the step past the first visible position; an offset of 3 gives 4, so the target is 4
     * positions ahead. In other views the target is one day span ahead.
     */
    public final void scrollForward(){
        int v;
        if (AbstractCalendarFragment.getViewType() != 6 && AbstractCalendarFragment.getViewType() != 5){
            v = NativeCalendarDayFragment.getDaySpan();
        } else {
            v = 7 - AppUtils.getDayOfWeekOffset(this.getCurrentDate());
            v = v == 0 ? 7 : v;
        }
        v = ( v + getFirstVisiblePosition());
        scrollToPage(v, true);
    }

    /**
     * Going back to -1 makes getCurrentTimeY and getTouchXOrCenter use the clock and the center
     * again. postInvalidate allows a call from outside the UI thread.
     */
    public final void resetTouch(){
        lastTouchX = lastTouchY = -1;// no touch
        postInvalidate();
    }

    /**
     * Matches the known spans exactly. Any other span is linear between the 1-day and 14-day
     * widths: with widths 3 and 10, a span of 10 gives 3 + 7 * 10 / 14 = 8. Without a fragment,
     * the 5-day width is used.
     */
    private float getZoomColumnWidth(){
        if (fragment == null) {
            return columnWidth5;
        }
        int daySpan = NativeCalendarDayFragment.getDaySpan();
        return daySpan == 1 ? columnWidth1 :
                daySpan == 3 ? columnWidth3 :
                        daySpan == 5 ? columnWidth5 :
                                daySpan == 7 ? columnWidth7 :
                                        daySpan == 14 ? columnWidth14 :
                                                columnWidth1 + ((columnWidth14 - columnWidth1) * (float)(((float)daySpan)/14));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only move events are handled here, and only in paste or drag mode; everything else goes
        // to the base class.
        if (event.getAction() == MotionEvent.ACTION_MOVE){
            if (this.fragment.canPasteVisits() || this.fragment.canDragVisits()){
                boolean update = false;
                int x = (int) event.getX();
                int y = (int) event.getY();

                try {
                    if (y != -1) {
                        // Keeps x inside the visible day columns: at most the day width times the
                        // day span.
                        x = Math.min(x, getDayWidth() * NativeCalendarDayFragment.getDaySpan());

                        if (this.fragment.canDragVisits()) {
                            // A touch counts as new only when it stays inside the view and moves
                            // more than the zoom column width from the last one. The initial -1
                            // positions make the first move inside the view usually count. In
                            // paste mode without drag, update stays false.
                            update = y >= 0 && y <= getHeight() && Math.abs(y - lastTouchY) > getZoomColumnWidth();
                            if (!update) {
                                update = x >= 0 && x <= getWidth() && Math.abs(x - lastTouchX) > getZoomColumnWidth();
                            }
                        }

                        if (update) {
                            lastTouchX = x;
                            lastTouchY = y;
                            updateChildren(this.fragment.isDayMode(), true);
                            invalidate();
                        }
                    }
                }catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                // Paste mode consumes every move, so the pager does not scroll under the pointer.
                if (this.fragment.canPasteVisits()) {
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        return super.onInterceptTouchEvent(event);
    }

    public final void refreshAdapters(){
        try {
            dayDateHelper.refreshAll();
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    public final void nextDay(){
        scrollToPage(getFirstVisiblePosition() + 1, true);
    }


    public final void previousDay(){
        scrollToPage(getFirstVisiblePosition() - 1, true);
    }

    /**
     * Resets each laid-out day to 24 hour rows and, outside paste mode, gives the day and its
     * header the plain day width. There is no try/catch here, so exceptions reach the caller.
     */
    final void refreshEvents(){
        LinearLayoutManager llm = (LinearLayoutManager)this.getLayoutManager();

        int firstPosition = llm.findFirstVisibleItemPosition();
        int lastPosition = llm.findLastVisibleItemPosition();

        int width = this.fragment.pager.getDayWidth();
        for (int i = firstPosition; i <= lastPosition; i++){
            CalendarDayContainer view = (CalendarDayContainer) llm.findViewByPosition(i);

            // update layout
            int h = fragment.getHourHeight() * 24;

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = h;

            if (!fragment.canPasteVisits()){
                // header
                CalendarDayViewHeader header = (CalendarDayViewHeader) headerPager.getLayoutManager().findViewByPosition(i);

                lp.width = width;
                header.getLayoutParams().width = width;

                header.requestLayout();
            }

            view.requestLayout();
        }
    }

    /**
     * Holds the day container inflated for one page so onBindViewHolder can rebind it to another
     * date.
     */
    public final class CalendarDayPagerHolder extends RecyclerView.ViewHolder {
        private final CalendarDayContainer convertView;

        public CalendarDayPagerHolder(final CalendarDayContainer convertView){
            super(convertView);
            this.convertView = convertView;
        }

        public final CalendarDayContainer getContainer() {
            return convertView;
        }
    }

    /**
     * Adapter with one item per day from position 0. refreshAll also notifies the header pager's
     * adapter, so headers and columns rebind together.
     */
    public final class DayDateHelper extends RecyclerView.Adapter {

        public DayDateHelper(){
            super();
        }

        public final void refreshAll(){
            notifyDataSetChanged();

            try {
                if (headerPager != null) {
                    RecyclerView.Adapter helper = headerPager.getAdapter();
                    if (helper != null)
                        helper.notifyDataSetChanged();
                }
            } catch (Exception e){
                logger.error(e.getMessage(), e);
            }
        }

        @Override
        public final int getItemCount() {
            return pageCount;
        }

        /**
         * Converts an adapter position to a date by adding days to firstDayCalendar; position 0 is
         * that first day, and position 7 is one week later.
         */
        public static Date dateAt(int position){
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(firstDayCalendar.getTimeInMillis());
            cal.add(Calendar.DAY_OF_YEAR, position);

            return cal.getTime();
        }

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each page is inflated without a parent, so its size is taken from the layout params
            // set later in updateChildren and refreshEvents.
            CalendarDayContainer convertView = (CalendarDayContainer) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_calendar_day_view_visits2, null);

            return new CalendarDayPagerHolder(convertView);
        }


        @Override
        public final void onBindViewHolder(ViewHolder viewHolder, int position) {
            CalendarDayPagerHolder holder = (CalendarDayPagerHolder) viewHolder;
            // Binding hands the container the current fragment together with the position's date,
            // so rebinding after a fragment change picks up the new fragment.
            holder.getContainer()
                    .bindDay(CalendarDayPager.this.fragment,
                            dateAt(position));
        }
    }
}
