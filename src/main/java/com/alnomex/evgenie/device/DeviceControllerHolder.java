/*
 * Finds a DeviceController implementation once, when this class is first loaded, and forwards its
 * static calls to it, so callers need no instance. The class is looked up by name and its static
 * getInstance method is invoked reflectively.
 */
package com.alnomex.evgenie.device;

import com.alnomex.evgenie.model.EvgenieDevice;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceControllerHolder {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceControllerHolder.class);

    private static DeviceController controller;

    static {
        if (controller == null) {
            try {
                // If the lookup, the invocation or the cast fails, the error is logged and
                // controller is left null, so later forwarding calls have no target.
                Class<?> c = Class.forName("com.alnomex.evgenie.device.NativeDeviceController");
                Method m = c.getDeclaredMethod("getInstance");
                controller = (DeviceController) m.invoke(null);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    private DeviceControllerHolder() {
        // Should never be called
    }

    public static void clearCache() {
        controller.clearCache();
    }

    public static String getUuid() {
        return controller.getUuid();
    }

    public static EvgenieDevice getDevice() {
        return controller.getDevice();
    }

    public static void onSuspended() {
        controller.onSuspended();
    }

}
