/*
 * Couchbase Lite map function that indexes event documents by start time, emitting the key [start
 * millis, _id] with the whole document as the value.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

final class EventsByStartTimeMapper implements Mapper {

    @Override
    public final void map(Map<String, Object> map, Emitter emitter) {

        String docType = (String) map.get("docType");
        if ("EventData".equals(docType)) {
            long startTimeMillis = 0;
            try {
                // The start value may be a Long or a Double. A Double is truncated, so 1500.9
                // becomes 1500, and any other type leaves the value at 0.
                Object startMillis = map.get("start");
                if (startMillis != null) {
                    if (startMillis instanceof Long) {
                        startTimeMillis = ((Long) startMillis).longValue();
                    } else if (startMillis instanceof Double) {
                        startTimeMillis = ((Double) startMillis).longValue();
                    }
                }
            } catch (Exception e) {
                EventStore.log.error(e.getMessage(), e);
            }

             // Only positive start times are emitted, so a missing, zero, negative or unreadable
             // start keeps the event out of the index.
             if (startTimeMillis > 0) {
                 emitter.emit(new Object[] { startTimeMillis, map.get("_id") }, map);
             }
            
        }
    }
}
