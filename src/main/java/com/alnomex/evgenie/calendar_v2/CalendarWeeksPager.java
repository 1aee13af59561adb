/*
 * A seven-column GridView shows one cell per day and lays out the events of the visible days in
 * columns, so that events which overlap go side by side. Call attach first. It stores the
 * controller and builds the adapter through reset. It then waits for a layout pass that gives the
 * grid a nonzero size, and on that pass it takes the column width from the controller's column
 * view, selects the selected date and installs ReloadWeekEventsScrollListener. That listener runs
 * LoadVisibleWeekEventsTask, which calls assignColumns off the UI thread. events and eventColumns
 * are the state shared with that task: null events means nothing is loaded yet, so getEvents loads
 * them and reload clears them.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grid of days starting at CalendarDayPager.firstDayCalendar, one cell per day, seven columns wide;
 * position N is rangeStart plus N days.
 */
public class CalendarWeeksPager extends GridView {
	static final Logger logger = LoggerFactory.getLogger(CalendarWeeksPager.class);

    /**
     * Read from resources when the view is built; getRowHeight never goes below this height.
     */
    final private int minColHeight = (int) (getContext()).getResources().getDimension(R.dimen.calendar_weeks_view_min_col_height);
    
    SelectedDayFragment controller;
    private int dayColumnWidth;
    private int columnWidth;
    private int rowHeight;
    private int width;
    
    private View selectedView;
    
    /**
     * Maps an event id to its column index. assignColumns rebuilds it, and reset and reload empty
     * it.
     */
    HashMap<String, Integer> eventColumns;
    /**
     * The list last passed to assignColumns. Null means not yet loaded, which makes getEvents load
     * it; LoadVisibleWeekEventsTask compares fresh results against it.
     */
    List<EvEvent> events;
    /**
     * The load task the scroll listener started last; the listener cancels it before starting the
     * next one.
     */
    AsyncTask<Void, Void, Void> loadTask;
    
    
    
