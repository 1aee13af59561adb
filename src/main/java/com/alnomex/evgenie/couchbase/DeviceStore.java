/*
 * Reads and writes EvgenieDevice documents in the shared database. The DEVICE view keys each
 * device by its uuid and serves both the full list and uuid lookups, while getDeviceById reads a
 * document straight by id. Save and update force docType to "EvgenieDevice" so that the view
 * indexes the document. Both then call DatabaseManager.notifyChanged with the device.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.alnomex.evgenie.model.EvgenieDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceStore {

    private static final Logger log = LoggerFactory.getLogger(DeviceStore.class);

    private static Query deviceQuery() {
        View view = DatabaseManager.getInstance().getDatabase().getView("DEVICE");
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if ("EvgenieDevice".equals((String) document.get("docType"))) {
                    	// The key is the uuid alone, so several devices with the same uuid share
                    	// one key.
                    	emitter.emit(document.get("uuid"), document);
                    }
                }
            }, "1");
        }

        Query query = view.createQuery();
        query.setIncludeDeleted(false);
        // Prefetch makes each row carry its document, so getDocument needs no separate load.
        query.setPrefetch(true);
        return query;
    }

    public static List<EvgenieDevice> getDevices() {
        try {
        	Query query = deviceQuery();
        	QueryEnumerator result = query.run();
        	List<EvgenieDevice> devices = new ArrayList<>();

            while (result.hasNext()) {
                QueryRow row = result.next();
                Document device = row.getDocument();
                devices.add(new EvgenieDevice(device.getProperties()));
            }
            return devices;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static EvgenieDevice getDeviceByUuid(String deviceUuid) {
        try {
        	// A null uuid returns null without running a query.
        	if (deviceUuid != null) {
	        	Query query = deviceQuery();
	        	query.setKeys(Collections.singletonList(deviceUuid));
	        	QueryEnumerator result = query.run();
	    		EvgenieDevice evgenieDevice = null;
	    		// Only the first matching row is used. Any other devices with the same uuid are
	    		// ignored.
	    		if (result.hasNext()) {
	    			QueryRow row = result.next();
	    			Document device = row.getDocument();
	    			evgenieDevice = new EvgenieDevice(device.getProperties());
	    		}
	    		return evgenieDevice;
        	}
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
		return null;
    }

    /**
     * The document's type is not checked, and errors are not caught here.
     */
    public static EvgenieDevice getDeviceById(String id) {
		Document document = DatabaseManager.getInstance().getDatabase().getExistingDocument(id);
		return document != null ? new EvgenieDevice(document.getProperties()) : null;
    }

    public static void saveDevice(EvgenieDevice device) {
        try {
            Document document;
        	device.setDocType("EvgenieDevice");
            if (device.getId() == null) {
                // New devices get an id generated for the EvgenieDevice type, which is written
                // back into the device.
                String id = DocumentUtils.generateId("EvgenieDevice");
                document = DatabaseManager.getInstance().getDatabase().getDocument(id);
            }
            else {
                document = DatabaseManager.getInstance().getDatabase().getDocument(device.getId());
            }
            document.putProperties(device);
            device.setId(document.getId());
            DatabaseManager.getInstance().notifyChanged(device);
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    public final void updateDevice(final EvgenieDevice device) {
        try {
            device.setDocType("EvgenieDevice");
            final Document document = DatabaseManager.getInstance().getDatabase().getExistingDocument(device.getId());
            if (document != null) {
            	document.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> properties = newRevision.getUserProperties();
                        properties.putAll(device);
                        DocumentUtils.updateRevisionProperties(newRevision, properties);
                        return true;
                    }
                });
            }
            else {
                log.warn("Can't find EvgenieDevice " + device.getId());
            }
            // Listeners are notified even when the document was not found and nothing was written.
            DatabaseManager.getInstance().notifyChanged(device);
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }
}
