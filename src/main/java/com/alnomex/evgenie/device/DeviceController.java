package com.alnomex.evgenie.device;

import com.alnomex.evgenie.model.EvgenieDevice;

/**
 * Implemented by native code; the instance is loaded via reflection in DeviceControllerHolder.
 */
public interface DeviceController {

    void clearCache();

    String getUuid();

    EvgenieDevice getDevice();

    void onSuspended();

}
