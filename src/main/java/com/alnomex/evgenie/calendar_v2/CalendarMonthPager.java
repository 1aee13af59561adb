/*
 * Shows a vertically scrolling grid of month views, one cell per month from a January start
 * derived from time zero up to December 2050, laid out two to four months per row. attach must be
 * called first: it builds the range and adapter. It then waits for the host fragment's first
 * measured layout to set the column width and count, jump to the current date and install the
 * scroll listener that asks the host for the next period. The animate methods scale the visible
 * months, then finishRefresh recomputes columns and reselects the current date. The animating flag
 * they share keeps the scroll listener quiet during the animation.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.ViewGridAnimation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarMonthPager extends GridView {

    private static final Logger logger = LoggerFactory.getLogger(CalendarMonthPager.class);
    /**
     * Host fragment set by attach; createMonthView binds each month container to it and the scroll
     * listener calls it when scrolling stops. While it is null, computeColumnCount falls back to
     * two columns.
     */
    CalendarMonthFragment pagerHost;
    /**
     * Starts at 100 in attach until the first measured layout replaces it with the host view's
     * width minus the time column width.
     */
    private int columnWidth;
    /**
     * Inclusive month range of the adapter, rebuilt by initRange, so maxDate takes the current day
     * again each time the range is rebuilt.
     */
    private Calendar minDate;
    private Calendar maxDate;
    /**
     * True from the start of an animate method until finishRefresh runs; while set, the
     * scroll-idle callback does not call moveToNextPeriod.
     */
    boolean animating;

    /**
     * Each constructor clears the will-not-draw flag so this ViewGroup's onDraw is called.
     */
    public CalendarMonthPager(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public CalendarMonthPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CalendarMonthPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public final void attach(final CalendarMonthFragment fragment) {
        this.pagerHost = fragment;

        // Read once here; the layout listener subtracts it from the host view's measured width to
        // get the column width.
        final float timeWidth = getResources().getDimension(R.dimen.calendar_time_width);

        columnWidth = 100;
        initRange();
        // The listener is registered on the host fragment's view, so the fragment must already
        // have a view when attach is called.
        ViewTreeObserver vto = fragment.getView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                try {

                    // test for measured data to be available
                    if (fragment == null || fragment.getView().getMeasuredWidth() <= 0 || fragment.getView().getMeasuredHeight() <= 0) {
                        // Returning here leaves the listener registered, so setup is retried on
                        // the next layout pass.
                        return;
                    }

                    // Example: a 1080 px host width and a 60 px time width give a column width of
                    // 1020.
                    columnWidth = (int) (fragment.getView().getMeasuredWidth() - timeWidth);
                    setColumnWidth(columnWidth);
                    setNumColumns(computeColumnCount());
                    ((MonthAdapter) getAdapter()).notifyDataSetChanged();
                    // The current date is selected only after the grid has its real column count,
                    // so the jump lands on the right row.
                    selectToday();
                    setOnScrollListener(new OnScrollListener() {
                        @Override
                        public final void onScrollStateChanged(AbsListView view, int scrollState) {
                            // Only an idle state outside an animation asks the host for the next
                            // period, while onScroll clears the fragment's static state on every
                            // scroll step.
                            if (!animating && scrollState == SCROLL_STATE_IDLE) {
                                pagerHost.moveToNextPeriod();
                            }
                        }

                        @Override
                        public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            CalendarMonthFragment.resetStatic();
                        }
                    });

                    // Reached only after a successful pass, so an exception above leaves the
                    // listener to run again on the next layout.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Picks two columns with no host or view type 3, three for view type 2 and two for any other
     * type, then adds one in landscape; view type 2 in landscape gives 4. Every result (2, 3 or 4)
     * divides 12, so with the adapter starting at January each row starts at the same month every
     * year. If reading the configuration throws, the count chosen so far is returned.
     */
    private int computeColumnCount() {
        int columnCount = 2;
        try {
            if (pagerHost == null || AbstractCalendarFragment.getViewType() == 3) {
                columnCount = 2;
            } else if (AbstractCalendarFragment.getViewType() == 2) {
                columnCount = 3;
            }

            if (pagerHost != null && pagerHost.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columnCount++;
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return columnCount;
    }

    @Override
    public void scrollTo(final int x, final int y) {
        super.scrollTo(x, y);
    }

    /**
     * Rebuilds the month range and installs a new adapter; the column count is set first so the
     * new adapter's views are sized against it.
     */
    private void initRange() {
        updateColumnCount();
        minDate = Calendar.getInstance(); // reset
        // Time zero in the local zone, forced to January, so the grid starts on a January and row
        // boundaries line up with years.
        minDate.setTimeInMillis(0L);
        minDate.set(Calendar.MONTH, Calendar.JANUARY);
        GeneralUtils.truncateToDay(minDate);


        maxDate = Calendar.getInstance(); // reset
        // Keeps today's day of month but moves to December 2050; December has 31 days, so this
        // cannot roll into another month.
        maxDate.set(Calendar.MONTH, Calendar.DECEMBER);
        maxDate.set(Calendar.YEAR, 2050);
        GeneralUtils.truncateToDay(maxDate);

        setAdapter(new MonthAdapter());
    }


    /**
     * Inflates a fresh month view on each call, binds its month container to the host, and sizes
     * it so all months in a row share one width and height.
     */
    private View createMonthView(final Date calendarMonthDate) {
        Calendar monthDate = Calendar.getInstance();
        monthDate.setTime(calendarMonthDate);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.native_calendar_month_view, null);
        try {
            CalendarMonthContainer monthContainer = (CalendarMonthContainer) containerView.findViewById(R.id.monthContainer);
            monthContainer.bind(pagerHost, monthDate.getTime());

            boolean mustDisplayMonthLabel = false;
            // display year if this is the first row
            final int monthNumber = monthDate.get(Calendar.MONTH);

            // Months numbered below the column count form the first row of a year because rows
            // start at January. They reserve the label band, and only January's label gets the
            // year text.
            if (monthNumber < computeColumnCount()) {
                final TextView yearView = (TextView) containerView.findViewById(R.id.textViewYear);
                yearView.setVisibility(View.VISIBLE);

                mustDisplayMonthLabel = true;


                if (monthNumber == Calendar.JANUARY) {
                    yearView.setText(monthDate.get(Calendar.YEAR) + "");
                }

            }

            final float monthViewMargin = getResources().getDimension(R.dimen.calendar_month_view_margin);
            final int columnCount = computeColumnCount();
            // Example: a 1000 px grid, an 8 px margin and 3 columns give (1000 - 48) / 3 = 317 px
            // per view, 45 px cells, and a layout width of 317 + 1 + 16 = 334 px.
            int viewWidth = (int) ((getWidth() - (2 * monthViewMargin * columnCount)) / columnCount);
            int cellWidth = (int) (viewWidth / 7);
            int viewHeight = measureMonthHeight(monthDate, cellWidth, mustDisplayMonthLabel);

            int width = (int) (viewWidth + 1 + 2 * monthViewMargin);
            AbsListView.LayoutParams gridLayoutParams = new AbsListView.LayoutParams(width, viewHeight);
            containerView.setLayoutParams(gridLayoutParams);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return containerView;
    }

    /**
     * Steps back to the first month of the row and takes the most weeks among that row's months,
     * so every month in the row gets the same height. Cells are square, so weeks times cellWidth
     * is the grid height, plus the header and, for first rows, the separator. Example: with 3
     * columns, May (4) gives 4 % 3 = 1, so April, May and June are checked.
     */
    private int measureMonthHeight(final Calendar monthDate, final int cellWidth, final boolean mustDisplayMonthLabel) {
        float height = 0;
        Calendar temp = Calendar.getInstance();
        temp.setTime(monthDate.getTime());
        int monthConstraint = computeColumnCount();
        int monthIndex = Math.abs((int) (temp.get(Calendar.MONTH) % monthConstraint));
        temp.add(Calendar.MONTH, -monthIndex);
        int maxWeeks = 0;
        for (int i = 0; i < monthConstraint; ++i) {
            final int weeks = GeneralUtils.countWeeksInMonth(temp);
            maxWeeks = Math.max(maxWeeks, weeks);
            temp.add(Calendar.MONTH, 1);
        }
        height = maxWeeks * cellWidth;
        height += getResources().getDimension(R.dimen.calendar_month_header_col_height);
        if (mustDisplayMonthLabel) {
            height += getResources().getDimension(R.dimen.calendar_month_separator_height);
        }
        // Rounds the total up, so 270.4 becomes 271.
        int baseHeight = (int) height;
        if (baseHeight != height) {
            baseHeight++;
        }
        return baseHeight;
    }

    /**
     * Maps each position to a month counted from minDate; position 0 is minDate's month.
     */
    private final class MonthAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            // Inclusive month count. Example: January 1970 to December 2050 gives 11 - 0 + 80 * 12
            // + 1 = 972.
            return maxDate.get(Calendar.MONTH) - minDate.get(Calendar.MONTH) + ((maxDate.get(Calendar.YEAR) - minDate.get(Calendar.YEAR)) * 12) + 1;
        }

        @Override
        public final Object getItem(final int position) {
            Calendar temp = Calendar.getInstance();
            temp.setTime(minDate.getTime());
            // Calendar.add carries month overflow into the year, so position 14 from January 1970
            // is March 1971.
            temp.add(Calendar.MONTH, position);
            return temp.getTime();
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {

            // convertView is not reused, so every call builds a new view through createMonthView.
            return createMonthView((Date) getItem(position));
        }
    }

    public final void animateOutThenRefresh() {
        try {
            // Set before scaling, so a scroll-idle event during the animation does not trigger
            // moveToNextPeriod.
            animating = true;


            ArrayList<View> gridItems = new ArrayList<View>();
            int firstVisibleIndex = getFirstVisiblePosition();
            int lastVisibleIndex = getLastVisiblePosition();
            // Child indexes count from the first visible position, so i - firstVisibleIndex maps
            // an adapter position to its child view.
            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                View item = getChildAt(i - firstVisibleIndex);
                if (item != null) {
                    gridItems.add(item);
                }
            }

            if (gridItems.size() > 0) {


                // Grows all visible items toward 1.5 times the first item's size; a 300 px tall
                // item animates to 450 px.
                int newH2 = (int) ((float) gridItems.get(0).getHeight() * (float) 1.5);
                int newW2 = (int) ((float) gridItems.get(0).getWidth() * (float) 1.5);


                ViewGridAnimation animationGrid = new ViewGridAnimation(
                        gridItems,
                        gridItems.get(0).getWidth(),
                        newW2,
                        gridItems.get(0).getHeight(),
                        newH2);
                animationGrid.setDuration(400L);

                startAnimation(animationGrid);


                // Posted with the same 400 ms as the animation's duration, so the refresh runs
                // once the scale has ended.
                this.postDelayed(new Runnable() {
                    public void run() {
                        finishRefresh();
                    }
                }, 400);

            } else {
                // With no visible children there is nothing to scale, so the refresh happens at
                // once.
                finishRefresh();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public final void animateInThenRefresh() {
        try {
            animating = true;
            ArrayList<View> gridItems = new ArrayList<View>();
            int firstVisibleIndex = getFirstVisiblePosition();
            int lastVisibleIndex = getLastVisiblePosition();
            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                View item = getChildAt(i - firstVisibleIndex);
                if (item != null) {
                    gridItems.add(item);
                }
            }
            if (gridItems.size() > 0) {
                // Shrinks by 1.5 for view type 1 and by 2 for view type 2, and other types keep
                // their size. Example: a 300 px item in view type 2 goes to 150 px.
                float scaleFactor = AbstractCalendarFragment.getViewType() == 1 ? 1.5f :
                        AbstractCalendarFragment.getViewType() == 2 ? 2.0f : 1.0f;

                int newH2 = (int) ((float) gridItems.get(0).getHeight() / scaleFactor);
                int newW2 = (int) ((float) gridItems.get(0).getWidth() / scaleFactor);
                ViewGridAnimation animationGrid = new ViewGridAnimation(
                        gridItems,
                        gridItems.get(0).getWidth(),
                        newW2,
                        gridItems.get(0).getHeight(),
                        newH2);
                animationGrid.setDuration(400L);
                startAnimation(animationGrid);
                this.postDelayed(new Runnable() {
                    public void run() {
                        finishRefresh();
                    }
                }, 400);
            } else {
                finishRefresh();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Runs after either animation. Columns are recomputed before the adapter rebuilds so new month
     * views are sized against the new count, then the current date is reselected and the animating
     * flag is cleared last.
     */
    private void finishRefresh() {
        updateColumnCount();
        ((MonthAdapter) getAdapter()).notifyDataSetChanged();
        selectToday();
        animating = false;
    }

    private void updateColumnCount() {
        setNumColumns(computeColumnCount());
    }

    private void selectToday() {
        scrollToDate(CalendarMonthFragment.getCurrentDate());
    }

    /**
     * Dates outside the range are ignored. The position is the month distance from minDate;
     * minDate in January 1970 and a date in March 2024 give 54 * 12 + 2 = 650.
     */
    private void scrollToDate(Date date) {
        if (date.getTime() < minDate.getTime().getTime() || date.getTime() > maxDate.getTime().getTime()) {
            return;
        }

        Calendar temp = Calendar.getInstance();
        temp.setTime(date);
        temp.set(Calendar.DAY_OF_MONTH, 1);
        final int selectedMonth = (temp.get(Calendar.YEAR) - minDate.get(Calendar.YEAR)) * 12 + temp.get(Calendar.MONTH) - minDate.get(Calendar.MONTH);
        this.setSelection(selectedMonth);
    }

    /**
     * Same position as scrollToDate but reached by a smooth scroll; a date outside the range does
     * nothing.
     */
    public final void smoothScrollToToday() {
        Date todayDate = CalendarMonthFragment.getCurrentDate();
        try {
            if (todayDate.getTime() >= minDate.getTime().getTime() && todayDate.getTime() <= maxDate.getTime().getTime()) {

                Calendar temp = Calendar.getInstance();
                temp.setTime(todayDate);
                temp.set(Calendar.DAY_OF_MONTH, 1);
                final int selectedMonth = (temp.get(Calendar.YEAR) - minDate.get(Calendar.YEAR)) * 12 + temp.get(Calendar.MONTH) - minDate.get(Calendar.MONTH);
                this.smoothScrollToPosition(selectedMonth);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * If the first visible row is partly scrolled off the top, the next row's first month is used
     * instead, and a December result is replaced by the following January. Any failure, such as
     * having no child at index 0, is logged and null is returned.
     */
    public final Date getFirstVisibleDate() {
        Date result = null;
        try {
            int firstItem = getFirstVisiblePosition();

            if (getChildAt(0).getTop() < 0) {
                firstItem += computeColumnCount();
            }

            result = (Date) getAdapter().getItem(firstItem);
            Calendar resultFetch = Calendar.getInstance();
            resultFetch.setTime(result);

            if (resultFetch.get(Calendar.MONTH) == Calendar.DECEMBER) {
                result = (Date) getAdapter().getItem(firstItem + 1);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result = null;
        }
        return result;
    }

    /**
     * When the current date is outside the range, initRange rebuilds the range with a new adapter
     * and a maxDate taken from now, and selectToday then jumps there if the date now fits.
     */
    public final void showToday() {
        Date todayDate = CalendarMonthFragment.getCurrentDate();
        if (todayDate.getTime() >= minDate.getTime().getTime() && todayDate.getTime() <= maxDate.getTime().getTime()) {
            scrollToDate(todayDate);
        } else {
            initRange();
            selectToday();
        }
    }
}
