/*
 * Drives a week-by-week calendar screen with a panel, the day bubble, that lists the visits of a
 * chosen day. The chosen day lives in SharedCalendar and is read through the static
 * getSelectedDate, while the selectedDate field only carries a restored date across recreation.
 * initViews wires the weeks container, the visit list with its DayVisitsAdapter and the go-to-day
 * button, and it attaches the weeks pager after the first layout pass. showDayVisits then sets the
 * date and refreshes header and list; in portrait it sizes and places the bubble, and in landscape
 * it animates the list. Switching to single-day or month display is handed to the hosting activity
 * through CalendarActivityCallbacks.
 */
package com.alnomex.evgenie.calendar_v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.DateConstants;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.animation.BubbleCorner;
import com.alnomex.evgenie.animation.ViewAnimations;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectedDayFragment extends AbstractCalendarFragment implements CalendarViewCallbacks {
    private static final Logger log = LoggerFactory.getLogger(SelectedDayFragment.class);

    private NativeCalendarWeeksContainer weeksContainer;
    /**
     * Set only from saved state in onCreate and written back in onSaveInstanceState. In initViews
     * it only decides whether the header is filled, because the header and list read the shared
     * calendar date instead.
     */
    Date selectedDate;
    private ViewGroup selectedDayLayout;
    ListView visitsList;

    /**
     * Assigned only inside the first global layout callback of initViews, so it is null until the
     * view has been laid out once.
     */
    private CalendarWeeksPager weeksPager;
    /**
     * Non-null exactly when the inflated layout holds the landscape container. isLandscapeLayout
     * depends on it, so until the first layout pass every check takes the portrait path.
     */
    private View landscapeLayout;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The -1 default marks a missing entry, and any negative time, including a real date
			// before 1970, is treated as no saved date.
			long dateAsTime = savedInstanceState.getLong("com.alnomex.evgenie.calendar_v2.EXTRA_SELECTED_DATE", -1);
			if (dateAsTime >= 0) {
				this.selectedDate = new Date(dateAsTime);
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Nothing is written when no date is held, which onCreate then reads back as no date.
		if (selectedDate != null) {
			outState.putLong("com.alnomex.evgenie.calendar_v2.EXTRA_SELECTED_DATE", selectedDate.getTime());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		final View root = inflater.inflate(
                R.layout.native_calendar_weeks_view_fragment, container, false);
		initViews(root);
		return root;
	}

	@Override
	protected void initViews(final View root) {
        try {
            super.initViews(root);

            weeksContainer = (NativeCalendarWeeksContainer) root.findViewById(R.id.layoutCalendarContainer);
            weeksContainer.setFragment(this);

            ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // This runs after the root has been measured, so root.getWidth() below is
                        // the real width.
                        weeksPager = (CalendarWeeksPager) root.findViewById(R.id.calendarWeeksPager);
                        weeksPager.attach(SelectedDayFragment.this);
                        landscapeLayout = root.findViewById(R.id.layoutCalendarWeeksFragmentLandscapeCommon);

                        if (landscapeLayout != null) {
                            // The landscape panel takes two thirds of the root width, e.g. 800 px
                            // of a 1200 px root.
                            landscapeLayout.getLayoutParams().width = root.getWidth() * 2 / 3;
                            landscapeLayout.requestLayout();
                        }

                        // Removing the listener makes this block run once. If any step above
                        // throws, the removal is skipped and the whole block runs again on the
                        // next layout pass.
                        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            });

            try {
                selectedDayLayout = (ViewGroup) root.findViewById(R.id.layoutSelectedDay);
                visitsList = (ListView) root.findViewById(R.id.listViewSelectedDayVisits);

                // The list shows the panel's android.R.id.empty view whenever the adapter has no
                // rows.
                visitsList.setEmptyView(selectedDayLayout.findViewById(android.R.id.empty));
                // The adapter starts empty and is filled through refreshDayHeader.
                visitsList.setAdapter(new DayVisitsAdapter(this));

                View buttonGoToSelectedDay = root.findViewById(R.id.buttonGoToSelectedDay);
                buttonGoToSelectedDay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reopens the current shared date through selectDate, which passes it to
                        // the activity's showDay.
                        selectDate(getSelectedDate());
                    }
                });
            } catch (Exception e) {
                // A failure here is logged and initViews carries on, possibly leaving visitsList
                // null, which the check below guards.
                log.error(e.getMessage(), e);
            }

            // The header is filled at creation only when a date came back from saved state.
            if (selectedDate != null && visitsList != null) {
                refreshDayHeader();
            }

            // The hint toast appears on every call of initViews.
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_long_press_to_create_new_event), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
	}

	/**
	 * Shows the long date for the shared calendar date, or blank text with none, and reloads the
	 * list from the shared calendar date.
	 */
	private void refreshDayHeader() {
        TextView textViewSelectedDate;
        Date headerDate = getSelectedDate();

        textViewSelectedDate = (TextView) selectedDayLayout.findViewById(R.id.textViewDay);
        if (headerDate != null) {
            textViewSelectedDate.setText(DateFormats.formatLongDate(headerDate));
		} else {
            textViewSelectedDate.setText("");
		}

        ((DayVisitsAdapter)visitsList.getAdapter()).refreshEvents();
	}

	@Override
	protected void refreshDisplay() {
        // Both refreshes only collapse the bubble through positionDayBubble.
        positionDayBubble();
	}

	@Override
	protected void refreshLayout() {
        positionDayBubble();
	}


	@Override
	protected void applyZoom(int fingerZoomStartSpan, int currentFingerZoomSpan) {
	}

    @Override
    public void reloadEvents() {
        try {
            // weeksPager must already be set by the first layout pass; otherwise the call throws
            // and the error is only logged.
            weeksPager.reload();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void reloadSelectedDate() {
        try {
            // Posted to the UI thread so callers on other threads can use it. When the fragment is
            // detached, getActivity() returns null, and the resulting exception is caught and
            // logged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        selectDate(getSelectedDate());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

	public static void reset() {
	}


	public static Date getSelectedDate() {
		return SharedCalendar.getInstance().getDate();
	}

	/**
	 * The view whose width the weeks grid divides into its seven day columns.
	 */
	View getColumnView() {
		return weeksContainer;
	}


	@Override
	protected void resetCalendar() {

	}

	@Override
	protected void cancelMove() {

	}

    public void clearSelection() {
        // Passing null asks the activity to show no particular day.
        selectDate(null);
    }

    @Override
    protected void onDateButtonClick() {
        try {
            // The bubble is collapsed before the month display is requested.
            hideDayBubble();
            goToDay();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void goToDay() {
        enterDayMode();
    }

    private void hideDayBubble() {
        try {
            if (!isLandscapeLayout()) {
                // A zero vertical scale collapses the bubble at once with no animation, while
                // landscape keeps its panel visible.
                selectedDayLayout.setScaleY(0f);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    protected void refreshEvents() {
        hideDayBubble();

        Calendar today = Calendar.getInstance();
        // The selection becomes today as passed through truncateToDay, and the pager redraws
        // afterwards.
        GeneralUtils.truncateToDay(today);
        setSelectedDate(today.getTime());

        weeksPager.refresh();
    }

    /**
	 * Mark no selection
	 */
	public void onSelectionCleared() {
        selectDate(null);
	}

	private void selectDate(Date date) {
		// The pager's scroll listener is replaced with a no-op before the activity switches
		// display, and the same view type 8 set here is passed to showDay.
		weeksPager.setNoOpScrollListener();
		setViewType(8);
        ((CalendarActivityCallbacks) getActivity()).showDay(date, Integer.valueOf(8));
    }

	public void onDayModeRequested() {
		enterDayMode();
	}

	private void enterDayMode() {
		weeksPager.setNoOpScrollListener();
		// Asks the activity for the month display, passing null as the date, after setting view
		// type 3.
		setViewType(3);
        ((CalendarActivityCallbacks) getActivity()).showMonth(null);
	}


	@Override
	protected DateFormat getDateFormat() {
		return DateConstants.shortMonthYearFormat;
	}


	public void syncSelectedDay() {
        try {
            CalendarActivityCallbacks listener = (CalendarActivityCallbacks) getActivity();
            if (listener != null) {
                // With no month known from the pager yet, nothing changes.
                Date firstOfMonth = weeksPager.getFirstOfMonth();
                if (firstOfMonth != null) {
                    // Both reads happen before setSelectedDate, so previousDate keeps the old date
                    // for updateDateLabel.
                    Date previousDate = SharedCalendar.getInstance().getDate();
                    Date dateToSet = SharedCalendar.getInstance().getDate();
                    Calendar calDateToSet = Calendar.getInstance();
                    calDateToSet.setTime(dateToSet);
                    Calendar calTmp = Calendar.getInstance();
                    calTmp.setTime(firstOfMonth);
                    // A day the month lacks is clamped to its last day, e.g. the 31st onto a
                    // 30-day month lands on the 30th.
                    calTmp.set(Calendar.DAY_OF_MONTH, Math.min(calDateToSet.get(Calendar.DAY_OF_MONTH), calTmp.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    // Only a change of year or month moves the selection, so a pager showing the
                    // month the date already falls in leaves the chosen day alone. For example, 31
                    // January with the pager on February of a non-leap year becomes 28 February.
                    if (!GeneralUtils.isSameYearAndMonth(calDateToSet, calTmp)) {
                        weeksPager.requestLayout();
                        setSelectedDate(calTmp.getTime());
                        updateDateLabel(previousDate);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
	}

	public void showDayVisits(Date date, View selectedView) {
        try {
            // The shared date is set first, because refreshDayHeader and the adapter read it back
            // through getSelectedDate.
            setSelectedDate(date);
            try {
                refreshDayHeader();

                if (!isLandscapeLayout()) {
                    // In portrait, a day without events only collapses the bubble. This query uses
                    // the date argument, while the list was filled from the shared date.
                    if (EventRepositoryHolder.getInstance().getEventsOnDay(date).size() == 0) {
                        positionDayBubble();
                    } else {
                        try {
                            if (!isLandscapeLayout()) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedDayLayout.getLayoutParams();
                                int dayVisitsCount = visitsList.getAdapter().getCount();
                                // Counting at least one row keeps room for the empty view and
                                // keeps the divider term from going negative.
                                if (dayVisitsCount == 0) {
                                    dayVisitsCount = 1;
                                }
                                int eventHeight =  getResources().getDimensionPixelSize(R.dimen.event_view_compact_height);
                                int dividerHeight = visitsList.getDividerHeight();
                                // Rows plus the gaps between them: 3 visits of 60 px with 2 px
                                // dividers take 3×60 + 2×2 = 184 px. The header strip and the
                                // bubble drawable's minimum height are then added, and the total
                                // is capped at the max height.
                                int finalHeight = dayVisitsCount * eventHeight + (dayVisitsCount - 1) * dividerHeight;
                                finalHeight += getResources().getDimensionPixelSize(R.dimen.calendar_weeks_view_day_visits_top_height) + getResources().getDrawable(R.drawable.bubble_gray).getMinimumHeight();
                                int maxHeight = getResources().getDimensionPixelSize(R.dimen.calendar_week_view_visits_layout_max_height);
                                finalHeight = Math.min(finalHeight, maxHeight);
                                params.height = finalHeight;

                                // The popup's area starts below the header row and the action bar,
                                // shifted down by the pager's own Y position.
                                int topMargin = getResources().getDimensionPixelSize(R.dimen.calendar_weeks_header_col_height) + getResources().getDimensionPixelSize(R.dimen.calendar_action_bar_height);
                                topMargin += weeksPager.getY();
                                int leftMargin = (int) (weeksPager.getX() + weeksPager.getLeft());

                                // The pointer is aimed a third of the way down the tapped day
                                // cell.
                                int pointerYOffset = selectedView.getHeight() / 3;

                                // the popup reports which corner its pointer ended up in
                                int selectedCorner = ViewAnimations.showPopupNear(selectedDayLayout, selectedView, weeksPager.getWidth(), weeksPager.getHeight(), leftMargin, topMargin, pointerYOffset);
                                if (selectedDayLayout != null) {
                                    // Each corner gets the background whose pointer sits in that
                                    // corner, and any other value keeps the current background.
                                    switch (selectedCorner) {
                                        case BubbleCorner.LEFT_TOP:
                                            selectedDayLayout.setBackgroundResource(R.drawable.bubble_gray_left_top);
                                            break;
                                        case BubbleCorner.RIGHT_TOP:
                                            selectedDayLayout.setBackgroundResource(R.drawable.bubble_gray_right_top);
                                            break;
                                        case BubbleCorner.RIGHT_BOTTOM:
                                            selectedDayLayout.setBackgroundResource(R.drawable.bubble_gray_right_bottom);
                                            break;
                                        case BubbleCorner.LEFT_BOTTOM:
                                            selectedDayLayout.setBackgroundResource(R.drawable.bubble_gray_left_bottom);
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                } else {
                    // In landscape the panel stays in place, and the list alone grows back from
                    // zero height as an animation.
                    visitsList.setScaleY(0f);
                    visitsList.animate().scaleY(1f);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
	}

	private boolean isLandscapeLayout() {
		return landscapeLayout != null;
	}

	public void closeDayBubble() {
        try {
            if (!isLandscapeLayout()) {
                positionDayBubble();
                // Closing also clears the pager's highlighted day, while in landscape nothing
                // happens.
                weeksPager.clearSelection();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
	}

	private void positionDayBubble() {
		View selectedView = weeksPager.getSelectedView();

        // The same top offset as in showDayVisits, but without the pager's Y shift.
        int topMargin = getResources().getDimensionPixelSize(R.dimen.calendar_weeks_header_col_height) + getResources().getDimensionPixelSize(R.dimen.calendar_action_bar_height);

        ViewAnimations.hidePopup(selectedDayLayout, selectedView, topMargin);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only this request code with RESULT_OK refreshes the panel. Unlike refreshDayHeader,
			// the header text is left as it was when no date is set.
			case 1000:
				if (resultCode == Activity.RESULT_OK) {
                    try {
                        TextView textViewSelectedDate;

                        textViewSelectedDate = (TextView) selectedDayLayout.findViewById(R.id.textViewDay);
                        if (getSelectedDate() != null) {
                            textViewSelectedDate.setText(DateFormats.formatLongDate(getSelectedDate()));
                        }

                        ((DayVisitsAdapter)visitsList.getAdapter()).refreshEvents();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
				}

				break;
		}
	}
}
