/*
 * Shows calendar events in a day-based pager that has four display types (overview, day, scaled
 * and work) and a zoom level that sets how many days are visible at once. The display type is
 * stored in preferences and in saved state as an index, and it is restored before the views are
 * built. The per-hour pixel height is cached in hourHeight, where 0 means recompute lazily in
 * getHourHeight, so every change of type, layout or scale resets it before the pager is refreshed.
 * Event tiles can be copied, pasted and dropped. resetCalendar converts the drop position of the
 * moving tile into a new start time. cancelMove and refreshLayout2 clear the move state again.
 */
package com.alnomex.evgenie.calendar_v2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.alnomex.evgenie.DateConstants;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.action.ProtectedAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.authorization.VisitTracker;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.WeekDaysManager;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.edition.EventEditFragment;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeCalendarDayFragment extends AbstractCalendarFragment implements CalendarViewCallbacks {

  static final Logger logger = LoggerFactory.getLogger(NativeCalendarDayFragment.class);

  /**
   * Set by blockMove, disableMove and pasteVisitTile, and cleared only by unblockMove. While it is
   * true, canDragVisits and canPasteVisits return false.
   */
  private boolean moveBlocked;
  private View contentView;
  /**
   * One twenty-fourth of the measured content height, set once by the first layout pass with a
   * non-zero size. It is the lower clamp for scaled hour heights.
   */
  private int minHourHeight = 0;
  /**
   * Id of the last long-pressed visit shown in the side detail pane, or null before any visit has
   * been shown.
   */
  private String visitId;
  private StaticEventTile staticEventTile;
  private View landscapeCommonView;
  /**
   * One of the DayViewType constants. It decides how getHourHeight computes heights and which
   * controls are visible.
   */
  int dayViewType;
  /**
   * Default display type when no preference is stored, read as this value minus one.
   */
  private static final int defaultViewTypeOffset = DayViewType.SCALED;
  CalendarDayPager pager;
  View previousButton;
  View nextButton;
  SeekBar scaleSeekBar;
  /**
   * Zoom level to restore when leaving the day type, which forces zoom 6. A value of 6 means there
   * is nothing to restore.
   */
  int previousViewType;
  /**
   * Cached pixel height of one hour. A value of 0 makes the next getHourHeight call recompute it.
   */
  int hourHeight;
  DayCalendarVerticalScroll verticalScroller;
  CalendarDayMoveContainer moveContainer;
  private NativeCalendarDaysContainer daysContainer;
  CalendarVisitEventsContainer visitEventsContainer;
  ImageView viewTypeButton;
  /**
   * Selected date carried across recreation. It is written back in onSaveInstanceState only when
   * it is non-null.
   */
  java.util.Date restoredSelectedDate;

  /**
   * Static variant of resetHourHeight for callers that hold a fragment reference. It always
   * returns 0.
   */
  static int resetHourHeight(NativeCalendarDayFragment fragment) {
    fragment.hourHeight = 0;
    return 0;
  }

  // Switches to the overview view type, restoring the zoom level left by the day view type.
  static void selectOverviewViewType(NativeCalendarDayFragment fragment) {
    // Persisted first, so the choice survives even if the UI updates below throw.
    fragment.saveViewType(DayViewType.OVERVIEW);
    // Checked before dayViewType is overwritten. Only a switch away from DAY restores the zoom
    // level that DAY replaced with 6.
    if (fragment.dayViewType == DayViewType.DAY && fragment.previousViewType != 6) {
      fragment.applyZoom(fragment.previousViewType, getViewType());
      fragment.updateZoomLabel();
    }
    fragment.dayViewType = DayViewType.OVERVIEW;
    fragment.viewTypeButton.setImageResource(R.drawable.ic_tag_faces_blue_500_36dp);
    if (fragment.scaleSeekBar != null) {
      fragment.scaleSeekBar.setEnabled(false);
      fragment.scaleSeekBar.setVisibility(View.INVISIBLE);
    }
    fragment.previousButton.setVisibility(View.GONE);
    fragment.nextButton.setVisibility(View.GONE);
    // Forces getHourHeight to recompute for the new type during the reload that follows.
    fragment.hourHeight = 0;
    fragment.refreshDaysOnUi();
  }

  // Switches to the day view type at zoom level 6, remembering the current zoom level.
  static void selectDayViewType(NativeCalendarDayFragment fragment) {
    fragment.saveViewType(DayViewType.DAY);
    fragment.dayViewType = DayViewType.DAY;
    fragment.viewTypeButton.setImageResource(R.drawable.ic_sentiment_very_satisfied_blue_500_36dp);
    if (fragment.scaleSeekBar != null) {
      fragment.scaleSeekBar.setEnabled(false);
      fragment.scaleSeekBar.setVisibility(View.INVISIBLE);
    }
    fragment.previousButton.setVisibility(View.VISIBLE);
    fragment.nextButton.setVisibility(View.VISIBLE);
    // Recorded before the zoom changes, so that leaving DAY later can return to this level.
    fragment.previousViewType = getViewType();
    // Zoom 6 shows seven days (see getDaySpan). applyZoom is skipped if that level is already
    // active.
    if (getViewType() != 6) {
      fragment.applyZoom(6, getViewType());
      fragment.updateZoomLabel();
    }
    fragment.hourHeight = 0;
    fragment.refreshDaysOnUi();
  }

  // Switches to the scaled view type and enables the scale seek bar.
  static void selectScaledViewType(NativeCalendarDayFragment fragment) {
    fragment.saveViewType(DayViewType.SCALED);
    if (fragment.dayViewType == DayViewType.DAY && fragment.previousViewType != 6) {
      fragment.applyZoom(fragment.previousViewType, getViewType());
      fragment.updateZoomLabel();
    }
    fragment.dayViewType = DayViewType.SCALED;
    fragment.viewTypeButton.setImageResource(R.drawable.ic_view_column_blue_500_36dp);
    if (fragment.scaleSeekBar != null) {
      fragment.scaleSeekBar.setEnabled(true);
      fragment.scaleSeekBar.setVisibility(View.VISIBLE);
    }
    fragment.previousButton.setVisibility(View.GONE);
    fragment.nextButton.setVisibility(View.GONE);
    fragment.hourHeight = 0;
    fragment.refreshDaysOnUi();
  }

  // Switches to the working hours view type.
  static void selectWorkViewType(NativeCalendarDayFragment fragment) {
    fragment.saveViewType(DayViewType.WORK);
    if (fragment.dayViewType == DayViewType.DAY && fragment.previousViewType != 6) {
      fragment.applyZoom(fragment.previousViewType, getViewType());
      fragment.updateZoomLabel();
    }
    fragment.dayViewType = DayViewType.WORK;
    fragment.viewTypeButton.setImageResource(R.drawable.ic_work_blue_500_36dp);
    if (fragment.scaleSeekBar != null) {
      fragment.scaleSeekBar.setEnabled(false);
      fragment.scaleSeekBar.setVisibility(View.INVISIBLE);
    }
    fragment.previousButton.setVisibility(View.GONE);
    fragment.nextButton.setVisibility(View.GONE);
    fragment.hourHeight = 0;
    fragment.refreshDaysOnUi();
  }

  /**
   * Reads the restored date and an optional zoom level from the arguments. Both are applied before
   * super.onCreate runs, so the superclass sees the requested zoom.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      long dateLong = savedInstanceState.getLong("com.alnomex.evgenie.calendar_v2.EXTRA_SELECTED_DATE", -1);
      if (dateLong >= 0)
        restoredSelectedDate = new Date(dateLong);
    }
    if (getArguments() != null) {
      int zoomLevel = getArguments().getInt("com.alnomex.evgenie.EXTRA_ZOOM_LEVEL", -1);
      // Only positive levels are applied; a missing argument yields -1 and is ignored.
      if (zoomLevel > 0)
        setViewType(zoomLevel);
    }
    super.onCreate(savedInstanceState);
  }

  /**
   * Saves the selected date when present, along with the display type as an index.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (restoredSelectedDate != null)
      outState.putLong("com.alnomex.evgenie.calendar_v2.EXTRA_SELECTED_DATE", restoredSelectedDate.getTime());
    // Stored minus one, matching the index read back through DayViewType.values() in onCreateView.
    outState.putInt("com.alnomex.evgenie.calendar_v2.KEY_VIEW_TYPE", dayViewType - 1);
    super.onSaveInstanceState(outState);
  }

  /**
   * Restores the display type from saved state when there is one, otherwise from preferences, and
   * then wires the views.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.native_calendar_day_view_fragment, container, false);
    if (savedInstanceState != null) {
      // The saved index defaults to the OVERVIEW index when the key is missing.
      dayViewType = DayViewType.values()[savedInstanceState.getInt("com.alnomex.evgenie.calendar_v2.KEY_VIEW_TYPE", DayViewType.OVERVIEW - 1)];
    } else {
      try {
        int intPrefValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
          getResources().getString(R.string.key_pref_calendar_day_view_default_type),
          defaultViewTypeOffset - 1
        );
        dayViewType = DayViewType.values()[intPrefValue];
        // A stored DAY type also forces zoom 6, as selectDayViewType does when the type is chosen
        // live.
        if (dayViewType == DayViewType.DAY) {
          setViewType(6);
        }
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        dayViewType = DayViewType.OVERVIEW;
      }
    }

    initViews(view);

    return view;
  }

  /**
   * Binds the child views, sets the icon and the visible controls for the current display type,
   * and registers one-shot layout listeners that need real sizes. Any exception is logged and the
   * remaining wiring is skipped.
   */
  @Override
  protected void initViews(final View view) {
    try {
      super.initViews(view);
      daysContainer = (NativeCalendarDaysContainer) view.findViewById(R.id.layoutCalendarContainer);
      daysContainer.setController(this);
      viewTypeButton = (ImageView) view.findViewById(R.id.buttonViewType);

      viewTypeButton.setVisibility(View.VISIBLE);
      int iconId;
      if (dayViewType == DayViewType.OVERVIEW) {
        iconId = R.drawable.ic_tag_faces_blue_500_36dp;
      } else if (dayViewType == DayViewType.DAY) {
        iconId = R.drawable.ic_sentiment_very_satisfied_blue_500_36dp;
      } else if (dayViewType == DayViewType.SCALED) {
        iconId = R.drawable.ic_view_column_blue_500_36dp;
      } else if (dayViewType == DayViewType.WORK) {
        iconId = R.drawable.ic_work_blue_500_36dp;
      } else {
        iconId = R.drawable.ic_tag_faces_blue_500_36dp;
      }
      viewTypeButton.setImageResource(iconId);
      viewTypeButton.setOnClickListener(new ShowViewTypeChoiceClickListener(this));

      visitEventsContainer = (CalendarVisitEventsContainer) view.findViewById(R.id.layoutEventVisits);
      verticalScroller = (DayCalendarVerticalScroll) view.findViewById(R.id.verticalScroller);
      verticalScroller.setController(this);
      visitEventsContainer.setListener(this);
      moveContainer = (CalendarDayMoveContainer) view.findViewById(R.id.layoutMoveContainer);
      moveContainer.attach(this, view);
      contentView = view.findViewById(R.id.layoutContent);
      // The listener stays registered until the content has a non-zero size. For example, a
      // measured height of 960 gives minHourHeight 40.
      contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
          if (contentView.getMeasuredWidth() > 0 && contentView.getMeasuredHeight() > 0) {
            minHourHeight = contentView.getMeasuredHeight() / 24;
            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }
        }
      });
      pager = (CalendarDayPager) view.findViewById(R.id.calendarDaysPager);
      // Runs once after the first layout, when getView and the screen-based widths are available.
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
          try {
            ViewGroup layoutVisitDetail = (ViewGroup) getView().findViewById(R.id.layoutVisitDetail);
            if (layoutVisitDetail != null) {
              ViewGroup.LayoutParams layoutParams = layoutVisitDetail.getLayoutParams();
              // The detail pane exists only in some layouts. When present, it takes half of
              // getScreenWidth, which is already reduced to two thirds because the pane exists.
              layoutParams.width = getScreenWidth() / 2;
              layoutVisitDetail.setLayoutParams(layoutParams);
              landscapeCommonView = getView().findViewById(R.id.layoutCalendarDaysFragmentLandscapeCommon);
              ViewGroup.LayoutParams layoutParams2 = landscapeCommonView.getLayoutParams();
              layoutParams2.width = getScreenWidth();
              landscapeCommonView.setLayoutParams(layoutParams2);
            }

            // The pager receives its fragment only after layout. Callers that reach the pager
            // earlier find it without one.
            pager.setFragment(NativeCalendarDayFragment.this);
            landscapeCommonView = view.findViewById(R.id.layoutCalendarWeeksFragmentLandscapeCommon);
            if (landscapeCommonView != null) {
              ViewGroup.LayoutParams layoutParams = landscapeCommonView.getLayoutParams();
              layoutParams.width = view.getWidth() * 2 / 3;
              landscapeCommonView.requestLayout();
            }

            // Removed at the end of the try block, so an exception leaves the listener registered
            // and it runs again on the next layout.
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        }
      });
      // Detached tile added behind the other children of the move-tile layout. It is 80
      // density-scaled pixels wide and of the default tile height.
      staticEventTile = (StaticEventTile) LayoutInflater.from(getActivity()).inflate(
        R.layout.native_calendar_static_visit_tile,
        null
      );
      RelativeLayout layoutMoveVisitTile = (RelativeLayout) view.findViewById(R.id.layoutMoveVisitTile);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        AppUtils.scaleByDensity(getActivity(), 80),
        (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_visit_tile_default_height)
      );
      staticEventTile.setLayoutParams(layoutParams);
      layoutMoveVisitTile.addView(staticEventTile, 0);

      scaleSeekBar = (SeekBar) view.findViewById(R.id.seekBarScale);
      if (dayViewType == DayViewType.SCALED && scaleSeekBar != null) {
        scaleSeekBar.setEnabled(true);
        scaleSeekBar.setVisibility(View.VISIBLE);
      }
      scaleSeekBar.setOnSeekBarChangeListener(new DayScaleSeekBarChangeListener(this));

      previousButton = view.findViewById(R.id.imageViewPrevious);
      previousButton.setOnClickListener(new ScrollToPreviousDaysClickListener(this));
      nextButton = view.findViewById(R.id.imageViewNext);
      nextButton.setOnClickListener(new ScrollToNextDaysClickListener(this));
      // Only the day type shows the previous and next buttons. The scaled type instead shows the
      // seek bar, which the earlier check already enabled.
      if (dayViewType == DayViewType.DAY) {
        previousButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
      } else if (dayViewType == DayViewType.SCALED && scaleSeekBar != null) {
        scaleSeekBar.setEnabled(true);
        scaleSeekBar.setVisibility(View.VISIBLE);
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

  }

  /**
   * Zoom levels 5 to 9 stay in this fragment and refresh the pager. Level 4 hands over to the
   * weeks screen. Any other level is ignored.
   */
  @Override
  protected void applyZoom(int viewType, int selectedItem) {
    try {
      if (viewType >= 5 && viewType <= 9) {
        setViewType(viewType);
        pager.refresh();
      } else if (viewType == 4) {
        setViewType(4);
        ((CalendarActivityCallbacks) getActivity()).showWeeks(null, true);
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  public void reloadEvents() {
    try {
      pager.reloadEvents();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  @Override
  protected void refreshDisplay() {

  }

  /**
   * Selects today, truncated with GeneralUtils.truncateToDay, and asks the pager to show the
   * shared date.
   */
  @Override
  protected void refreshEvents() {
    java.util.Calendar cal = java.util.Calendar.getInstance();
    GeneralUtils.truncateToDay(cal);
    setSelectedDate(cal.getTime());
    pager.showSharedDate();
  }

  @Override
  protected void refreshLayout() {
  }

  /**
   * Posts the reload to the UI thread, so it may be called from any thread. It fails and logs if
   * the fragment has no activity.
   */
  @Override
  public void refreshDaysOnUi() {
    try {
      getActivity().runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              pager.reloadEvents();
            } catch (Exception e) {
              logger.error(e.getMessage(), e);
            }
          }
        }
      );
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Public entry to the same switch to the weeks screen that the date button uses.
   */
  public void returnToOverview() {
    switchToOverview();
  }

  private void switchToOverview() {
    // Level 4 is the weeks level that applyZoom also routes to showWeeks.
    setViewType(4);
    ((CalendarActivityCallbacks) getActivity()).showWeeks(null, true);
  }

  @Override
  protected DateFormat getDateFormat() {
    return DateConstants.shortMonthYearFormat;
  }

  @Override
  protected void onDateButtonClick() {
    try {
      switchToOverview();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Steps the zoom up by one, up to a maximum of 9. At 9 the call does nothing.
   */
  public void zoomIn() {
    try {
      if (getViewType() < 9) {
        setViewType(getViewType() + 1);
        pager.refresh();
        updateZoomLabel();
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Steps the zoom down, to a minimum of 5. Zooming out from 5 leaves for the weeks screen instead
   * of going to 4 here.
   */
  public void zoomOut() {
    try {
      if (getViewType() > 5) {
        setViewType(getViewType() - 1);
        pager.refresh();
        updateZoomLabel();
      } else {
        switchToOverview();
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Handles the result of the consult action started in onVisitLongPressed with request code 1000.
   * Other request codes are ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 1000:
        if (resultCode == Activity.RESULT_OK) {
          try {
            String visitId = intent.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
            if (visitId != null) {
              try {
                EvEvent event = EventRepositoryHolder.getInstance().getEvent(visitId);
                // Moves the selection to the visit's start, so the reload shows the day of the
                // possibly edited visit.
                setSelectedDate(event.getStart());
                reloadEvents();
              } catch (Exception e) {
                logger.error(e.getMessage(), e);
              }
            }
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Converts the drop position of the moving tile into a new start time and asks to reschedule the
   * event. If the time is unchanged, it cancels the move.
   */
  @Override
  protected void resetCalendar() {
    try {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moveContainer.moveTile.getLayoutParams();
      int topMargin = params.topMargin;
      final EvEvent event = moveContainer.moveTile.event;

      final int leftMargin = params.leftMargin;

      try {
        Calendar pastedDate = Calendar.getInstance();
        pastedDate.setTime(pager.getCurrentDate());
        GeneralUtils.truncateToDay(pastedDate);
        // Days from the first visible day, using integer division. For example, a left margin of
        // 300, a time column of 60 and a day width of 80 give (300 - 60) / 80 = 3 days.
        int numberOfDays = (leftMargin - (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_time_width)) / pager.getDayWidth();
        pastedDate.add(Calendar.DAY_OF_YEAR, numberOfDays);
        // Minutes from the top of the day. For example, a top margin of 250 with an hour height of
        // 100 gives 2.5 * 60 = 150, which is then passed through roundToNearest15.
        int minutes = (int) ((topMargin / (float) getHourHeight()) * 60);
        minutes = GeneralUtils.roundToNearest15(minutes);
        pastedDate.add(Calendar.MINUTE, minutes);
        // The reschedule goes through an unlock request, and CancelMoveAuthenticatorCallback is
        // handed in for the case where the unlock does not go through.
        if (!pastedDate.getTime().equals(event.getStart())) {
          new RescheduleEventAction(
            this,
            this,
            event,
            new CancelMoveAuthenticatorCallback(this),
            event,
            pastedDate
          ).requestUnlock();
        } else {
          cancelMove();
        }
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

  }

  /**
   * Clears the moving tile, the selected tile and the move action bar, then allows moves again.
   */
  @Override
  protected void cancelMove() {
    try {

      moveContainer.reset();

      // Inner try block, so a failure here does not undo the container reset. A failure in reset
      // itself skips all of these steps.
      try {
        ((CalendarActivityCallbacks) getActivity()).clearSelectedTile();
        hideMoveActionBar();

        unblockMove();
        pager.resetTouch();

      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Same cleanup as cancelMove, but it leaves the move container and the action bar untouched.
   */
  void refreshLayout2() {
    try {
      ((CalendarActivityCallbacks) getActivity()).clearSelectedTile();

      unblockMove();
      pager.resetTouch();

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Days shown per page for the zoom level: 8 gives 3, 7 gives 5, 6 gives 7 and 5 gives 14. Level
   * 9 and any other level give 1.
   */
  public static int getDaySpan() {
    int dayCnt = 1;
    int viewType = getViewType();
    if (viewType == 8) {
      dayCnt = 3;
    } else if (viewType == 7) {
      dayCnt = 5;
    } else if (viewType == 6) {
      dayCnt = 7;
    } else if (viewType == 5) {
      dayCnt = 14;
    }
    return dayCnt;
  }

  /**
   * Every mode change through the superclass also records the resulting zoom as the level to
   * return to.
   */
  @Override
  protected void changeViewType(int mode) {
    super.changeViewType(mode);
    previousViewType = getViewType();
  }


  /**
   * The day grid always starts at hour 0 and spans getHoursPerDay hours.
   */
  public static int getMinHour() {
    return 0;
  }

  public static int getHoursPerDay() {
    return 24;
  }

  /**
   * Makes the middle day of the page at the given offset the selected date, then loads the visit
   * tiles for that offset. For example, offset 10 with a span of 7 selects the day at index 13.
   */
  public void viewClassFor(int offset) {
    Date oldDate = SharedCalendar.getInstance().getDate();
    Date newDate = CalendarDayPager.DayDateHelper.dateAt(offset + getDaySpan() / 2);

    java.util.Calendar cal = java.util.Calendar.getInstance();
    cal.setTime(newDate);

    setSelectedDate(cal.getTime());
    updateDateLabel(oldDate);
    try {
      visitEventsContainer.loadEvents(offset);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Returns the cached hour height, computing it on first use after a reset. Any exception yields
   * the header column height without caching it.
   */
  public int getHourHeight() {
    try {

      // Overview and day fit all 24 hours into the content height. For example, a height of 1000,
      // a header of 40 and no tiles give 960 / 24 = 40.
      if (dayViewType == DayViewType.OVERVIEW || dayViewType == DayViewType.DAY) {
        if (hourHeight == 0) {
          int tilesHeight = 0;
          if (visitEventsContainer != null) {
            tilesHeight = visitEventsContainer.computeTilesHeight();
          }

          // The whole day fits into the visible content height.
          hourHeight = (int) (
            (contentView.getHeight() - EvgenieApplication.getAppContext().getResources().getDimension(
              R.dimen.calendar_day_header_col_height) - tilesHeight) /
              (float) getHoursPerDay()
          );
        }
        return hourHeight;

      } else {
        if (hourHeight == 0) {
          hourHeight = computeHourHeight();

          // The work type uses the working-hours fit unchanged. Only the scaled type gets the
          // minimum and the multiplier below.
          if (dayViewType != DayViewType.WORK) {
            int dimension = (int) EvgenieApplication.getAppContext().getResources().getDimension(
              R.dimen.calendar_day_header_col_height);
            // Never smaller than the header column height before scaling.
            hourHeight = Math.max(dimension, hourHeight);

            float multiplicator = 1;

            if (scaleSeekBar != null) {
              // Seek bar progress picks the multiplier. Progress 3 and any unlisted value keep 1.
              // For example, 96 at progress 2 gives (int) 67.2 = 67.
              switch (scaleSeekBar.getProgress()) {
                case 0:
                  multiplicator = 0.2f;
                  break;
                case 1:
                  multiplicator = 0.4f;
                  break;
                case 2:
                  multiplicator = 0.7f;
                  break;
                case 4:
                  multiplicator = 1.5f;
                  break;
                case 5:
                  multiplicator = 2.0f;
                  break;
                case 6:
                  multiplicator = 2.5f;
                  break;
                case 7:
                  multiplicator = 3.0f;
                  break;
              }
            }

            int ih = (int) (hourHeight * multiplicator);
            // Clamped up to minHourHeight. While the first layout pass has not set it, the clamp
            // is 0.
            if (ih >= minHourHeight) {
              hourHeight = ih;
            } else {
              hourHeight = minHourHeight;
            }
          }
        }
        return hourHeight;
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    return (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_day_header_col_height);
  }

  // Hour height that fits the working hours into the visible content height.
  private int computeHourHeight() {
    // Available height divided by the working-hour span. For example, hours 8 to 18 and 960
    // available pixels give 96. Math.abs keeps the result positive if the pair is reversed.
    int tilesHeight = visitEventsContainer.computeTilesHeight();

    int availableHeight = (int) (contentView.getHeight() - getResources().getDimension(R.dimen.calendar_day_header_col_height) - tilesHeight);
    final int[] workingHours = WeekDaysManager.getWorkingHours();
    int minHour = workingHours[0];
    int maxHour = workingHours[1];
    int hours = maxHour - minHour;
    int hourHeight = availableHeight / Math.abs(hours);
    return hourHeight;
  }

  /**
   * Dragging is allowed in the overview and day types, and pasting only in the day type. Both
   * require that moves are not blocked.
   */
  public boolean canDragVisits() {
    return !moveBlocked && (dayViewType == DayViewType.OVERVIEW || dayViewType == DayViewType.DAY);
  }

  public boolean canPasteVisits() {
    return !moveBlocked && dayViewType == DayViewType.DAY;
  }

  public boolean isDayViewType() {
    return dayViewType == DayViewType.DAY;
  }

  public boolean isDayMode() {
    return dayViewType == DayViewType.DAY;
  }

  private boolean isOverviewMode() {
    return dayViewType == DayViewType.OVERVIEW;
  }

  /**
   * Only the overview and day types can be blocked here; disableMove blocks in any type.
   */
  public void blockMove() {
    if (isOverviewMode() || isDayMode()) {
      moveBlocked = true;
    }
  }

  private void unblockMove() {
    moveBlocked = false;
    if (isOverviewMode()) {
    } else if (isDayMode()) {
    }
  }

  /**
   * Stops a move in progress inside the move container and logs any failure.
   */
  public void onMoveCancelled() {
    try {
      moveContainer.stopMove();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Blocks moves on the calling thread right away. The selected tile, the action bar and the
   * redraw then run on the UI thread.
   */
  public void pasteVisitTile(final EventTile2 tile) {
    blockMove();
    getActivity().runOnUiThread(
      new Runnable() {
        @Override
        public void run() {
          try {
            ((CalendarActivityCallbacks) getActivity()).setSelectedTile(tile);
            staticEventTile.event = tile.event;
            showMoveActionBar();
            tile.invalidate();
            pager.invalidate();
            pager.updateChildren(true, false);
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        }
      }
    );
  }

  public void disableMove() {
    moveBlocked = true;
  }

  public boolean isWorkMode() {
    return dayViewType == DayViewType.WORK;
  }

  /**
   * Id of the visit last opened in the detail pane.
   */
  String getPendingVisitId() {
    return visitId;
  }

  /**
   * Long press on an editable event. Without a detail pane, the consult action opens the event and
   * reports back through onActivityResult. With a pane, the event is shown in the pane after an
   * unlock.
   */
  public void onVisitLongPressed(final EvEvent event) {
    try {
      if (canEditEvent(event)) {
        if (!isVisitDetailShown()) {
          ConsultEventAction action = new ConsultEventAction(
            this,
            event,
            1000,
            getResources().getString(R.string.calendar)
          );
          action.enableSnackbar();
          action.requestUnlock();
        } else {
          ProtectedAction action = new ProtectedAction(this, event) {

            @Override
            protected boolean performAction() {
              visitId = event.getId();
              reloadEvents();
              // Records the visited event by id, or clears it when there is no id.
              if (visitId != null && visitId.length() > 0) {
                try {
                  EvEvent event = EventController2.findEvent(visitId);
                  VisitTracker.getInstance().setVisitedEvent(event);
                } catch (Exception e1) {
                  logger.error(e1.getMessage(), e1);
                }
              } else {
                VisitTracker.getInstance().setVisitedEvent(null);
              }

              // Removes any earlier detail fragment under the same tag, so only one stays in the
              // pane.
              EventEditFragment previouFragment = (EventEditFragment) NativeCalendarDayFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("VisitDetailFragment");
              if (previouFragment != null) {
                NativeCalendarDayFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(previouFragment).commit();
              }

              EventEditFragment fragment = new EventEditFragment();
              Bundle bundle = new Bundle();
              bundle.putBoolean("com.alnomex.evgenie.EXTRA_SELF_MANAGED", true);
              bundle.putBoolean("com.alnomex.evgenie.EXTRA_COMPACT_LAYOUT", true);
              event.clearCache();
              bundle.putSerializable("com.alnomex.evgenie.EXTRA_VISIT", event);
              bundle.putBoolean("com.alnomex.evgenie.EXTRA_EDITING_MODE", false);
              bundle.putBoolean("com.alnomex.evgenie.EXTRA_COMPACT_LAYOUT", true);
              fragment.setArguments(bundle);
              // The new detail fragment is added only after the cache is cleared and the arguments
              // are set.
              fragment.markRefreshPending();

              NativeCalendarDayFragment.this.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layoutVisitDetail, fragment, "VisitDetailFragment").commit();

              return true;
            }
          };

          action.requestUnlock();
        }

      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Checks only that the layout contains the detail pane container, not that a fragment is showing
   * in it.
   */
  private boolean isVisitDetailShown() {
    ViewGroup layoutVisitDetail = (ViewGroup) getView().findViewById(R.id.layoutVisitDetail);
    return layoutVisitDetail != null;
  }

  /**
   * Overview and day reset the cache for a lazy recompute. Work recomputes immediately. Scaled
   * keeps its cached height and only refreshes the children.
   */
  public void onHourHeightRefresh() {
    try {
      boolean forced = dayViewType == DayViewType.OVERVIEW || dayViewType == DayViewType.DAY ? true : false;
      if (forced) {
        hourHeight = 0;
        pager.refreshEvents();
      } else {
        forced = dayViewType == DayViewType.WORK ? true : false;
        if (forced) {
          hourHeight = computeHourHeight();
          pager.refreshEvents();
        }
      }

      pager.updateChildren(true, true);
      pager.invalidate();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Writes the type minus one with commit, so the value is on disk before the method returns.
   */
  private void saveViewType(int viewType) {
    try {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putInt(
        EvgenieApplication.getAppContext().getResources().getString(R.string.key_pref_calendar_day_view_default_type),
        viewType - 1
      );
      editor.commit();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Refreshes the pager and logs only the message of any exception.
   */
  public void onPagerRefresh() {
    try {
      pager.refresh();
    } catch (Exception e) {
      logger.error(e.getMessage());
    }
  }

  static void noop() {
    return;
  }

  public static void noopStatic() {
    return;
  }


  /**
   * Full display width, reduced to two thirds when the detail pane exists. For example, 1200
   * becomes 800.
   */
  public int getScreenWidth() {

    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;

    if (isVisitDetailShown()) {
      width = width * 2 / 3;
    }

    return width;
  }

  /**
   * Ignored while a tile is already selected. Otherwise it marks the tile and its siblings as
   * selected and starts a paste with a hint toast.
   */
  public void onTileCopied(final EventTile2 tile) {
    try {
      moveContainer.stopMove();
      if (!((CalendarActivityCallbacks) getActivity()).hasSelectedTile()) {
        for (EventTile2 sibling : tile.findSiblings()) {
          sibling.markSelected(true);
        }
        tile.markSelected(true);
        getActivity().runOnUiThread(
          new Runnable() {
            public void run() {
              try {
                pasteVisitTile(tile);
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_long_press_to_paste), Toast.LENGTH_LONG).show();
              } catch (Exception e) {
                logger.error(e.getMessage(), e);
              }
            }
          }
        );
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Forces the next getHourHeight call to recompute.
   */
  public void resetHourHeight() {
    hourHeight = 0;
  }
}
