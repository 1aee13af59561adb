/*
 * Reacts to sync requests, connectivity changes and power plug events. A sync request resets sync
 * on the SyncController2 instance, while connectivity and power broadcasts read the matching state
 * from NativeSyncController into static fields that the static getters expose. Once both states
 * have been recorded, a newly read state other than UNKNOWN_INITIALIZING_SERVICE stops the current
 * sync. refreshStates reads both states together and stops sync whenever an instance exists.
 */
package com.alnomex.evgenie.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.sync.NativeSyncController;
import com.alnomex.evgenie.sync.SyncController2;
import com.alnomex.evgenie.sync.SyncListener;
import com.alnomex.gateway.client.events.Connectivity;
import com.alnomex.gateway.client.events.Power;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayBroadcastReceiver extends BroadcastReceiver {

    private final static Logger log = LoggerFactory.getLogger(GatewayBroadcastReceiver.class);

    /**
     * Both fields are null until the first matching broadcast or refreshStates call; being static,
     * their values persist across receiver instances.
     */
    private static Connectivity.ConnectivityState connectivityState;
    private static Power.PowerState powerState;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // A null action makes the equals call throw into the outer catch, which logs it.
            String action = intent.getAction();
            if (action.equals("com.alnomex.evegenie.sync.EVENT_SYNC_REQUEST")) {

                SyncListener synchronizeListener = SyncController2.getInstance();
                if (synchronizeListener != null) {
                    synchronizeListener.resetSync();
                }
                else {
                    log.warn("Sync Can't get Synchronize instance to start sync");
                }
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NativeSyncController syncController = NativeSyncController.getInstance();
                Connectivity.ConnectivityState newState = syncController.getConnectivityState();
                try {
                    connectivityState = newState;
                    // Stopping waits until a power state has also been seen, so an early
                    // connectivity broadcast only records its state.
                    if (powerState != null) {
                        if (newState != Connectivity.ConnectivityState.UNKNOWN_INITIALIZING_SERVICE) {
                            SyncListener svc = SyncController2.getInstance();
                            if (svc != null) {
                                svc.stopSync();
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {

                // Registering a null receiver for the sticky battery broadcast returns the last
                // battery intent without subscribing to later ones.
                Intent batteryStatus = EvgenieApplication.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                NativeSyncController syncController = NativeSyncController.getInstance();
                Power.PowerState newState = syncController.getPowerState(batteryStatus);
                try {
                    powerState = newState;
                    // Mirrors the connectivity branch: a power change triggers a stop only once
                    // connectivity has been recorded.
                    if (connectivityState != null) {
                        if (newState != Power.PowerState.UNKNOWN_INITIALIZING_SERVICE) {
                            SyncListener svc = SyncController2.getInstance();
                            if (svc != null) {
                                svc.stopSync();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

    public static Connectivity.ConnectivityState getConnectivityState() { return connectivityState; }
    public static Power.PowerState getPowerState() { return powerState; }

    public static void refreshStates() {

        try {
            // Unlike onReceive there is no gating here; stopSync is called even when either state
            // reads as unknown.
            Intent batteryStatus = EvgenieApplication.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            NativeSyncController syncController = NativeSyncController.getInstance();
            powerState = syncController.getPowerState(batteryStatus);

            syncController = NativeSyncController.getInstance();
            connectivityState = syncController.getConnectivityState();

            SyncListener svc = SyncController2.getInstance();
            if (svc != null) {
                svc.stopSync();
            }

        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

}
