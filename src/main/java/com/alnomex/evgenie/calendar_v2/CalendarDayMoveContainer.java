package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the day pager and, above it, the tile that shows where a moved event will land. A picked up
 * tile follows the finger and is dropped where the finger leaves; in paste mode a long press drops
 * the copied event there. Either way the day fragment then reschedules the event from the tile's
 * place. A long press on a free hour offers to create an event at that hour.
 */
public class CalendarDayMoveContainer extends RelativeLayout {

    static final Logger LOG = LoggerFactory.getLogger(CalendarDayMoveContainer.class);

    NativeCalendarDayFragment dayFragment;
    View tileView;
    StaticEventTile moveTile;
    boolean dragging;

    private GestureDetector gestureDetector;
    private int originX;
    private int originY;

    public CalendarDayMoveContainer(Context context) {
        super(context);
    }

    public CalendarDayMoveContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarDayMoveContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void attach(NativeCalendarDayFragment fragment, View root) {
        this.dayFragment = fragment;
        this.tileView = root.findViewById(R.id.layoutMoveVisitTile);
        this.gestureDetector = new GestureDetector(getContext(), new LongPressListener());
    }

    /**
     * Picks the tile's event up: the moving tile appears where the tile is, then follows the finger.
     */
    final void startMove(EventTile2 tile) {
        View day = (View) tile.getParent();
        originX = dayFragment.pager.getLeft() + day.getLeft() + tile.getLeft() + 1;
        originY = dayFragment.pager.getTop() + day.getTop() + tile.getTop();
        placeTile(originX, originY);
        moveTile.event = tile.event;
        removeView(tileView);
        tileView.setAlpha(1f);
        post(new ShowMovedTileRunnable(this));
        dragging = true;
        dayFragment.showMoveActionBar();
    }

    /**
     * Ends a drag without dropping: the moving tile slides back to where it was picked up and fades.
     */
    public final void stopMove() {
        if (dragging && moveTile != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moveTile.getLayoutParams();
            tileView.startAnimation(new MoveAnimation(tileView, originX - params.leftMargin, originY - params.topMargin));
        }
        dragging = false;
    }

    /**
     * Clears the move and shows the days again as stored.
     */
    public final void reset() {
        dragging = false;
        removeView(tileView);
        dayFragment.pager.refresh();
    }

    private void placeTile(int x, int y) {
        moveTile = (StaticEventTile) ((ViewGroup) tileView).getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moveTile.getLayoutParams();
        params.leftMargin = Math.max(x, 0);
        params.topMargin = Math.max(y, 0);
        moveTile.setLayoutParams(params);
        tileView.setVisibility(View.VISIBLE);
        if (tileView.getParent() == null) {
            addView(tileView);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        placeTile((int) event.getX(), (int) event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            dragging = false;
            dayFragment.resetCalendar();
        }
        return true;
    }

    private void onSlotLongPressed(int x, int y) {
        try {
            if (((CalendarActivityCallbacks) dayFragment.getActivity()).hasSelectedTile()) {
                placeTile(x, y);
                dayFragment.resetCalendar();
            } else if (findTileAt(x, y) == null) {
                UiHelper.showEventNatureDialog(dayFragment.getActivity(), new CreateVisitNatureChoiceListener(this, dateAt(x, y)));
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private EventTile2 findTileAt(int x, int y) {
        CalendarDayPager pager = dayFragment.pager;
        View day = pager.findChildViewUnder(x - pager.getLeft(), y - pager.getTop());
        if (day instanceof ViewGroup) {
            int dayX = x - pager.getLeft() - day.getLeft();
            int dayY = y - pager.getTop() - day.getTop();
            for (int i = 0; i < ((ViewGroup) day).getChildCount(); i++) {
                View tile = ((ViewGroup) day).getChildAt(i);
                if (tile instanceof EventTile2 && dayX >= tile.getLeft() && dayX < tile.getRight() && dayY >= tile.getTop() && dayY < tile.getBottom()) {
                    return (EventTile2) tile;
                }
            }
        }
        return null;
    }

    /**
     * The day and quarter hour under a point, counted like the day fragment counts a dropped tile.
     */
    private Calendar dateAt(int x, int y) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dayFragment.pager.getCurrentDate());
        GeneralUtils.truncateToDay(calendar);
        int timeWidth = (int) getResources().getDimension(R.dimen.calendar_time_width);
        calendar.add(Calendar.DAY_OF_YEAR, (x - timeWidth) / dayFragment.pager.getDayWidth());
        calendar.add(Calendar.MINUTE, GeneralUtils.roundToNearest15((int) (y / (float) dayFragment.getHourHeight() * 60)));
        return calendar;
    }

    private final class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            if (!dragging) {
                onSlotLongPressed((int) event.getX(), (int) event.getY());
            }
        }
    }

    /**
     * Slides a view by the given distance; the view shows only while it slides.
     */
    static final class MoveAnimation extends TranslateAnimation {
        MoveAnimation(View view, float deltaX, float deltaY) {
            super(0, deltaX, 0, deltaY);
            setDuration(300);
            setAnimationListener(new ShowDuringMoveAnimationListener(this, view));
        }
    }
}
