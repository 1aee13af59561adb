/*
 * Map that stores the given device under the key "device"; setDevice replaces whatever value that
 * key held.
 */
package com.alnomex.evgenie.backend.model;

import com.alnomex.evgenie.model.EvgenieDevice;

import java.util.HashMap;

public class DeviceMessage extends HashMap<String, Object> {
    public DeviceMessage(EvgenieDevice evgenieDevice) {
        setDevice(evgenieDevice);
    }

    public void setDevice(EvgenieDevice evgenieDevice) {
        put("device", evgenieDevice);
    }
}
