/*
 * Orders events by start or end date, chosen at construction, and breaks ties by id, so distinct
 * events with equal times still get a stable order.
 */
package com.alnomex.evgenie.data;

import com.alnomex.evgenie.model.EvEvent;

import java.util.Comparator;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventComparator implements Comparator{
	private static final Logger log = LoggerFactory.getLogger(EventComparator.class);

	private DateComparator dateComparator;
	private boolean useStart;
	

	public EventComparator(boolean isStart) {
		useStart = isStart;
		dateComparator = new DateComparator();
	}

    @Override
    public int compare(Object first, Object second) {
		return compareEvents((EvEvent)first, (EvEvent)second);
    }

	private int compareEvents(EvEvent first, EvEvent second) {
		int result = 0;
		try {
			// Equal events compare as 0. A null first event throws here, and the catch below then
			// gives -1 against a non-null event and 0 against null.
			if(!first.equals(second)) {
				Date firstDate;
				if(first != null)
					firstDate = useStart ? first.getStart() : first.getEnd();
				else
					firstDate = null;
				Date secondDate;
				if(second != null)
					secondDate = useStart ? second.getStart() : second.getEnd();
				else
					secondDate = null;
				result = dateComparator.compareDates(firstDate, secondDate);
				// Ties on date fall back to id order: two ids compare as strings, a null id sorts
				// before a non-null one, and two null ids stay 0.
				if(result == 0)
					if(first.getId() != null && second.getId() != null)
						result = first.getId().compareTo(second.getId());
					else if(first.getId() == null && second.getId() != null)
						result = -1;
					else if(first.getId() != null)
						result = 1;
			}
		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
			if(first != null && second != null)
				result = Integer.valueOf(first.hashCode()).compareTo(Integer.valueOf(second.hashCode()));
			else
				if(first != null)
					result = 1;
				else
					if(second != null)
						result = -1;
		}
		return result;
	}
}
