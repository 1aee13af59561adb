/*
 * Lazily created singleton through which DatabaseManager gets its Couchbase Lite Manager.
 * openManager turns on verbose logging for the library's log tags and builds a new Manager on the
 * application context on every call. close restarts the app when sync is active.
 */
package com.alnomex.evgenie.couchbase;

import android.util.Log;

import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.android.AndroidContext;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.utils.AppUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CouchbaseDatabaseImpl implements DatabaseSource {

    private static final Logger logger = LoggerFactory.getLogger(CouchbaseDatabaseImpl.class);

    private static CouchbaseDatabaseImpl instance;

    /**
     * Get the lockable sole instance of this class.
     *
     * @return the sole instance of this class
     */
    public static synchronized CouchbaseDatabaseImpl getInstance() {
        // getInstance is synchronized, so concurrent first calls still produce one instance.
        if (instance == null) {
            instance = new CouchbaseDatabaseImpl();
        }

        return instance;
    }

    /**
     * Private constructor to prevent external instantiation.
     */
    private CouchbaseDatabaseImpl() {

    }

    @Override
    public final Manager openManager() throws IOException {
        // These logging settings are process-wide and are applied again each time a manager is
        // opened.
        Manager.enableLogging("CouchbaseDatabase", Log.VERBOSE);
        Manager.enableLogging("CBLite", Log.VERBOSE);
        Manager.enableLogging("SyncAsyncTask", Log.VERBOSE);
        Manager.enableLogging("Sync", Log.VERBOSE);
        Manager.enableLogging("Query", Log.VERBOSE);
        Manager.enableLogging("View", Log.VERBOSE);
        Manager.enableLogging("Database", Log.VERBOSE);

        final ManagerOptions managerOptions = new ManagerOptions();
        managerOptions.setAutoMigrateBlobStoreFilename(true);
        return new Manager(new AndroidContext(EvgenieApplication.getAppContext()), managerOptions);
    }

    @Override
    public final void close() {

        EvgenieApplication.getAppContext();

        // DatabaseManager.reset calls this after deleting the database; when sync is inactive
        // nothing happens.
        if (AppUtils.isSyncActive()) {
            AppUtils.restartApp();
        }
    }
}
