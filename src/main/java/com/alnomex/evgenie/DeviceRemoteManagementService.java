/*
 * Runs while this device is marked lost (AppUtils.syncDeviceRemoteService): it keeps the sync
 * going, so that the commands sent to the lost device (purge, wipe) reach it.
 */
package com.alnomex.evgenie;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alnomex.evgenie.sync.SyncService;

public class DeviceRemoteManagementService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SyncService.startForcedSync();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
