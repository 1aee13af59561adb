/*
 * Persists EvgenieUserLocation documents and reads them back through a "USER_LOCATION" view. The
 * view emits every document whose docType is "UserLocation", keyed by its id. getUserLocations
 * delegates to queryUserLocations for lists, while getUserLocation looks up a single document
 * directly by id. incrementHit reads the stored copy, raises its "hit" count, and writes it back
 * through the merge in updateUserLocation. Couchbase Lite failures are logged and turned into null
 * or no effect.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.alnomex.evgenie.model.EvgenieUserLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLocationRepository {
    private static final Logger logger = LoggerFactory.getLogger(UserLocationRepository.class);

    /**
     * A null limit means no cap. Otherwise at most limit rows are returned, taken in key (document
     * id) order.
     */
    private static List<EvgenieUserLocation> queryUserLocations(Integer limit) {
        List<EvgenieUserLocation> userLocations = null;
        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            View view = db.getView("USER_LOCATION");
            // The map is registered only on first use, with version "1". Changing the emit rule
            // needs a new version so the index is rebuilt.
            if (view.getMap() == null) {
                Mapper map = new Mapper() {
                    @Override
                    public void map(Map<String, Object> map, Emitter emitter) {
                        String docType = (String) map.get("docType");
                        if ("UserLocation".equals(docType)) {
                            emitter.emit(map.get("_id"), map);
                        }
                    }
                };
                view.setMap(map, "1");
            }

            Query query = view.createQuery();
            query.setIncludeDeleted(false);
            if (limit != null)
                query.setLimit(limit);
            QueryEnumerator queryEnum = query.run();
            // The list is created only after the query has run, so a failure returns null while no
            // matches return an empty list.
            userLocations = new ArrayList<EvgenieUserLocation>();
            while(queryEnum.hasNext()) {
                QueryRow queryRow = queryEnum.next();
                Document doc = queryRow.getDocument();
                EvgenieUserLocation userLocation = new EvgenieUserLocation(doc.getProperties());
                userLocations.add(userLocation);
            }
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
        return userLocations;
    }

    /**
     * Returns null for a missing document or for any exception.
     */
    private static EvgenieUserLocation getUserLocation(String userLocationId) {
        EvgenieUserLocation userLocation = null;
        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            Document document = db.getExistingDocument(userLocationId);
            if (document != null) {
                userLocation = new EvgenieUserLocation(document.getProperties());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return userLocation;
    }

    public static void saveUserLocation(EvgenieUserLocation userLocation) {
        try {
            // docType is not set here, so the location shows up in the view only if the object
            // already holds docType "UserLocation".
            String userLocationId = DocumentUtils.generateId("UserLocation");
            Database db = DatabaseManager.getInstance().getDatabase();
            Document document = db.getDocument(userLocationId);
            // EvgenieUserLocation is itself a Map, so it is stored directly as the document's
            // properties.
            Map<String, Object> userLocationProps = userLocation;

            document.putProperties(userLocationProps);
            // The id is assigned only after a successful save. On failure the object keeps its
            // previous id.
            userLocation.setId(document.getId());

        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Keys in userLocation overwrite the stored values, and keys missing from it keep their stored
     * values. Returning true saves the revision.
     */
    public final void updateUserLocation(final EvgenieUserLocation userLocation) {
        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            Document document = db.getExistingDocument(userLocation.getId());
            if (document != null) {
                document.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> properties = newRevision.getUserProperties();
                        properties.putAll(userLocation);
                        DocumentUtils.updateRevisionProperties(newRevision, properties);
                        return true;
                    }
                });
            } else {
                logger.warn("Can't find EvgenieUserLocation " + userLocation.getId());
            }

        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The location must carry an id. delete() leaves a tombstone, which the view query skips.
     */
    public static void deleteUserLocation(EvgenieUserLocation userLocation) {
        try {
            Database db = DatabaseManager.getInstance().getDatabase();

            Document document = db.getExistingDocument(userLocation.getId());
            if (document != null) {
                document.delete();
            } else {
                logger.warn("Can't find EvgenieUserLocation "+ userLocation.getId());
            }

        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Counts from the stored copy, not the passed object. Example: a stored hit of 4 becomes 5,
     * and a missing hit becomes 1. Unknown ids are ignored.
     */
    public final void incrementHit(EvgenieUserLocation userLocation) {
        EvgenieUserLocation doc = getUserLocation(userLocation.getId());
        if (doc != null) {
            Integer hit = doc.getHit();
            if (hit == null) {
                doc.put("hit", 1);
            } else {
                doc.put("hit", (hit + 1));
            }
            updateUserLocation(doc);
        }
    }

    /**
     * Same contract as queryUserLocations: null on failure, and a null limit means all rows.
     */
    public static List<EvgenieUserLocation> getUserLocations(Integer limit) {
        return queryUserLocations(limit);
    }


}
