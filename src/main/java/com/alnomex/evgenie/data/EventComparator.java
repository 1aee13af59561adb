package com.alnomex.evgenie.data;

import com.alnomex.evgenie.model.EvEvent;

import java.util.Comparator;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orders events by start or end date as chosen at construction, and breaks ties by id.
 */
public class EventComparator implements Comparator{
	private static final Logger log = LoggerFactory.getLogger(EventComparator.class);

	private DateComparator dateComparator;
	private boolean useStart;
	

	public EventComparator(boolean isStart) {
		useStart = isStart;
		dateComparator = new DateComparator();
	}

    @Override
    public int compare(Object obj, Object obj1) {
		return compareEvents((EvEvent)obj, (EvEvent)obj1);
    }

	private int compareEvents(EvEvent evEvent, EvEvent evEvent1) {
		int i = 0;
		try {
			// Events equal by equals() compare as 0 without looking at dates; a null first event
			// throws here and is handled in the catch block.
			if(!evEvent.equals(evEvent1)) {
				Date date;
				if(evEvent != null)
					date = useStart ? evEvent.getStart() : evEvent.getEnd();
				else
					date = null;
				Date date1;
				if(evEvent1 != null)
					date1 = useStart ? evEvent1.getStart() : evEvent1.getEnd();
				else
					date1 = null;
				// When dates tie, ids break the tie so distinct events on the same time are not
				// treated as equal, which matters for sorted sets.
				i = dateComparator.compareDates(date, date1);
				if(i == 0)
					if(evEvent.getId() != null && evEvent1.getId() != null)
						i = evEvent.getId().compareTo(evEvent1.getId());
					else if(evEvent.getId() == null && evEvent1.getId() != null)
						i = -1;
					else if(evEvent.getId() != null)
						i = 1;
			}
		} catch(Exception ex) {
			// On any failure the hash codes give a fallback order, with a null event sorting
			// before a non-null one and two nulls as 0.
			log.error(ex.getMessage(), ex);
			if(evEvent != null && evEvent1 != null)
				i = ((Integer)Integer.valueOf(evEvent.hashCode())).compareTo((Integer)Integer.valueOf(evEvent1.hashCode()));
			else
				if(evEvent != null)
					i = 1;
				else
					if(evEvent1 != null)
						i = -1;
		}
		return i;
	}
}
