/*
 * Map function for the template view: emits each document whose docType is "EventTemplate", keyed
 * by its _id, with the whole document as the value.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

final class EventTemplateMapper implements Mapper {

	@Override
    public final void map(Map<String, Object> map, Emitter emitter) {
        String docType = (String) map.get("docType");
        
        if ("EventTemplate".equals(docType)) {
            emitter.emit(map.get("_id"), map);
        }
    }
}
