/*
 * Indexes ContributionAction documents by [contributionId, _id] with the whole document as the
 * value, which lets ContributionActionStore range-query one contribution's actions.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

final class ContributionActionMapper implements Mapper {
    @Override
    public final void map(Map<String, Object> document, Emitter emitter) {
        if ("ContributionAction".equals((String) document.get("docType"))) {
            Object id = document.get("_id");
            Object contributionId = document.get("contributionId");
            emitter.emit(new Object[]{contributionId, id}, document);
        }
    }
}
