/*
 * Indexes InitialConfigItem documents that have a config type by [configType, _id], with the whole
 * document as the value. ConfigStore's INITIAL_CONFIG queries use this index to find seeded
 * defaults for one type.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.alnomex.evgenie.config.ConfigItem;

import java.util.Map;

final class InitialConfigMapper implements Mapper {
    @Override
    public final void map(Map<String, Object> document, Emitter emitter) {
        if ("InitialConfigItem".equals((String) document.get("docType"))) {
            Object id = document.get("_id");
            Object configType = document.get(ConfigItem.KEY_CONFIG_TYPE);
            if (configType != null) {
                emitter.emit(new Object[]{configType, id}, document);
            }
        }
    }
}
