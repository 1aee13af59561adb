package com.alnomex.evgenie.data;

import com.alnomex.evgenie.DateConstants;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds events in memory and updates data on demand.
 */
public class EventCache
    extends ConcurrentHashMap<String, EvEvent>
    implements EventRepository
{

    private static final Logger logger = LoggerFactory.getLogger(EventCache.class);
    
    private static EventRepository instance;

    /* The cached events sorted by start, by end and by parent event. */
    private SortedSet<EvEvent> sortedByStart = Collections.synchronizedSortedSet(new TreeSet<EvEvent>(new EventComparator(true)));
    private SortedSet<EvEvent> sortedByEnd = Collections.synchronizedSortedSet(new TreeSet<EvEvent>(new EventComparator(false)));
    private SortedSet<EvEvent> sortedByParent = Collections.synchronizedSortedSet(new TreeSet<EvEvent>(new EventOrderComparator()));

    private EvEvent lowerSentinel;
    private EvEvent upperSentinel;

    private EventCache() {
        loadEvents();
    }

    /**
     * Synchronized so concurrent first calls build only one cache.
     */
    static synchronized EventRepository getInstance() {
        if(instance == null) {
            instance = new EventCache();
        }

        return instance;
    }
    
    private HashMap<Integer, List<EvEvent>> eventsByDay = new HashMap<Integer, List<EvEvent>>();

    /**
     * Create the day keys (year * 1000 + day of year) of every day from start
     * until end. Without an end only the day of start is covered.
     */
    private static List<Integer> listDayKeys(Date start, Date end) {
        // Day keys are year * 1000 + day of year, so 2024 day 32 gives 2024032; day of year never
        // exceeds 366, so keys never collide across years.
        List<Integer> keys = new ArrayList<Integer>();
        // A null start gives an empty list, so such events are indexed on no day.
        if(start != null) {
            Calendar eventDay = Calendar.getInstance();
            eventDay.setTime(start);
            Calendar lastDay = Calendar.getInstance();
            if(end != null) {
                lastDay.setTime(end);
            }
            else {
                // With no end the range is start plus one minute, so a date whose next minute is
                // still the same day yields exactly one key; 23:59 or later yields two.
                lastDay.setTime(start);
                lastDay.add(Calendar.MINUTE, 1);
            }
            // Truncating to midnight makes the loop count calendar days rather than 24-hour spans
            // from start.
            GeneralUtils.truncateToDay(eventDay);
            // An end exactly at midnight is not before that day's midnight, so that day is not
            // covered.
            while(eventDay.before(lastDay)) {
                keys.add(1000 * eventDay.get(Calendar.YEAR) + eventDay.get(Calendar.DAY_OF_YEAR));
                eventDay.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return keys;
    }

    /**
     * Load all events and index them by id, sort order and day.
     */
    private void loadEvents() {
        // The controller must be initialized before events can be read from it.
        EventController.getInstance();
        Set<EvEvent> events = EventController.getAllEvents();

        // With no events loaded the cache stays empty and every query returns an empty result.
        if(events != null) {
            for(EvEvent event : events) {
                put(event.getId(), event);
            }

            // The sorted sets are TreeSets, so events the comparator ranks as equal keep only the
            // first one added.
            sortedByStart.addAll(events);
            sortedByEnd.addAll(events);
            sortedByParent.addAll(events);
            for(EvEvent event : events) {
                for(Integer key : listDayKeys(event.getStart(), event.getEnd())) {
                    List<EvEvent> lst = eventsByDay.get(key);
                    if(lst == null) {
                        lst = new ArrayList<EvEvent>();
                        eventsByDay.put(key, lst);
                    }

                    lst.add(event);
                }
            }
        }
    }

    /**
     * Returns the cached event, fetching it if it is not cached yet.
     */
    @Override
    public final EvEvent getEvent(String id) {
        if(id == null) {
            return null;
        }

        /* Get the cached event. */
        EvEvent event = get(id);
        if(event == null) {
            /*
             * If event is not in the cache, go fetch it and refresh its sorts.
             */
            event = EventController2.findEvent(id);
            if(event == null) {
                return null;
            }
            else {
                /*
                 * Add the new event to the cache and update all the sorted
                 * sets.
                 */
                remove(event.getId());
                put(id, event);
                // Removing before adding drops any entry the comparators rank as equal, so each
                // set holds this instance once.
                sortedByStart.remove(event);
                sortedByEnd.remove(event);
                sortedByParent.remove(event);
                sortedByStart.add(event);
                sortedByEnd.add(event);
                sortedByParent.add(event);

                /* Add the event to its day lists. */
                for(Integer key : listDayKeys(event.getStart(), event.getEnd())) {
                    List<EvEvent> lst = eventsByDay.get(key);
                    if(lst == null) {
                        lst = new ArrayList<EvEvent>();
                        eventsByDay.put(key, lst);
                    }
                    lst.add(event);
                }
            }
        }

        return event;
    }

    @Override
    public final Collection getAllEvents() {
        return sortedByStart;
    }

    /**
     * One sentinel object is reused for every range query and its dates are overwritten each time.
     */
    private EvEvent getLowerSentinel() {
        if(lowerSentinel == null) {
            lowerSentinel = EvEventFactory.createEmptyVisit();
        }
        return lowerSentinel;
    }

    private EvEvent getUpperSentinel() {
        if(upperSentinel == null) {
            upperSentinel = EvEventFactory.createEmptyVisit();
        }
        return upperSentinel;
    }

    /**
     * Retrieve the events indexed on the day of date. The result is empty if
     * date is null or the minute after date falls on the next day.
     */
    @Override
    public final Set<EvEvent> getEventsOnDay(Date date) {
        // Results are ordered by start through the same comparator as sortedByStart.
        Set<EvEvent> result = new TreeSet<EvEvent>(new EventComparator(true));

        List<Integer> keys = listDayKeys(date, null);
        // More than one key means the minute after date crosses into the next day, and the result
        // is then empty.
        if(keys.size() == 1) {
            List<EvEvent> lst = eventsByDay.get(keys.get(0));
            if(lst != null) {
                result.addAll(lst);
            }
        }
        else {
            // This empty set uses natural ordering, unlike the start-ordered set built above.
            result =  new TreeSet<EvEvent>();
        }

        return result;
    }

    /**
     * Retrieves the events of type "Event" that overlap the range from start
     * to end.
     * 
     * @param start The lower bound of the range to query.
     * @param end The upper bound of the range to query.
     * @return Empty set if no matching events are found.
     */
    @Override
    public final Set<EvEvent> getNonPlainEventsBetween(Date start, Date end) {
        Set<EvEvent> result = getEventsInRange(start, end);

        List<EvEvent> toRemove = new ArrayList<EvEvent>();
        for(EvEvent e : result) {
            // Only events whose type is exactly "Event" are kept; a null type is removed.
            if(!"Event".equals(e.getType())) {
                toRemove.add(e);
            }
        }
        
        // Removal runs after the loop so the set is not changed while it is iterated.
        for(EvEvent e : toRemove) {
            result.remove(e);
        }

        return result;
    }

    /**
     * Retrieves a set of all events that start before end and end after start.
     * 
     * @param start The lower bound of the range to query.
     * @param end The upper bound of the range to query.
     * @return Empty set if no matching events are found.
     */
    @Override
    public final synchronized Set<EvEvent> getEventsInRange(Date start, Date end) {
        /*
         * Create a list of all events that start before end. This will be used
         * as an initial base for all events that overlap the specified range.
         */
        Date lowerBound = DateConstants.farPast.getTime();
        EvEvent lowerRange = getLowerSentinel();
        lowerRange.setStart(lowerBound);

        EvEvent upperRange = getUpperSentinel();
        upperRange.setStart(end);

        // The subset is a view of the shared set, so it is copied before being changed.
        Set<EvEvent> eventsOnRange = new TreeSet<EvEvent>(sortedByStart.subSet(
            lowerRange, upperRange));

        /*
         * Get a subset of all events that end after start and retain only
         * those in the eventsOnRange list.
         */
        lowerBound = DateConstants.farFuture.getTime();
        lowerRange = getLowerSentinel();
        // The sentinel has no id and sorts before an event with the same end, so it stands one
        // millisecond after start: an event that ends at start does not overlap.
        lowerRange.setEnd(new Date(start.getTime() + 1));
        upperRange = getUpperSentinel();
        upperRange.setEnd(lowerBound);

        // retainAll keeps events the two sets hold as equal, so an event must appear in both to
        // remain.
        eventsOnRange.retainAll(Collections.synchronizedSortedSet(new TreeSet<EvEvent>(sortedByEnd.subSet(
            lowerRange, upperRange))));

        // The HashSet collapses duplicates by equals and hashCode before the result is rebuilt in
        // start order.
        Set<EvEvent> uniqueSet = new HashSet<EvEvent>();
        for(EvEvent e : eventsOnRange) {
            if(!uniqueSet.contains(e)) {
                uniqueSet.add(e);
            }
        }
        eventsOnRange = new TreeSet<EvEvent>(new EventComparator(true));
        eventsOnRange.addAll(uniqueSet);

        return eventsOnRange;
    }

    /**
     * Drop the shared event cache.
     */
    public static void reset() {
        // Only the reference is cleared; the next getInstance call reloads all events.
        instance = null;
    }

    /**
     * Orders events by parent event id, then by id. Events without a parent
     * come last.
     */
    private final class EventOrderComparator
        implements Comparator
    {
        @Override
        public final int compare(Object o1, Object o2) {
            // Result stays 0 only when both ids are null, and the TreeSet then treats the events
            // as duplicates.
            int result = 0;
            EvEvent e1 = (EvEvent) o1;
            EvEvent e2 = (EvEvent) o2;

            // Two events without a parent compare by id, with a null id first; d1 non-null with d2
            // null throws.
            if(e1.getParentEventId() == null && e2.getParentEventId() == null) {
                String d1 = e1.getId();
                String d2 = e2.getId();
                if(d1 != null) {
                    result = d1.compareTo(d2);
                }
                else if(d2 != null) {
                    result = -1;
                }
            }
            else if(e1.getParentEventId() == null) {
                // An event without a parent sorts after one with a parent.
                result = 1;
            }
            else if(e2.getParentEventId() != null) {
                result = e1.getParentEventId().compareTo(e2.getParentEventId());
                // With equal parents the id breaks the tie, so siblings are not merged in the
                // TreeSet.
                if(result == 0) {
                    String d1 = e1.getId();
                    String d2 = e2.getId();
                    if(d1 != null) {
                        result = d1.compareTo(d2);
                    }
                    else if(d2 != null) {
                        result = -1;
                    }
                }
            }
            else {
                result = -1;
            }

            return result;
        }
    }
}
