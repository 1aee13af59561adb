/*
 * Gives static access to one SyncController. The static initializer loads NativeSyncController by
 * class name and gets it from its static getInstance by reflection, and each method then forwards
 * to it. If loading fails, instance stays null and the methods fall back: elapsed time becomes
 * System.currentTimeMillis, sync counts as allowed, and the broadcast and service calls do
 * nothing.
 */
package com.alnomex.evgenie.sync;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncFacade {
    private static final Logger log = LoggerFactory.getLogger(SyncFacade.class);
    private static SyncController instance;

    static {
        if (null == instance) {
            try {
                Class resourceImplCls = Class.forName("com.alnomex.evgenie.sync.NativeSyncController");

                Method newInstanceMethod = resourceImplCls.getDeclaredMethod("getInstance");
                // Any failure, including a missing class or method or a failed cast, is caught and
                // logged, leaving instance null.
                instance = (SyncController) newInstanceMethod.invoke(null);

            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    private SyncFacade() {
    }

    public static long getElapsedRealtime() {
        if (null == instance) {
            return System.currentTimeMillis();
        }
        return instance.getElapsedRealtime();
    }

    public static boolean isSyncAllowed() {
        if (null == instance) {
            return true;
        }
        return instance.isSyncAllowed();
    }

    public static void broadcastSyncState() {
        if (null == instance) {
            return;
        }
        instance.broadcastSyncState();
    }

    public static void startSyncService() {
        if (null == instance) {
            return;
        }
        instance.startSyncService();
    }

    public static void forceSync() {
        if (null == instance) {
            return;
        }
        instance.forceSync();
    }

    public static void stopSyncService() {
        if (null == instance) {
            return;
        }
        instance.stopSyncService();
    }
}
