/*
 * Base fragment for the calendar screens that wires the shared header controls found in the
 * inflated layout: "now" buttons, date button, zoom label, add button and move-cancel button.
 * Subclasses call initViews after inflating, then supply the abstract hooks for refreshing,
 * zooming and date formatting. The current date lives in the SharedCalendar singleton, and the
 * zoom level lives in a static view type shared by every instance. The zoom and add buttons open
 * tooltip list menus whose picks either change the view type or start event creation. A picked
 * view type is mapped to a fragment class, which decides whether to zoom in place or ask the
 * activity to swap fragments.
 */
package com.alnomex.evgenie.calendar_v2;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.alnomex.evgenie.Refreshable;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.eventTemplate.EventTemplateActivity;
import com.alnomex.evgenie.licence.gate.LicenceOptions;
import com.alnomex.evgenie.licence.gate.UnlimitedEventCreateClickListener;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.ChoiceListAdapter;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the calendar fragments
 */
public abstract class AbstractCalendarFragment extends Fragment implements CalendarViewCallbacks, Refreshable {

    private final static Logger logger = LoggerFactory.getLogger(AbstractCalendarFragment.class);

    TextView dateButton;
    TextView zoomLabel;
    ImageView addButton;
    private ViewAnimator actionBarAnimator;
    View rootView;

    /**
     * Hosts every tooltip opened here and receives the touch listener that closes them when the
     * user taps elsewhere.
     */
    ToolTipRelativeLayout toolTipLayout;
    /**
     * Each tooltip field is non-null only while its tooltip is shown; the click handlers use it as
     * an "already open" guard, and dismissTooltips resets it to null.
     */
    ToolTipView zoomTooltip;
    ToolTipView moveTooltip;
    ToolTipView addTooltip;
    private ToolTipView dateTooltip;
    private ToolTipView optionsTooltip;

    /**
     * Static, so the zoom level is shared by all calendar fragments and survives fragment
     * recreation within the process; 0 means unset and getViewType turns it into 8.
     */
    private static int currentViewType = 0;

    private Date selectedDate;

    /**
     * Must run with the inflated root before any other method that touches dateButton, zoomLabel
     * or actionBarAnimator. dateButton is used without a null check, so the layout must contain
     * it; the other controls are optional.
     */
    protected void initViews(View rootView) {
        this.rootView = rootView;
        toolTipLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.toolTipLayout);
        actionBarAnimator = (ViewAnimator) rootView.findViewById(R.id.layoutButtonsAnimator);
        dateButton = (TextView) rootView.findViewById(R.id.buttonDate);


        // Passing the current shared date as fromDate makes the month comparison equal, so the
        // label is set directly without the slide animation.
        updateDateLabel(SharedCalendar.getInstance().getDate());

        ImageView buttonNow = (ImageView) rootView.findViewById(R.id.buttonNow);
        ImageView buttonNow2 = (ImageView) rootView.findViewById(R.id.buttonNow2);
        // Jumps to the start of today, as computed by GeneralUtils.truncateToDay, then lets the
        // subclass reload events for the new date.
        View.OnClickListener nowClickListener = v -> {
            Calendar now = Calendar.getInstance();
            GeneralUtils.truncateToDay(now);
            SharedCalendar.getInstance().setTime(now.getTime());
            refreshEvents();
        };
        if (buttonNow != null)
            buttonNow.setOnClickListener(nowClickListener);
        if (buttonNow2 != null)
            buttonNow2.setOnClickListener(nowClickListener);

        dateButton.setOnClickListener(v -> {
            // Leaves move mode first, so the date action never runs while the move action bar is
            // still visible.
            if (isMoveActionBarShown())
                cancelMove();
            onDateButtonClick();
        });

        View buttonCancelMove = rootView.findViewById(R.id.buttonCancelMove);
        if (buttonCancelMove != null)
            buttonCancelMove.setOnClickListener(v -> cancelMove());

