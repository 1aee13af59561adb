/*
 * Read queries over events: lookup by id, by calendar day, by overlap with a date range, and the
 * whole collection, as implemented by EventCache.
 */
package com.alnomex.evgenie.data;

import com.alnomex.evgenie.model.EvEvent;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public interface EventRepository {

    EvEvent getEvent(String id);

    Set<EvEvent> getEventsOnDay(Date date);

    Set<EvEvent> getNonPlainEventsBetween(Date start, Date end);

    /**
     * EventCache returns events that start before end and end after start.
     */
    Set<EvEvent> getEventsInRange(Date start, Date end);

    Collection<EvEvent> getAllEvents();
}