    WeekAdapter adapter;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // getDayColumnWidth derives the day width from this value, but only while its cached width
        // is not yet positive.
        this.width = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }


    public CalendarWeeksPager(Context context) {
        super(context);
        // A GridView is a ViewGroup, which by default skips its own drawing; this makes the view
        // draw itself.
        setWillNotDraw(false);
    }


    public CalendarWeeksPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }


    public CalendarWeeksPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }


    public final void attach(SelectedDayFragment controller) {
        try {
            this.controller = controller;
            columnWidth = 1000;
            // reset runs before the layout listener is added, so getAdapter() already returns a
            // WeekAdapter when the listener casts it.
            reset();
            final View view = controller.getColumnView();
	        view.getViewTreeObserver().addOnGlobalLayoutListener(
	                new ViewTreeObserver.OnGlobalLayoutListener() {
	                	@Override
	                    public final void onGlobalLayout() {
	                    	try {
	                        // Layout passes that come before the grid has a size are ignored, and
	                        // the listener stays registered until one does have a size.
	                        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
	                            columnWidth = view.getMeasuredWidth();
	                            setColumnWidth(columnWidth);
	                            ((WeekAdapter) getAdapter()).notifyDataSetChanged();
	                            selectToday();
	                            setOnScrollListener(new ReloadWeekEventsScrollListener(CalendarWeeksPager.this));
	                            // Removing the listener makes this setup run once rather than on
	                            // every layout pass.
	                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                        }
	                    }	
	                    catch(Exception e) {
	                    	logger.error(e.getMessage(), e);
	                    }
	                }
	            });
        }
        catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }


	// Places each event in the column of an earlier event where it overlaps nothing, else in a new column.
	void assignColumns(List<EvEvent> events) {
		// Example, where two events overlap if eventsOverlap says so: A 9:00–10:00, B 9:30–11:00,
		// C 10:30–12:00. A takes column 0. B overlaps A, so no earlier column fits and B takes the
		// highest column plus 1, which is 1. C does not overlap A, and no other event in column 0
		// overlaps C, so C takes column 0.
		this.events = events;
		eventColumns.clear();
		
        // An empty list leaves the map empty, and the adapter is still refreshed below.
        if (this.events.size() > 0) {
        	eventColumns.put(this.events.get(0).getId(), 0);
        	for (int i = 1; i < this.events.size(); i++) {
        		EvEvent evi = this.events.get(i);
        		
        		boolean match = false;
        		int col = 0;
        		for (int j = 0; j < i; j++) {
        			EvEvent evj = this.events.get(j);        			
        			col = eventColumns.get(evj.getId());
        			boolean overlap = false;
        			if (EventController.getInstance().eventsOverlap(evi, evj)) {
                    	overlap = true;
        			}
        			else {
        				for (String otherid : eventColumns.keySet()) {
        					if (otherid.equals(evj.getId())) {
        						continue;
        					}
        					// The other events of the candidate column are fetched from the
        					// repository by id; ids it no longer knows are skipped.
        					if (eventColumns.get(otherid) == col) {
        						EvEvent evo = EventRepositoryHolder.getInstance().getEvent(otherid);
        						if(evo == null) {
        							continue;
        						}
        						if (EventController.getInstance().eventsOverlap(evi, evo)) {
        							overlap = true;
        							break;
        						}
        					}
        				}
        			}
        			if (!overlap) {
        				match = true;
        				break;
        			}
        			else {
        				col++;
        			}
        		}
        		if (match) {
        			eventColumns.put(evi.getId(), col);
        		}
        		else {
        			int maxCol = -1;
        			for (int colj : eventColumns.values()) {
        				maxCol = Math.max(maxCol, colj);
        			}
        			eventColumns.put(evi.getId(), maxCol + 1);
        		}
        	}
        }
        
		// This method also runs on the load task's background thread, so the adapter refresh is
		// posted to the UI thread. Before attach there is no controller, and the refresh is
		// skipped.
		if (controller != null) {
            try {
				controller.getActivity().runOnUiThread(new Runnable() {
					@Override public final void run() {
						try {
							((WeekAdapter) getAdapter()).notifyDataSetChanged();
						}
						catch(Exception e) { logger.error(e.getMessage(), e); }
					}
				});
			}
			catch(Exception e) { logger.error(e.getMessage(), e); }
        }
	}

	
    /**
     * Needs layout params already set, or the exception is logged and the adapter is not replaced.
     * The grid is made seven day-columns wide, and a fresh adapter makes every cell rebuild.
     */
    private void reset() {
    	try {
    		eventColumns = new HashMap<String, Integer>();
        	events = null;
            setColumnWidth(getDayColumnWidth());
            setChoiceMode(CHOICE_MODE_SINGLE);

            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = getDayColumnWidth() * 7;
            setLayoutParams(params);

            adapter = new WeekAdapter();
            setAdapter(adapter);
    	}
    	catch(Exception e) {
    		logger.error(e.getMessage(), e);
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }


    @Override
    public void scrollTo(int l, int t) {
        super.scrollTo(l, t);
    }


    /**
     * The row height is computed once and cached while it is positive. Example: a 700 px width
     * gives a 100 px day width, and with minColHeight at 80 the rows are 100 px high.
     */
    private int getRowHeight() {
        final int daywidth = getDayColumnWidth();
        if (rowHeight <= 0) {
            if (daywidth > minColHeight) {
                rowHeight = daywidth;
            }
            else {
                rowHeight = minColHeight;
            }
        }
        return rowHeight;
    }

    /**
     * The width is truncated after dividing by 7, so 1080 gives 154. Before onSizeChanged the
     * width is 0, so the result stays 0 and is computed again on a later call.
     */
    private int getDayColumnWidth() {
        if (dayColumnWidth <= 0) {
            dayColumnWidth = (int) (width / 7.0);
        }
        return dayColumnWidth;
    }


    private void scrollToDate(Date date) {
        try {
	        if (date.getTime() >= CalendarDayPager.firstDayCalendar.getTime().getTime() && date.getTime() <= CalendarDayPager.lastDayCalendar.getTime().getTime()) {
	            int firstVisiblePosition = getFirstVisiblePosition();
	            int lastVisiblePosition = getLastVisiblePosition();
	            // Whole days since the first day: the millisecond difference is integer-divided by
	            // 86,400,000, so 2.5 days gives position 2.
	            int pagerPos = (int) ((date.getTime() - CalendarDayPager.firstDayCalendar.getTime().getTime()) / (24 * 60 * 60 * 1000));
	            // It scrolls only when the date's cell is off screen. Going forward, the cell ends
	            // up two rows below the top; going back, the grid scrolls to the position 14 cells
	            // before it.
	            if (pagerPos < firstVisiblePosition || pagerPos > lastVisiblePosition) {
	                if (pagerPos > firstVisiblePosition) {
	                    smoothScrollToPositionFromTop(pagerPos, getRowHeight() * 2);
	                }
	                else {
	                    smoothScrollToPosition(pagerPos - 14);
	                }
	            }
	        }
        }
        catch(Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }

    /**
     * A selected date inside the pager's range is scrolled to and selected. Otherwise the adapter
     * is rebuilt and the selection is attempted again.
     */
    public final void refresh() {
    	try {
	        Date date = SelectedDayFragment.getSelectedDate();
	        if (date.getTime() >= CalendarDayPager.firstDayCalendar.getTime().getTime() && date.getTime() <= CalendarDayPager.lastDayCalendar.getTime().getTime()) {
	            scrollToDate(date);
	            selectDate(date);
	        }
	        else {
	            reset();
	            selectToday();
	        }
    	}
    	catch(Exception e) {
    		logger.error(e.getMessage(), e);
    	}
    }

    private void selectToday() {
    	try {
    		selectDate(SelectedDayFragment.getSelectedDate());
    	}
    	catch(Exception e) {
    		logger.error(e.getMessage(), e);
    	}
    }

    private void selectDate(Date date) {
    	try {
	        if (date.getTime() >= CalendarDayPager.firstDayCalendar.getTime().getTime() && date.getTime() <= CalendarDayPager.lastDayCalendar.getTime().getTime()) {
	            // The grid position is the number of days from the first day, which matches the
	            // adapter's position-to-date mapping.
	            setSelection(GeneralUtils.daysBetween(date, CalendarDayPager.firstDayCalendar.getTime()));
	        }
    	}
    	catch(Exception e) {
    		logger.error(e.getMessage(), e);
    	}
    }

    /**
     * Steps forward one day at a time from the first visible day until day-of-month is 1, counting
     * the steps. Example: first visible Jan 29 gives 3 steps, so Feb 1 is returned. It returns
     * null if anything throws.
     */
    public final Date getFirstOfMonth() {
    	Date date = null;
    	try {
	        int firstvisibleposition = getFirstVisiblePosition();
	        Date firstdate = (Date) getAdapter().getItem(firstvisibleposition);
	        Calendar c = Calendar.getInstance();
	        c.setTime(firstdate);
	        int i = 0;
	        while (true) {
	            if (c.get(Calendar.DAY_OF_MONTH) == 1) break;
	            c.add(Calendar.DAY_OF_YEAR, 1);
	            i++;
	        }
	        date = (Date) getAdapter().getItem(firstvisibleposition + i);
    	}
    	catch(Exception e) {
    		logger.error(e.getMessage(), e);
    	}
        return date;
    }

    /**
     * The date is stored on the controller that owns the selection state, and requestLayout
     * redraws the cells with the new selection.
     */
    public final void select(Date date, View view) {
    	controller.selectedDate = date;
        selectedView = view;
        controller.showDayVisits(date, view);
        requestLayout();
    }


    /**
     * It only changes the selection and requests a layout when a date is actually selected.
     */
    public final void clearSelection() {
        if (controller.selectedDate != null) {
        	controller.selectedDate = null;
            selectedView = null;
            requestLayout();
        }
    }

    public final View getSelectedDayView() {
        return selectedView;
    }
    
    /**
     * Events are loaded only when none are cached. assignColumns sets the field; the local list
     * shadows the field only inside the block, so the return reads the freshly set field.
     */
    public final List<EvEvent> getEvents() {
    	try {
	    	if (events == null) {
	    	    int first = getFirstVisiblePosition();
	    	    int last = getLastVisiblePosition();
	    	    
	    	    Date firstdate = (Date) getAdapter().getItem(first);
	            // last + 1 makes the range end on the day after the last visible cell.
	            Date lastdate = (Date) getAdapter().getItem(last + 1);
	    	    
	    	    Set<EvEvent> eventsSet = EventRepositoryHolder.getInstance().getEventsInRange(firstdate, lastdate);
	    	    List<EvEvent> events = new ArrayList<EvEvent>(eventsSet); 
	    	    assignColumns(events);
	    	}
    	}
    	catch(Exception e) {
    		logger.error(e.getMessage(), e);
    	}
    	
    	return events;
    }
    
    /**
     * Dates are computed rather than stored: position N is N days after firstDayCalendar. The item
     * id is that date in milliseconds, and the count comes from CalendarDayPager.pageCount.
     */
    final class WeekAdapter extends BaseAdapter {

    	public final int getCount() {
            return CalendarDayPager.pageCount;
        }

        public final Object getItem(int position) {
            Calendar c = Calendar.getInstance();
            c.setTime(CalendarDayPager.firstDayCalendar.getTime());
            c.add(Calendar.DAY_OF_YEAR, position);
            return c.getTime();
        }

        public final long getItemId(int position) {
        	return ((Date)getItem(position)).getTime();
        }

        /**
         * Each cell is bound to the controller, this pager and its date, and gets the shared row
         * height.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            Date date = (Date) getItem(position);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            CalendarWeeksDayContainer frame = (CalendarWeeksDayContainer) inflater.inflate(R.layout.native_calendar_weeks_day_view, null);
            frame.bind(controller, CalendarWeeksPager.this, c.getTime());
            int h = getRowHeight();
            frame.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, h));
            return frame;
        }
    }

	/**
	 * Clearing the cache makes the next getEvents load again for whatever range is visible then.
	 */
	public final void reload() {
		this.events = null;
		eventColumns.clear();
		scrollToDate(SelectedDayFragment.getSelectedDate());
	}

	/**
	 * This replaces the listener that attach installed, so reaching idle no longer starts a load
	 * task, syncs the day or resets the selection.
	 */
	public final void setNoOpScrollListener() {
		setOnScrollListener(new OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
	}
}
