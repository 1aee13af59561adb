/*
 * Manages this device's record: state checks, registration with the backend, and suspended or lost
 * handling. It works over the device list from DataAccess, the access token from AccountFacade and
 * the controller behind DeviceControllerHolder. The current device is the stored one whose uuid
 * equals the access token. It is cached in static fields that refreshCache fills and
 * handleDeviceStateChange marks stale. A state change for the current device notifies EvEvent
 * listeners and then either runs the controller's suspend hook or resets the database once,
 * guarded by a stored lost flag.
 */
package com.alnomex.evgenie.device;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.exception.CodedException;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.sync.SyncFacade;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManager {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceManager.class);

    /**
     * Last device found by findLoggedInDevice, or null when no stored device matches the token.
     */
    private static EvgenieDevice cachedDevice;
    /**
     * Set once a lookup has run; handleDeviceStateChange clears it to force the next lookup.
     */
    private static boolean cacheLoaded;

    /**
     * Returns true if the given device's uuid matches the current account token.
     */
    public static boolean isCurrentDevice(EvgenieDevice device) {
        // A null token matches no device, not even one whose uuid is also null.
        String accessToken = AccountFacade.getAccessToken();
        return (accessToken != null && accessToken.equals(device.getUuid()));
    }

    /**
     * Device definition built by the native controller, used for registration with the server.
     */
    public static EvgenieDevice getCurrentDevice() {
        return DeviceControllerHolder.getDevice();
    }

    /**
     * Return all currently registered devices.
     */
    public static List<EvgenieDevice> getAllDevices() {
        return DataAccess.getInstance().getDevices();
    }

    public static EvgenieDevice getDeviceByUuid(String deviceUuid) {
        return DataAccess.getInstance().getDevice(deviceUuid);
    }

    public static EvgenieDevice getDeviceByKey(String deviceKey) {
        return DataAccess.getInstance().findDevice(deviceKey);
    }

    public static void registerDevice(String deviceKey) throws Exception {
        // The controller's uuid is stamped onto the device before it is sent with the key to the
        // backend.
        String uuid = DeviceControllerHolder.getUuid();
        EvgenieDevice device = DeviceControllerHolder.getDevice();
        device.setUuid(uuid);
        BackendClient.DeviceCreationResult result = BackendClient.getInstance().createDevice(device, deviceKey);
        if (result != null) {
            // 201 and 202 count as success; any other status is only logged and sync still starts,
            // while a null result throws before sync starts.
            if (result.getStatus() == 201 || result.getStatus() == 202) {
                //success, start sync
            } else {
                LOG.warn("Received unknown response code on device registration : " + result.getStatus());
            }
        } else {
            throw new CodedException(CodedException.ErrorCodes.THIRD);
        }
        SyncFacade.startSyncService();
    }

    public static void saveDevice(EvgenieDevice device) {
        DataAccess.getInstance().saveDevice(device);
    }

    public static String getDeviceUuid() {
        return DeviceControllerHolder.getUuid();
    }

    public static void deleteDevice(EvgenieDevice device) {
        DataAccess.getInstance().deleteDevice(device);
    }

    public static EvgenieDevice findLoggedInDevice() {
        EvgenieDevice loggedIn = null;
        try {
            List<EvgenieDevice> devices = DataAccess.getInstance().getDevices();
            // The access token is the uuid being searched for; if it is null, the exception is
            // caught below and null is returned.
            String uuid = AccountFacade.getAccessToken();
            for (EvgenieDevice device : devices) {
                if (uuid.equals(device.getUuid())) {
                    loggedIn = device;
                    break;
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return loggedIn;
    }

    public static void setLostState(boolean state) {
        try {
            // The controller's cache is cleared after each write of the flag; a failure in either
            // step is only logged.
            ResourceFacade.putBooleanPreference("key_device_lost_state", state);
            DeviceControllerHolder.clearCache();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public static boolean isLostState() {
        boolean state = false;
        try {
            // A failed read is logged and reported as not lost.
            state = ResourceFacade.getBooleanPreference("key_device_lost_state");
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return state;
    }

    /*
    * Cached copy of this device, loaded on first use.
    */
    public static EvgenieDevice getCachedDevice() {
        // Only the first call looks the device up; after that the stored value is returned, even
        // null, until handleDeviceStateChange clears the flag.
        if (!cacheLoaded) {
            refreshCache();
        }
        return cachedDevice;
    }

    public static boolean isActive() {
        refreshCache();
        // With no matching device this check and isUnverified answer true, while isSuspended
        // answers false.
        if (cachedDevice == null) {     //optimistic
            return true;
        }
        return EvgenieDevice.EnumDeviceState.ACTIVE.equals(cachedDevice.getState());
    }

    public static boolean isUnverified() {
        refreshCache();
        if (cachedDevice == null) {     //optimistic
            return true;
        }
        return EvgenieDevice.EnumDeviceState.UNVERIFIED.equals(cachedDevice.getState());
    }

    private static synchronized void refreshCache() {
        // A null device is looked up again on every call, so the state checks keep querying until
        // a match is stored. A found device is kept until cacheLoaded is cleared. Synchronization
        // keeps concurrent callers from running overlapping lookups.
        if (cachedDevice == null || !cacheLoaded) {
            cachedDevice = findLoggedInDevice();
            cacheLoaded = true;
        }
    }

    public static boolean isSuspended() {
        refreshCache();
        if (cachedDevice == null) {     //optimistic
            return false;
        }
        return EvgenieDevice.EnumDeviceState.SUSPENDED.equals(cachedDevice.getState());
    }

    public static void handleDeviceStateChange(EvgenieDevice device) {
        try {
            synchronized (DeviceManager.class) {
                // Marks the cache stale under the same lock refreshCache uses, even when the
                // change concerns another device.
                cacheLoaded = false;
            }
            if (DeviceManager.isCurrentDevice(device)) {
                DatabaseManager.getInstance().notifyChanged(EvEvent.class);
                if (EvgenieDevice.EnumDeviceState.SUSPENDED.equals(device.getState())) {
                    DeviceControllerHolder.onSuspended();
                } else if (EvgenieDevice.EnumDeviceState.LOST.equals(device.getState())) {
                    reportLost();
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public static void suspendDevice() {
        try {
            // A missing or non-active device leaves storage untouched; any error is only logged.
            EvgenieDevice currentDevice = DeviceManager.findLoggedInDevice();
            // Only an active device is moved to suspended; the state is set on the object that is
            // then updated locally.
            if (currentDevice != null && currentDevice.getState() == EvgenieDevice.EnumDeviceState.ACTIVE) {
                currentDevice.setState(EvgenieDevice.EnumDeviceState.SUSPENDED);
                DataAccess.getInstance().deleteDevice(currentDevice);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public static void reportLost() {
        try {
            if (!DeviceManager.isLostState()) {
                //reset the database only once
                DatabaseManager.getInstance().reset();
                // The flag is written after the reset, so a reset that throws leaves it unset and
                // a later call tries the reset again.
                DeviceManager.setLostState(true);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

}
