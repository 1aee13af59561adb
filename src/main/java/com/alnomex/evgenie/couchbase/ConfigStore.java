/*
 * Reads, writes and seeds configuration documents in the shared Couchbase Lite database held by
 * the DatabaseManager singleton. Reads go through the CONFIG and INITIAL_CONFIG views, which are
 * keyed by [configType, _id]; getConfigs merges stored ConfigItem rows with seeded
 * InitialConfigItem rows and sorts them by position. Writes use Document.putProperties for new
 * items and Document.update for existing ones, and saveConfigs keeps list order by writing each
 * index as the position. Seeding reads a bundled JSON asset and writes every entry inside a single
 * transaction. insertInitialConfig runs at most once per install, guarded by a boolean preference.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.model.ConfigVersion;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigStore {

    private static final Logger log = LoggerFactory.getLogger(ConfigStore.class);

    /**
     * Registers the CONFIG map function the first time it is needed. The function emits only
     * ConfigItem documents that have a config type, with key [configType, _id] and the whole
     * document as the value. Couchbase Lite reuses an existing index while the version string
     * stays "1", so any change to the map logic needs a new version string.
     */
    private static Query configQuery() {
        View view = DatabaseManager.getInstance().getDatabase().getView("CONFIG");
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if ("ConfigItem".equals((String) document.get("docType"))) {
                        Object id = document.get("_id");
                        Object configType = document.get(ConfigItem.KEY_CONFIG_TYPE);
                        if (configType != null) {
                            emitter.emit(new Object[]{configType, id}, document);
                        }
                    }
                }
            }, "1");
        }

        Query query = view.createQuery();
        // Deleted documents produce no rows, so callers only see live configs.
        query.setIncludeDeleted(false);
        return query;
    }

    /**
     * Needs a public no-arg constructor on cls to learn the config type, and a public Map
     * constructor to wrap each document. Any failure, including a missing constructor, is logged
     * and turns into a null result, so callers must handle null.
     */
    public final Set<ConfigItem> getConfigs(Class<ConfigItem> cls, boolean updating) {
        try {
            Set<ConfigItem> result;
            ConfigItem nc = cls.getConstructor().newInstance();
            Query query = configQuery();
            // The key range runs from [type, ""] to [type, DocumentUtils.EMPTY_PLACEHOLDER], so
            // only rows whose first key element equals this type fall inside it.
            Object[] startKey = new Object[]{nc.getConfigType(), ""};
            Object[] endKey = new Object[]{nc.getConfigType(), DocumentUtils.EMPTY_PLACEHOLDER};
            query.setStartKey(startKey);
            query.setEndKey(endKey);
            QueryEnumerator result1 = query.run();
            // The TreeSet orders by position; items with the same position (for example unsaved
            // items defaulting to Integer.MAX_VALUE) are told apart by id and are all kept.
            result = new TreeSet<>(new PositionComparator());
            Constructor<ConfigItem> constructor = cls.getConstructor(Map.class);
            Map<Object, Object> configValues = new HashMap<>();
            while (result1.hasNext()) {
                QueryRow row = result1.next();
                Document document = row.getDocument();
                // Rows whose document has no current revision are skipped.
                if (document.getCurrentRevision() != null) {
                    ConfigItem config = constructor.newInstance(document.getProperties());
                    result.add(config);
                    // The map is used only as a set of stored values, for the duplicate check
                    // below.
                    configValues.put(config.getValue(), config.getValue());
                }
            }
            // unless updating, add the initial configs whose values are not stored yet
            if (!updating) {
                // Seeded items are added only when their value is not already stored. For example,
                // if stored values are A and B and the seeded values are B and C, only C is added.
                // The result then holds A, B and C.
                for (ConfigItem value : loadInitialConfigs(nc.getConfigType(), cls)) {
                    if (!configValues.containsKey(value.getValue())) {
                        result.add(value);
                    }
                }
            }
            return result;
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
            // Couchbase errors and reflection errors both end in null, not in an empty set.
            return null;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Finds the InitialConfigItem documents with the respective configType
     */
    private static Collection<ConfigItem> loadInitialConfigs(String configType, Class<ConfigItem> cls) {
        try {
            // The view is registered lazily in the same way as CONFIG, but it indexes
            // InitialConfigItem documents, so seeded defaults never mix with user items in one
            // index.
            View view = DatabaseManager.getInstance().getDatabase().getView("INITIAL_CONFIG");
            if (view.getMap() == null) {
                view.setMap(new InitialConfigMapper(), "1");
            }
            Query query = view.createQuery();
            query.setIncludeDeleted(false);
            Object[] startKey = new Object[]{configType, ""};
            Object[] endKey = new Object[]{configType, DocumentUtils.EMPTY_PLACEHOLDER};
            query.setStartKey(startKey);
            query.setEndKey(endKey);
            QueryEnumerator result = query.run();
            Collection<ConfigItem> configs = new ArrayList<>();
            Constructor<ConfigItem> constructor = cls.getConstructor(Map.class);
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                if (document.getCurrentRevision() != null) {
                    ConfigItem config = constructor.newInstance(document.getProperties());
                    configs.add(config);
                }
            }
            return configs;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // On any failure this returns null instead of an empty collection.
            return null;
        }
    }

    /**
     * Items with no id get a new id of the form "ConfigItem@@" plus a random UUID. The id is
     * written back into the item afterwards, so a second save of the same object targets the same
     * document.
     */
    public static void saveConfig(ConfigItem item) {
        try {
            Document document;
            if (item.getId() != null) {
                document = DatabaseManager.getInstance().getDatabase().getDocument(item.getId());
            }
            else {
                String configId = "ConfigItem@@" + UUID.randomUUID().toString();
                document = DatabaseManager.getInstance().getDatabase().getDocument(configId);
            }
            // A missing position defaults to Integer.MAX_VALUE, so the item sorts after every item
            // with an explicit position.
            if (item.get("position") == null) {
                item.put("position", Integer.MAX_VALUE);
            }
            document.putProperties(item);
            item.setId(document.getId());
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Only updates documents that already exist. A missing document is logged and nothing is
     * written.
     */
    public final void updateConfig(final ConfigItem item) {
        try {
            final Document document = DatabaseManager.getInstance().getDatabase().getExistingDocument(item.getId());
            if (document != null) {
                // Skips writing a new revision when the item's entries already equal the stored
                // properties.
                if (!item.equals(document.getProperties())) {
                    document.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            Map<String, Object> properties = newRevision.getUserProperties();
                            // Merges rather than replaces: keys in the item overwrite stored
                            // values, and stored keys the item lacks are kept. Returning true
                            // tells Couchbase Lite to save the revision.
                            properties.putAll(item);
                            DocumentUtils.updateRevisionProperties(newRevision, properties);
                            return true;
                        }
                    });
                }
            }
            else {
                log.warn("Can't find ConfigItem " + item.getId());
            }
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Writes each item's list index as its position before saving, so the stored order matches the
     * list. For a list [x, y], x gets position 0 and y gets position 1. Items with an id are
     * updated and the rest are inserted.
     */
    public final void saveConfigs(ConfigItemList configs) {
        try {
            for (int i = 0; i < configs.size(); i++) {
                ConfigItem item = configs.getItem(i);
                item.setPosition(i);
                if (item.getId() != null) {
                    updateConfig(item);
                }
                else {
                    saveConfig(item);
                }
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static void deleteConfig(ConfigItem item) {
        try {
            Document document = DatabaseManager.getInstance().getDatabase().getExistingDocument(item.getId());
            if (document != null) {
                // A missing removable flag counts as removable, so only an explicit false blocks
                // the delete.
                Boolean removable = (Boolean) document.getProperties().get("removable");
                if (removable == null || removable) {
                    document.delete();
                }
                else {
                    log.warn("Attempt to delete a non deletable ConfigItem " + item.getId());
                }
            }
            else {
                log.warn("Can't find ConfigItem " + item.getId());
            }
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    public final void insertInitialConfig() {
        try {
            // The preference is set only when the import transaction reports success, so a failed
            // seed is attempted again on the next call.
            boolean saved = ResourceFacade.getBooleanPreference("key_initial_config_saved");
            if (!saved) {
                boolean inserted = importConfig(true, null);
                log.info("Config inserted:" + inserted);
                if (inserted) {
                    ResourceFacade.putBooleanPreference("key_initial_config_saved", true);
                }
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The initial flag chooses the document type and id scheme. Initial imports create
     * InitialConfigItem documents with generated ids. Other imports create ConfigItem documents
     * with id "<mainEmail>@@<entry id>", tagged with this device's id as docCreator. Because these
     * ids are fixed, a repeated import writes to the same documents again.
     */
    private boolean importConfig(final boolean initial, final ConfigVersion configVersion) {
        final String deviceId = AccountFacade.getDeviceUuid();
        String json = readInitialConfigJson();
        JSONArray parsedConfigs;
		try {
			JSONObject object = new JSONObject(json);
			parsedConfigs = object.getJSONArray("config");
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			parsedConfigs = null;
		}
        final JSONArray configs = parsedConfigs;
        // All writes share one transaction. A failure inside a single entry is logged and that
        // entry is skipped. Only an exception outside the per-entry loop makes run return false.
        return DatabaseManager.getInstance().getDatabase().runInTransaction(new TransactionalTask() {
            @Override
            public boolean run() {
                try {
                    String docType = initial ? "InitialConfigItem" : "ConfigItem";
                    String email = AccountFacade.getMainEmail();
                    for (int i = 0; i < configs.length(); i++) {
                        try {
                            Map<String, Object> map = jsonToMap(configs.getJSONObject(i));
                            Document document = null;
                            if (initial) {
                                String docId = DocumentUtils.generateId(docType);
                                document = DatabaseManager.getInstance().getDatabase().getDocument(docId);
                            } else {
                                String docId = email + "@@" + map.get("id");
                                document = DatabaseManager.getInstance().getDatabase().getDocument(docId);
                                map.put("docCreator", deviceId);
                            }
                            map.put("docType", docType);
                            // The JSON "id" is used only to build the document id, so it is
                            // removed from the stored properties.
                            map.remove("id");
                            document.putProperties(map);
                        }
                        catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }

                    // After a non-initial import, the given ConfigVersion document is stamped with
                    // version 1.
                    if (!initial && configVersion != null) {
                        Document document = DatabaseManager.getInstance().getDatabase().getDocument(configVersion.getId());
                        if (document != null) {
                            document.update(new Document.DocumentUpdater() {
                                @Override
                                public boolean update(UnsavedRevision newRevision) {
                                    Map<String, Object> properties = newRevision.getUserProperties();
                                    properties.put("version", Integer.valueOf(1));
                                    DocumentUtils.updateRevisionProperties(newRevision, properties);
                                    return true;
                                }
                            });
                        }
                    }
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Runs a non-initial import only when fewer than 10 rows of any config type are found in the
     * CONFIG view.
     */
    public final void importConfigIfNeeded(ConfigVersion configVersion) {
        List<Document> documents = getConfigDocuments();
        if (documents.size() < 10) {
            importConfig(false, configVersion);
        }
    }

    /**
     * Bounds both key elements from "" to DocumentUtils.EMPTY_PLACEHOLDER, so the rows span all
     * config types. Unlike getConfigs, it does not filter rows by current revision.
     */
    private static List<Document> getConfigDocuments() {
        try {

            Query query = configQuery();
            Object[] startKey = new Object[]{"", ""};
            Object[] endKey = new Object[]{DocumentUtils.EMPTY_PLACEHOLDER, DocumentUtils.EMPTY_PLACEHOLDER};
            query.setStartKey(startKey);
            query.setEndKey(endKey);
            QueryEnumerator result = query.run();
            List<Document> documents = new ArrayList<>();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document document = row.getDocument();
                documents.add(document);
            }
            return documents;
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
            return null;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Null items sort first; otherwise items are ordered by position, and items with equal
     * positions are ordered by id (missing ids first), then by identity.
     */
    private final class PositionComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            ConfigItem d1 = (ConfigItem) o1;
            ConfigItem d2 = (ConfigItem) o2;
            if (d1 == null && d2 == null) {
                return 0;
            }
            else if (d2 == null) {
                return 1;
            }
            else if (d1 == null) {
                return -1;
            }
            else {
                // Integer.compare semantics avoid the overflow that subtracting could cause. For
                // example, position 3 against Integer.MAX_VALUE gives a negative result, so the
                // item at 3 sorts first.
                int byPosition = Integer.valueOf(d1.getPosition()).compareTo(Integer.valueOf(d2.getPosition()));
                if (byPosition != 0) {
                    return byPosition;
                }
                String id1 = d1.getId();
                String id2 = d2.getId();
                if ((id1 == null) != (id2 == null)) {
                    return id1 == null ? -1 : 1;
                }
                if (id1 != null && !id1.equals(id2)) {
                    return id1.compareTo(id2);
                }
                // Equal positions and equal ids fall back to identity hash codes. This means two
                // separate objects for the same document are still ordered apart whenever their
                // hash codes differ.
                return Integer.compare(System.identityHashCode(d1), System.identityHashCode(d2));
            }
        }
    }

    /**
     * Converts recursively: nested objects become maps and arrays become lists. Every other value
     * passes through unchanged, including org.json's JSONObject.NULL sentinel, so the result can
     * be stored as Couchbase properties.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();
        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            if(value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = jsonToMap((JSONObject)value);
            }
            retMap.put(key, value);
        }
        return retMap;
    }

    private static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = jsonToMap((JSONObject)value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Returns null when the asset cannot be opened or read.
     */
    private static String readInitialConfigJson() {
        try {
            return GeneralUtils.readStreamAsText(ResourceFacade.openAsset("evgenie_config_initial.json"));
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
