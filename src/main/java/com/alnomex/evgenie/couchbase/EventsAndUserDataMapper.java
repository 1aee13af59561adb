/*
 * Couchbase Lite map function that emits two kinds of rows keyed by [type, id]: event documents as
 * [0, _id] and event user-data documents as [1, eventId]. Event documents marked as removed are
 * left out, and both kinds carry the whole document as the value.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

final class EventsAndUserDataMapper implements Mapper {

    @Override
    public final void map(Map<String, Object> map, Emitter emitter) {
        String docType = (String) map.get("docType");

        if ("EventData".equals(docType)) {
            Object[] mapKey1 = new Object[2];
            mapKey1[0] = 0;
            mapKey1[1] = map.get("_id");

            Object deleted = map.get("_removed");
            // Only a missing _removed or a Boolean false lets the event through; any other value,
            // such as a string, drops it.
            if (deleted == null || (deleted instanceof Boolean && !((Boolean) deleted).booleanValue())) {
                 emitter.emit(mapKey1, map);
            }
        } else if ("EventUserData".equals(docType)) {
            Object[] mapKey2 = new Object[2];
            mapKey2[0] = 1;
            mapKey2[1] = map.get("eventId");
            emitter.emit(mapKey2, map);
        }
    }
}
