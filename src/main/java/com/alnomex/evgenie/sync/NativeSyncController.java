/*
 * Android implementation of SyncController, which SyncFacade loads by reflection through
 * getInstance. isSyncAllowed asks GatewayMessageService whether the connectivity and power states
 * held by GatewayBroadcastReceiver permit sync. The start, force and stop calls forward to
 * SyncService's static methods, and broadcastSyncState sends an intent with a fixed action.
 * Elapsed time comes from the boot clock. Two static helpers translate platform network info and a
 * battery status intent into the gateway client's ConnectivityState and PowerState values.
 */
package com.alnomex.evgenie.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.backend.GatewayBroadcastReceiver;
import com.alnomex.gateway.client.events.Connectivity.ConnectivityState;
import com.alnomex.gateway.client.events.Power.PowerState;
import com.alnomex.gateway.client.msgService.GatewayMessageService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeSyncController implements SyncController {

    private static final Logger log = LoggerFactory.getLogger(NativeSyncController.class);
    private static NativeSyncController instance = null;

    private NativeSyncController() {
    }

    public static NativeSyncController getInstance() {
        if (null == instance) {
            instance = new NativeSyncController();
        }
        return instance;
    }

    @Override
    public final boolean isSyncAllowed() {
        // Starts false, so an exception anywhere in the checks below leaves sync disallowed.
        boolean syncAllowed = false;
        try {
            GatewayMessageService gmsService = new GatewayMessageService();
            ConnectivityState connectivityState = GatewayBroadcastReceiver.getConnectivityState();
            PowerState powerState = GatewayBroadcastReceiver.getPowerState();

            boolean connectivityOK = gmsService.isAllowed(connectivityState);
            boolean powerOK = gmsService.isAllowed(powerState);

            // Both the connectivity and the power state must be accepted; either refusal blocks
            // sync.
            syncAllowed = connectivityOK && powerOK;
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
        }
        return syncAllowed;
    }

    @Override
    public final void broadcastSyncState() {
        // Receivers must register for this exact action string to hear state changes.
        Intent intent = new Intent("com.alnomex.evgenie.couchbase.ACTION_SYNC_SERVICE_STATE_CHANGE");
        EvgenieApplication.getAppContext().sendBroadcast(intent);
    }

    @Override
    public final long getElapsedRealtime() {
        // elapsedRealtime counts milliseconds since boot, including deep sleep, and is not moved
        // by wall-clock adjustments, which lets ServerTime measure the time since the last sync.
        return SystemClock.elapsedRealtime();
    }

    /**
     * Reports current Connectivity state.
     *
     * @return Connectivity.ConnectivityState enum
     */
    @SuppressWarnings("deprecation")
    public static ConnectivityState getConnectivityState() {
        ConnectivityState connectivityState;
        ConnectivityManager connMgr = (ConnectivityManager)
                EvgenieApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which falls through to
        // DISCONNECTED.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting is not connected yet and is reported as DISCONNECTED.
        if (networkInfo != null && networkInfo.isConnected()) {
            int networkType = networkInfo.getType();
            int subNetworkType = networkInfo.getSubtype();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                connectivityState = ConnectivityState.CONNECTED_WIFI;
                log.info("Connectivity state: CONNECTED (WIFI)");
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                // Only LTE counts as 4G; every other mobile subtype, for example HSPA, is reported
                // as 3G.
                boolean isFourG = subNetworkType == TelephonyManager.NETWORK_TYPE_LTE;
                // Roaming picks the roaming variant of the same generation: LTE while roaming
                // gives CONNECTED_FOURG_ROAMING.
                if (networkInfo.isRoaming()) {
                    connectivityState = isFourG ?
                            ConnectivityState.CONNECTED_FOURG_ROAMING : ConnectivityState.CONNECTED_THREEG_ROAMING;
                    log.info("Connectivity state: CONNECTED (" + (isFourG ? "4G" : "3G") + " ROAMING)");
                } else {
                    connectivityState = isFourG ? ConnectivityState.CONNECTED_FOURG : ConnectivityState.CONNECTED_THREEG;
                    log.info("Connectivity state: CONNECTED (" + (isFourG ? "4G" : "3G") + ")");
                }
            } else if (networkType == ConnectivityManager.TYPE_WIMAX) {
                if (networkInfo.isRoaming()) {
                    connectivityState = ConnectivityState.CONNECTED_WIMAX_ROAMING;
                    log.info("Connectivity state: CONNECTED (WiMAX ROAMING)");
                } else {
                    connectivityState = ConnectivityState.CONNECTED_WIMAX;
                    log.info("Connectivity state: CONNECTED (WiMAX)");
                }
            } else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
                connectivityState = ConnectivityState.CONNECTED_ETHERNET;
                log.info("Connectivity state: CONNECTED (ETHERNET)");
            } else {
                // Any other connected type, for example Bluetooth or VPN, is reported as
                // CONNECTED_UNKNOWN.
                connectivityState = ConnectivityState.CONNECTED_UNKNOWN;
                log.info("Connectivity state: CONNECTED (Unknown)");
            }
        } else {
            connectivityState = ConnectivityState.DISCONNECTED;
            log.info("Connectivity state: DISCONNECTED");
        }
        return connectivityState;
    }

    /**
     * Reports current Power state.
     *
     * @param batteryStatusIntent Intent implementation
     * @return Power.PowerState enum
     */
    public static PowerState getPowerState(final Intent batteryStatusIntent) {
        // A missing extra reads as 0, the same value as running on battery, so it yields BATTERY.
        int plugged = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        PowerState powerState;
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            log.info("Charger is connected (AC).");
            powerState = PowerState.AC;
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            log.info("Charger is connected (USB).");
            powerState = PowerState.USB;
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            log.info("Charger is connected (Wireless).");
            powerState = PowerState.WIRELESS;
        } else {
            // Every value other than the three charger types, 0 included, is treated as running on
            // battery.
            log.info("Charger is disconnected.");
            powerState = PowerState.BATTERY;
        }
        return powerState;
    }

    @Override
    public final void startSyncService() {
        SyncService.startSyncService();
    }

    @Override
    public final void forceSync() {
        // Starts SyncService with its force extra set, unlike startSyncService.
        SyncService.startForcedSync();
    }

    @Override
    public final void stopSyncService() {
        SyncService.stopSyncService();
    }
}
