package com.alnomex.evgenie.sync;

/**
 * Platform abstraction that SyncFacade reaches through reflection.
 */
public interface SyncController {
    // Whether sync is allowed, given the current connectivity and power state
    boolean isSyncAllowed();

    void broadcastSyncState();

    /**
     * A monotonic clock value in milliseconds.
     */
    long getElapsedRealtime();

    void startSyncService();

    void forceSync();

    void stopSyncService();

}
