/*
 * Couchbase Lite map function that indexes event documents by creation time. Each EventData
 * document with a readable creationDate emits the key [creation millis, _id] with the whole
 * document as the value.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.alnomex.evgenie.model.CouchbaseDocument;

import java.util.Date;
import java.util.Map;

final class EventsByCreationDateMapper implements Mapper
{
    final EventStore store;
    
    EventsByCreationDateMapper(EventStore store) {
        super();
        this.store = store;
    }
    
    @Override
    public void map(final Map<String, Object> map, final Emitter emitter) {
        final String docType = (String)map.get("docType");
        if ("EventData".equals(docType)) {
            final Date creationDate = CouchbaseDocument.getDateFromMap(map, "creationDate");
            // Documents whose creationDate getDateFromMap cannot turn into a Date are left out of
            // the index.
            if (creationDate != null) {
                emitter.emit(new Object[] { creationDate.getTime(), map.get("_id") }, (Object)map);
            }
        }
    }
}