        zoomLabel = (TextView) rootView.findViewById(R.id.textViewZoomLevel);
        if (zoomLabel != null)
            zoomLabel.setOnClickListener(v -> {
                // A second tap while the zoom menu is open does nothing; only dismissTooltips
                // clears the field and lets the menu open again.
                if (zoomTooltip != null) {
                    return;
                } else {
                    LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View tooltipView = mInflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);
                    ListView listView = (ListView) tooltipView.findViewById(R.id.tooltip_choice_list);
                    // The list position is turned into a view type by changeViewType as 9 -
                    // position, so the order of these options fixes the zoom levels: position 0 is
                    // type 9 (one day).
                    List<LicenceFeature> list = LicenceOptions.getInstance().getCalendarIntervalOptions();
                    listView.setAdapter(new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, list));

                    ToolTip builder = new ToolTip()
                            .withContentView(tooltipView)
                            .withShadow()
                            .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW);
                    zoomTooltip = toolTipLayout.showToolTipForView(builder, zoomLabel);
                    // Taps on the tooltip body itself are given an empty handler, so only list
                    // item clicks act.
                    zoomTooltip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView tooltip) {
                        }
                    });

                    // Set the click action on the list items
                    listView.setOnItemClickListener((parent, view1, position, id) -> {
                        // The view type changes and the menu closes only when checkOrShowUpgrade
                        // returns true for the item; otherwise the menu stays open.
                        if (UpgradeSnackbar.checkOrShowUpgrade(rootView, list.get(position).isEnabled(), list.get(position).getKey())) {
                            changeViewType(position);
                            dismissTooltips();
                        }
                    });

                    // Add a listener to the layout to close the zoom menu if pressed elsewhere then the menu.
                    toolTipLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return dismissTooltips();
                        }
                    });

                    refreshLayout();
                }
            });

        addButton = (ImageView) rootView.findViewById(R.id.buttonAdd);
        if (addButton != null) {
            // The menu is built in onAllowedClick, the hook that this listener subclass overrides.
            addButton.setOnClickListener(new UnlimitedEventCreateClickListener(this.rootView) {
                @Override
                protected void onAllowedClick(View v) {

                    if (addTooltip != null) {
                        return;
                    } else {
                        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View tooltipView = mInflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);
                        ListView listView = (ListView) tooltipView.findViewById(R.id.tooltip_choice_list);
                        List<LicenceFeature> list = LicenceOptions.getInstance().getVisitNatureOptionsWithModel();

                        listView.setAdapter(new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, list));

                        ToolTip builder = new ToolTip()
                                .withContentView(tooltipView)
                                .withShadow()
                                .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW);
                        addTooltip = toolTipLayout.showToolTipForView(builder, addButton);
                        addTooltip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                            @Override
                            public void onToolTipViewClicked(ToolTipView tooltip) {
                            }
                        });

                        // Set the click action on the list items
                        listView.setOnItemClickListener((parent, view, position, id) -> {
                            // Takes the current hour and the minute rounded by roundToNearest15,
                            // then moves them onto the shared calendar's day. Seconds and
                            // milliseconds come from the shared date, since setTime replaces every
                            // field before hour and minute are set.
                            Calendar startTime = Calendar.getInstance();
                            int startHour = startTime.get(Calendar.HOUR_OF_DAY);
                            int startMinute = GeneralUtils.roundToNearest15(startTime.get(Calendar.MINUTE));
                            startTime.setTime(SharedCalendar.getInstance().getDate());
                            startTime.set(Calendar.HOUR_OF_DAY, startHour);
                            startTime.set(Calendar.MINUTE, startMinute);
                            if (UpgradeSnackbar.checkOrShowUpgrade(AbstractCalendarFragment.this.rootView, list.get(position).isEnabled(), list.get(position).getKey())) {
                                // Positions 0, 1 and 2 pass codes 0, 2 and 1 (the last two are
                                // swapped), position 3 opens the template screen, and any other
                                // position only closes the menu.
                                switch (position) {
                                    case 0:
                                        UiHelper.openCreateVisitActivity(AbstractCalendarFragment.this, startTime.getTime(), 0);
                                        break;
                                    case 1:
                                        UiHelper.openCreateVisitActivity(AbstractCalendarFragment.this, startTime.getTime(), 2);
                                        break;
                                    case 2:
                                        UiHelper.openCreateVisitActivity(AbstractCalendarFragment.this, startTime.getTime(), 1);
                                        break;
                                    case 3:
                                        Intent intent = new Intent(getActivity(), EventTemplateActivity.class);
                                        AbstractCalendarFragment.this.startActivity(intent);
                                        break;
                                }
                                dismissTooltips();
                            }
                        });

                        // Add a listener to the layout to close the menu if pressed elsewhere then the menu.
                        toolTipLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return dismissTooltips();
                            }
                        });
                        // Unlike the zoom menu, which calls refreshLayout, this menu asks the
                        // subclass to refreshDisplay.
                        refreshDisplay();
                    }
                }
            });
        }

        updateZoomLabel();

        // Register this fragment
        try {
            // Registers as the week refresher only when hosted by MainViewMaterialActivity; any
            // exception is logged so view setup still completes.
            if (getActivity() instanceof MainViewMaterialActivity)
                ((MainViewMaterialActivity) getActivity()).setWeekRefresher(this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    protected abstract void cancelMove();

    protected abstract void onDateButtonClick();

    protected abstract void refreshEvents();

    protected abstract DateFormat getDateFormat();

    protected abstract void applyZoom(int newType, int oldType);

    protected abstract void refreshDisplay();

    protected abstract void refreshLayout();

    /**
     * Removes every open tooltip and nulls its field so its button can reopen it. Returns true if
     * at least one was removed, which the layout touch listeners use to decide whether to consume
     * the touch.
     */
    protected final boolean dismissTooltips() {
        boolean result = false;
        if (zoomTooltip != null) {
            zoomTooltip.remove();
            zoomTooltip = null;
            result = true;
        }
        if (moveTooltip != null) {
            moveTooltip.remove();
            moveTooltip = null;
            result = true;
        }
        if (addTooltip != null) {
            addTooltip.remove();
            addTooltip = null;
            result = true;
        }
        if (dateTooltip != null) {
            dateTooltip.remove();
            dateTooltip = null;
            result = true;
        }
        if (optionsTooltip != null) {
            optionsTooltip.remove();
            optionsTooltip = null;
            result = true;
        }
        return result;
    }

    /**
     * Example: picking position 1 gives type 9 - 1 = 8. If that equals the current type, only the
     * label is refreshed. Otherwise, when both types map to the same fragment class, the subclass
     * zooms in place; when they differ, the host activity, which must implement
     * CalendarActivityCallbacks, swaps fragments.
     */
    protected void changeViewType(int newPosition) {
        int newViewType = 9 - newPosition;
        if (newViewType != currentViewType) {

            // Switch between NativeCalendar & OwnCalendar: CalendarMonthFragment
            int oldViewType = currentViewType;
            Class oldClass = viewClassFor(oldViewType);
            Class newClass = viewClassFor(newViewType);
            if (oldClass.equals(newClass)) {
                // This path does not change currentViewType itself, so the label refreshed
                // afterwards shows whatever value applyZoom leaves stored.
                applyZoom(newViewType, oldViewType);
            } else {
                CalendarActivityCallbacks activityCallbacks = (CalendarActivityCallbacks) getActivity();
                if (newClass.equals(NativeCalendarDayFragment.class)) {
                    // Switch between NativeCalendar day & week
                    currentViewType = newViewType;
                    activityCallbacks.showDay(null, newViewType);
                } else if (newClass.equals(SelectedDayFragment.class)) {
                    // Switch between OwnCalendar MonthFragment & SelectedDayFragment
                    boolean isWeekView = oldClass.equals(NativeCalendarDayFragment.class);
                    // The SelectedDayFragment level is always stored as 4. isWeekView is true only
                    // when leaving the native day fragment.
                    currentViewType = 4;
                    activityCallbacks.showWeeks(null, isWeekView);
                } else if (newClass.equals(CalendarMonthFragment.class)) {
                    // Switch between OwnCalendar MonthFragment & SelectedDayFragment
                    currentViewType = newViewType;
                    activityCallbacks.showMonth(newViewType);
                }
            }
        }
        updateZoomLabel();
    }

    /**
     * Type 5 maps to NativeCalendarDayFragment, 4 to SelectedDayFragment, 2 and 3 to
     * CalendarMonthFragment, and every other value, including 6 to 9, falls back to
     * NativeCalendarDayFragment. So 9 to 6 zooms in place, while 8 to 3 calls showMonth(3).
     */
    private static Class viewClassFor(int viewType) {
        return (viewType >= 5 && viewType <= 5) ? NativeCalendarDayFragment.class :
                (viewType == 4) ? SelectedDayFragment.class :
                        (viewType >= 2 && viewType <= 3) ? CalendarMonthFragment.class :
                                NativeCalendarDayFragment.class;
    }

    /**
     * Reads the type through getViewType, so an unset type is first turned into 8 ("3 days"); any
     * type outside 2 to 9 yields an empty label.
     */
    protected final void updateZoomLabel() {
        final String zoomText;
        switch (getViewType()) {
            case 9:
                zoomText = "1 " + getResources().getString(R.string.calendar__type_day);
                break;
            case 8:
                zoomText = "3 " + getResources().getString(R.string.calendar__type_days);
                break;
            case 7:
                zoomText = "5 " + getResources().getString(R.string.calendar__type_days);
                break;
            case 6:
                zoomText = getResources().getString(R.string.calendar__type_week);
                break;
            case 5:
                zoomText = "2 " + getResources().getString(R.string.calendar__type_weeks);
                break;
            case 4:
                zoomText = getResources().getString(R.string.calendar__type_weeks);
                break;
            case 3:
                zoomText = getResources().getString(R.string.calendar__type_months);
                break;
            case 2:
                zoomText = "+ " + getResources().getString(R.string.calendar__type_months);
                break;
            default:
                zoomText = "";
        }
        zoomLabel.setText(zoomText);
    }

    /**
     * Lazily defaults to 8 whenever the stored value is zero or negative, so callers never see an
     * unset type.
     */
    public static int getViewType() {
        if (currentViewType <= 0)
            currentViewType = 8;
        return currentViewType;
    }

    /**
     * No range check: a value outside 2 to 9 gives an empty zoom label, and a value of zero or
     * below is replaced by 8 on the next getViewType.
     */
    public static void setViewType(int viewType) {
        currentViewType = viewType;
    }

    public abstract void reloadEvents();

    /**
     * The Refreshable entry point simply delegates to the subclass's reloadEvents.
     */
    @Override
    public final void reloadContent() {
        logger.info("onLifeFilterChange");
        reloadEvents();
    }

    /**
     * fromDate is the previously shown date and is used only for comparison; the text always comes
     * from the current shared date. A null fromDate sets the text directly. The month fragment
     * animates only on a year change, while other fragments animate on a month change.
     */
    protected final void updateDateLabel(Date fromDate) {
        try {
            final String dateText = getDateFormat().format(SharedCalendar.getInstance().getDate());
            if (fromDate == null) {
                dateButton.setText(dateText);
            } else {
                boolean newDate;
                if (AbstractCalendarFragment.this instanceof CalendarMonthFragment) {
                    newDate = !GeneralUtils.isSameYear(fromDate, SharedCalendar.getInstance().getDate());
                } else {
                    newDate = !GeneralUtils.isSameMonth(fromDate, SharedCalendar.getInstance().getDate());
                }
                // distance is the label height, positive when moving to an earlier date (slide
                // down) and negative when moving to a later one (slide up).
                if (newDate) {
                    // Set new date
                    final float distance = (SharedCalendar.getInstance().getDate().before(fromDate)) ? dateButton.getHeight() : dateButton.getHeight() * -1f;
                    // With a height of zero (not yet laid out) no animation runs and the text is
                    // set directly.
                    if (distance != 0) {
                        // Example with height 48 moving forward: distance -48 slides the old text
                        // up by 48, an instant move of +96 places the new text below, and a final
                        // -48 slide brings it back to 0. Both branches run this same three-step
                        // sequence.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                            // Move the old date out of view
                            dateButton.setTranslationY(0);
                            dateButton.animate().setDuration(300).translationYBy(distance).withEndAction(new Runnable() {
                                @Override
                                public void run() {

                                    // Apply the new date and move it in reverse direction into view
                                    dateButton.setText(dateText);
                                    dateButton.animate().setDuration(0).translationYBy(distance * -2f).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Move the new date into view
                                            dateButton.animate().setDuration(300).translationYBy(distance);
                                        }
                                    });
                                }
                            });

                        } else {
                            dateButton.setTranslationY(0);
                            // Older platforms use an AnimatorListener instead of withEndAction to
                            // chain the same three steps.
                            dateButton.animate().setDuration(300).translationYBy(distance).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    // Apply the new date and move it in reverse direction into view
                                    dateButton.setText(dateText);
                                    dateButton.animate().setDuration(0).translationYBy(distance * -2f).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                            // Move the new date into view
                                            dateButton.animate().setListener(null).setDuration(300).translationYBy(distance);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        }
                    } else {
                        dateButton.setText(dateText);
                    }
                } else {
                    // Only set text; no animation
                    dateButton.setText(dateText);
                }
            }
        } catch (Exception e) {
            // Formatting or animation errors are logged and swallowed, which can leave the
            // previous text on the label.
            logger.error(e.getMessage(), e);
        }
    }

    protected abstract void resetCalendar();

    /**
     * Defaults to true: if EventLifeCache throws, the error is logged and editing is allowed.
     */
    static boolean canEditEvent(EvEvent event) {
        boolean canEd = true;
        try {
            canEd = EventLifeCache.isEventAllowed(event);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return canEd;
    }

    /**
     * Keeps the shared calendar and this fragment's own field in step.
     */
    protected final void setSelectedDate(Date selectedDate) {
        SharedCalendar.getInstance().setTime(selectedDate);
        this.selectedDate = selectedDate;
    }

    protected final void showMoveActionBar() {
        // The id check stops repeated calls from advancing past the move bar, so calling this
        // twice has the same effect as calling it once.
        if (actionBarAnimator.getCurrentView().getId() != R.id.layoutMoveActionBar)
            actionBarAnimator.showNext();
    }

    protected final void hideMoveActionBar() {
        // Steps back only when the move bar is the current child, so calling this while it is
        // already hidden changes nothing.
        if (actionBarAnimator.getCurrentView().getId() == R.id.layoutMoveActionBar)
            actionBarAnimator.showPrevious();
    }

    protected final boolean isMoveActionBarShown() {
        return actionBarAnimator.getCurrentView().getId() == R.id.layoutMoveActionBar;
    }
}
