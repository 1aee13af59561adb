/*
 * Estimates the server's clock between syncs. saveServerTime stores a server time together with
 * SyncFacade's boot clock reading at that moment. estimateServerTime adds the time elapsed since
 * that reading to the stored server time, and it falls back to local wall-clock time once
 * clearServerTime has written -1 to both values.
 */
package com.alnomex.evgenie.sync;

import com.alnomex.evgenie.resources.ResourceFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerTime {

    private static final Logger log = LoggerFactory.getLogger(ServerTime.class);

    public static void saveServerTime(final long serverTime) {
        try {
            long localSystemClock = SyncFacade.getElapsedRealtime();

            ResourceFacade.putLongPreference("key_pref_last_server_time_in_millis", serverTime);
            ResourceFacade.putLongPreference("key_pref_sync_system_clock", localSystemClock);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static void clearServerTime() {
        try {
            ResourceFacade.putLongPreference("key_pref_last_server_time_in_millis", -1);
            ResourceFacade.putLongPreference("key_pref_sync_system_clock", -1);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static long estimateServerTime() {

        long serverTime;
        long lastSyncSystemClock;

        // lastSyncSystemClock receives the stored server time, and serverTime receives the stored
        // clock reading.
        lastSyncSystemClock = ResourceFacade.getLongPreference("key_pref_last_server_time_in_millis");
        serverTime = ResourceFacade.getLongPreference("key_pref_sync_system_clock");

        long syncSystemClock = -1;
        long timeNow = -1;
        long localTime = -1;

        syncSystemClock = SyncFacade.getElapsedRealtime();
        timeNow = syncSystemClock - serverTime;

        localTime = System.currentTimeMillis();
        if (lastSyncSystemClock >= 0 && lastSyncSystemClock >= 0) {
            // Example: server time 1,000,000 saved at clock 5,000, with the clock now at 8,000,
            // gives timeNow 3,000 and an estimate of 1,003,000.
            serverTime = lastSyncSystemClock + timeNow;
            log.trace(
                    "Estimated server time:" + serverTime + ", where local time:" + localTime);
        } else {
            serverTime = localTime;
            //return the local time

        }

        return serverTime;
    }

    public static boolean isSyncAllowed() {
        return SyncFacade.isSyncAllowed();
    }


}
