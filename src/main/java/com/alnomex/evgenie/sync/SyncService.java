/*
 * Android Service that relays sync requests. startSyncService and startForcedSync launch it, the
 * latter with a force extra, and onStartCommand passes that extra to SyncController2's setSyncing.
 * Either stop path first clears sync state through SyncController2.
 */
package com.alnomex.evgenie.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alnomex.evgenie.EvgenieApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncService extends Service {
    private static final Logger log = LoggerFactory.getLogger(SyncService.class);

    public SyncService() {
        super();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        boolean doForceSync = false;
        // A START_STICKY restart delivers a null intent, which is then treated as not forced.
        if (null != intent) {
            doForceSync = intent.getBooleanExtra("com.alnomex.evgenie.sync.EXTRA_FORCE", false);
        }

        SyncController2.getInstance().setSyncing(doForceSync);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public static void startSyncService() {
        Intent intent = new Intent(EvgenieApplication.getInstance(), SyncService.class);
        EvgenieApplication.getInstance().startService(intent);
    }

    public static void startForcedSync() {
        Intent intent = new Intent(EvgenieApplication.getInstance(), SyncService.class);
        // This key must match the one read in onStartCommand.
        intent.putExtra("com.alnomex.evgenie.sync.EXTRA_FORCE", true);
        EvgenieApplication.getInstance().startService(intent);
    }

    /**
     * Clears when stopService is called on this Service object. The static stopSyncService
     * clears before stopping through the application.
     */
    @Override
    public boolean stopService(final Intent name) {
        SyncController2.getInstance().clearSync();

        return super.stopService(name);
    }

    public static void stopSyncService() {
        SyncController2.getInstance().clearSync();
        Intent intent = new Intent(EvgenieApplication.getInstance(), SyncService.class);
        EvgenieApplication.getInstance().stopService(intent);
    }
}
