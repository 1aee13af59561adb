/*
 * Forwards each call to the ServerTime method of the same name, passing arguments and results
 * through unchanged, including the sync-allowed check that ServerTime takes from SyncFacade.
 */
package com.alnomex.evgenie.sync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerTimeFacade {

    private static final Logger log = LoggerFactory.getLogger(ServerTimeFacade.class);

    public static void saveServerTime(final long serverTime) {
        ServerTime.saveServerTime(serverTime);
    }

    public static void clearServerTime() {
        ServerTime.clearServerTime();
    }

    public static long estimateServerTime() {
        return ServerTime.estimateServerTime();
    }

    public static boolean isSyncAllowed() {
        return ServerTime.isSyncAllowed();
    }
}
