/*
 * Fragment for the month view of the calendar, which acts on zoom, navigation and reload requests
 * through the inherited date button and a CalendarMonthPager. initViews inflates and restyles the
 * date button, then waits for the first global layout before finding the pager and attaching this
 * fragment to it. Until then monthPager stays null, so guarded calls that use it end in their
 * catch blocks and are only logged. Moving past zoom level 3 hands off to the week view through
 * the hosting activity's showWeeks.
 */
package com.alnomex.evgenie.calendar_v2;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.alnomex.evgenie.DateConstants;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarMonthFragment extends AbstractCalendarFragment implements CalendarViewCallbacks {
    private static final Logger logger = LoggerFactory.getLogger(CalendarMonthFragment.class);
    /**
     * Assigned only inside the global layout listener set up by initViews, and null before that
     * first layout pass.
     */
    private CalendarMonthPager monthPager;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.native_calendar_month_view_fragment, container, false);
        initViews(view);
        return view;
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected final void initViews(final View view) {
        try {
            super.initViews(view);
            ((NativeCalendarMonthContainer) view.findViewById(R.id.layoutCalendarContainer)).setCallbacks(this);
            // Clears every compound drawable, so the button shows its text label only.
            this.dateButton.setCompoundDrawables(null, null, null, null);
            this.dateButton.setTextColor(getResources().getColor(R.color.calendar_month_view_year_label));
            this.dateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_month_view_year_text_size));
            // The cast assumes the button sits in a LinearLayout; any other parent throws
            // ClassCastException, which the outer catch logs.
            LinearLayout.LayoutParams marginLayoutParams = (LinearLayout.LayoutParams) this.dateButton.getLayoutParams();
            marginLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.calendar_month_view_margin);
            this.dateButton.setLayoutParams(marginLayoutParams);
            updateDateLabel(SharedCalendar.getInstance().getDate());
            // The pager is only attached once the first layout pass has finished.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    try {
                        CalendarMonthFragment.this.monthPager = (CalendarMonthPager) view.findViewById(R.id.calendarMonthPager);
                        CalendarMonthFragment.this.monthPager.attach(CalendarMonthFragment.this);
                        // Removing the listener makes each initViews call attach the pager once.
                        // reloadCurrentDate calls initViews again, which registers a fresh
                        // listener and attaches again.
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } catch (Exception e) {
                        CalendarMonthFragment.logger.error(e.getMessage(), e);
                    }
                }
            });

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected final void refreshDisplay() {

    }

    @Override
    protected final void refreshLayout() {
    }

    @Override
    protected final void applyZoom(int newLevel, int oldLevel) {
        try {
            setViewType(newLevel);
            // Plays one pager animation per level crossed. For example, oldLevel 1 and newLevel 3
            // run animateOutThenRefresh twice. When the levels are equal, the else loop's
            // condition is false at once and nothing animates.
            if (newLevel > oldLevel) {
                while (oldLevel != newLevel) {
                    this.monthPager.animateOutThenRefresh();
                    oldLevel++;
                }
            } else {
                while (oldLevel != newLevel) {
                    this.monthPager.animateInThenRefresh();
                    oldLevel--;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public final void reloadEvents() {
        try {
            this.monthPager.smoothScrollToToday();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public final void reloadCurrentDate() {
        try {
            // Posts initViews to the UI thread, because it touches views and adds a layout
            // listener.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        CalendarMonthFragment.this.initViews(CalendarMonthFragment.this.getView());
                    } catch (Exception e) {
                        CalendarMonthFragment.logger.error(e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void resetStatic() {
    }

    public static void initStatic() {
    }

    public static Date getCurrentDate() {
        return SharedCalendar.getInstance().getDate();
    }

    public final void resetToToday() {
        showDate(null);
    }

    public final void moveNext() {
        try {
            // View types up to 2 step up one level with a zoom-out animation (2 becomes 3). At 3
            // the fragment switches to the week view, and above 3 nothing happens.
            if (getViewType() <= 2) {
                setViewType(getViewType() + 1);
                this.monthPager.animateOutThenRefresh();
                updateZoomLabel();
            } else if (getViewType() == 3) {
                showDate(null);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public final void movePrevious() {
        try {
            // Steps down only while the type is above 2, so 2 is the lowest level this method
            // reaches.
            if (getViewType() > 2) {
                setViewType(getViewType() - 1);
                this.monthPager.animateInThenRefresh();
                updateZoomLabel();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Swaps in a no-op scroll listener and sets view type 4 before handing the date to the
     * activity; resetToToday and moveNext pass null. The activity must implement
     * CalendarActivityCallbacks, or the cast throws.
     */
    private void showDate(Date defaultDate) {
        CalendarMonthPager calendarMonthPager = this.monthPager;
        calendarMonthPager.setOnScrollListener(new MonthPagerNoOpScrollListener(calendarMonthPager));
        setViewType(4);
        ((CalendarActivityCallbacks) getActivity()).showWeeks(defaultDate, false);
    }

    @Override
    protected final void onDateButtonClick() {
    }

    @Override
    protected final void cancelMove() {
    }

    @Override
    protected final void refreshEvents() {
        Calendar c = Calendar.getInstance();
        // Today is reduced by GeneralUtils.truncateToDay before it becomes the selected date.
        GeneralUtils.truncateToDay(c);
        setSelectedDate(c.getTime());
        this.monthPager.showToday();
    }

    public final void moveToNextPeriod() {
        try {
            // Returns without doing anything while the fragment is detached and getActivity() is
            // null.
            if (((CalendarActivityCallbacks) getActivity()) != null) {
                Date nextDate = this.monthPager.getFirstVisibleDate();
                if (nextDate != null) {
                    // The shared date is read before setSelectedDate runs, and that earlier value
                    // is what the label shows afterwards.
                    Date actualDate = SharedCalendar.getInstance().getDate();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(nextDate);
                    // If the first visible cell is the 1st of a month, it becomes the selected
                    // date. Otherwise the cell belongs to the previous month and the date one week
                    // later is chosen. For example, a first visible date of the 28th selects the
                    // date seven days after it.
                    if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                        setSelectedDate(nextDate);
                    } else {
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        setSelectedDate(calendar.getTime());
                    }
                    updateDateLabel(actualDate);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public final void setDate(Date date) {
        showDate(date);
    }

    @Override
    protected final void resetCalendar() {
    }

    @Override
    protected final DateFormat getDateFormat() {
        // Formats the date label as a year, matching the month view's year-styled button.
        return DateConstants.yearFormat;
    }
}
