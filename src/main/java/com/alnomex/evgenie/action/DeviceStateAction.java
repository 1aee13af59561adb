/*
 * Applies a new state to a device and then hands the device to DeviceManager.deleteDevice. It runs
 * only after ProtectedAction clears the unlock check. Any exception from either step is logged and
 * turned into a false result, which the base class reports as onFailure.
 */
package com.alnomex.evgenie.action;

import android.app.Activity;

import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvgenieDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock or Unlock a device
 *
 */
public class DeviceStateAction extends ProtectedAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceStateAction.class);

    private final EvgenieDevice.EnumDeviceState newState;
    private final EvgenieDevice device;

    public DeviceStateAction(Activity activity, EvgenieDevice device, EvgenieDevice.EnumDeviceState newState, AuthenticatorCallback callback) {
        super(activity, callback);
        this.device = device;
        this.newState = newState;
    }

    @Override
    protected final boolean performAction() {
        try {
            device.setState(newState);
            DeviceManager.deleteDevice(device);
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }
}
