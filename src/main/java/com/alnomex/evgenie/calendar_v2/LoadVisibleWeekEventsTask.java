/*
 * Loads the events of the pager's visible days in the background and hands them to assignColumns
 * only when they differ from what the pager holds. The visible positions are captured in
 * onPreExecute on the UI thread, before doInBackground reads them on a worker thread.
 */
package com.alnomex.evgenie.calendar_v2;

import android.os.AsyncTask;

import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

final class LoadVisibleWeekEventsTask extends AsyncTask {

    final CalendarWeeksPager pager;
    public int firstPosition;
    public int lastPosition;

    LoadVisibleWeekEventsTask(CalendarWeeksPager pager) {
	    this.pager = pager;
    }

    protected final Object doInBackground(Object aobj[])
    {
        return loadEvents();
    }

    protected final void onPreExecute()
    {
        super.onPreExecute();
        // The positions are read here because view state belongs on the UI thread; loadEvents then
        // works only from these copies.
        firstPosition = pager.getFirstVisiblePosition();
        lastPosition = pager.getLastVisiblePosition();
    }

    // Reassigns columns only when the loaded events differ from the current ones.
    private Void loadEvents() {
    	try {
    		boolean update = false;
	        Date firstdate = (Date) pager.adapter.getItem(firstPosition);
	        // lastPosition + 1 makes the range end on the day after the last visible cell,
	        // matching getEvents.
	        Date lastdate = (Date) pager.adapter.getItem(lastPosition + 1);
	        Set<EvEvent> eventsSet = EventRepositoryHolder.getInstance().getEventsInRange(firstdate, lastdate);
	        List<EvEvent> events = new ArrayList<EvEvent>(eventsSet);
	        // The lists are compared index by index by id, so the same events in a different order
	        // also count as a change.
	        if (pager.events == null || events.size() != pager.events.size()) {
	        	update = true;
	        }
	        else {
	        	for (int i = 0; i < events.size(); i++) {
	        		EvEvent evi = events.get(i);
	        		EvEvent evi1 = pager.events.get(i);
	        		if (!evi.getId().equals(evi1.getId())) {
	        			update = true;
	        			break;
	        		}
	        	}
	        }
	        if (update) {
	    	    // This runs on the worker thread; assignColumns posts the adapter refresh to the
	    	    // UI thread itself.
	    	    pager.assignColumns(events);
	        }
    	}
    	catch(Exception e) {
    		CalendarWeeksPager.logger.error(e.getMessage(), e);
    	}
    	
    	// The task yields no result; its whole effect is the call to assignColumns.
    	return null;
    }
}
