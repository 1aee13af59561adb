// Stand-in for Couchbase Lite's Android binding (couchbase-lite-android), running the served
// couchbase-lite-java-core on sqlite-jdbc instead of the binding's native SQLite library.
package com.couchbase.lite.android;

import com.couchbase.lite.Context;
import com.couchbase.lite.Manager;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements Context {

    private final android.content.Context wrappedContext;
    private NetworkReachabilityManager networkReachabilityManager;

    public AndroidContext(android.content.Context wrappedContext) {
        this.wrappedContext = wrappedContext;
    }

    @Override
    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }

    @Override
    public File getTempDir() {
        return wrappedContext.getCacheDir();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        if (networkReachabilityManager == null) {
            // Couchbase Lite's own binding creates a manager that follows Android's connectivity
            // broadcasts here. This one registers no listener, so the replicator is never told of
            // network changes.
            networkReachabilityManager = new ReachableNetwork();
        }
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return AndroidSQLiteStorageEngine::new;
    }

    @Override
    public String getUserAgent() {
        return Manager.getUserAgent();
    }

    /** The network is always reported reachable; the replicator's own retries handle an absent server. */
    private static class ReachableNetwork extends NetworkReachabilityManager {
        @Override
        public void startListening() {
        }

        @Override
        public void stopListening() {
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    }
}
