package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Reducer;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.data.EventComparator;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.EvgenieEventUserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Couchbase Lite reduce function that turns the rows from EventsAndUserDataMapper into a sorted
 * set of events. Event rows (key type 0) become EvEvent objects and are kept only if
 * EventController.canAccess allows them. User-data rows (key type 1) then either attach to their
 * event or remove it from the set. The result is a TreeSet ordered by EventComparator(true).
 */
final class EventsAndUserDataReducer implements Reducer {

    @Override
    public final Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {

        final int size = values.size();
        final Map<String, EvEvent> eventMap = new HashMap<>();
        // A TreeSet keeps one entry among events the comparator ranks as equal.
        final Set<EvEvent> eventsSet = new TreeSet<>(new EventComparator(true));

        // A user-data row finds its event only if that event's type-0 row came earlier in the
        // list; rows for unknown or inaccessible events are ignored.
        for (int i = 0; i < size; i++) {
            List key = (List) keys.get(i);
            int keyDocType = ((Integer) key.get(0)).intValue();
            
            if (keyDocType == 0) {
                @SuppressWarnings("unchecked")
                Map<String, Object> eventPropertyMap = (Map<String, Object>) values.get(i);

                EvgenieEventData eventData = new EvgenieEventData(eventPropertyMap);
                EvEvent event = new EvEvent(eventData, null);

                // Check if need to add this event:check event visibility
                EventInvitation invitation = EventInvitations.getEventInvitation(event);
                if (EventController.canAccess(eventData, invitation)) {
                    eventsSet.add(event);
                    eventMap.put(eventData.getId(), event);                            
                }
            } else if (keyDocType == 1) {
                @SuppressWarnings("unchecked")
                Map<String, Object> eventUserDataPropertyMap = (Map<String, Object>) values.get(i);

                EvgenieEventUserData eventUserData = new EvgenieEventUserData(eventUserDataPropertyMap);
                // key.get(1) is the eventId that the mapper emitted for user-data rows.
                EvEvent event = eventMap.get(key.get(1));

                if (event != null) {
                    if (eventUserData.doesCurrentDeviceParticipate()) {
                        event.setUserData(eventUserData);
                    } else {
                        // The event stays in eventMap after removal, so a later user-data row for
                        // it can still set its user data but never adds it back.
                        eventsSet.remove(event);
                    }
                }
            }
        }

        return eventsSet;
    }
}
