package com.alnomex.evgenie.device;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.ActivateDeviceActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.util.Locale;
import java.util.UUID;

/**
 * The DeviceController of this install, loaded by name by DeviceControllerHolder: the install's
 * uuid (generated once, kept in the preferences) and the device definition built from the
 * platform's build and display data.
 */
public final class NativeDeviceController implements DeviceController {

    private static NativeDeviceController instance;

    private EvgenieDevice device;

    private NativeDeviceController() {
    }

    public static synchronized NativeDeviceController getInstance() {
        if (instance == null) {
            instance = new NativeDeviceController();
        }
        return instance;
    }

    @Override
    public synchronized void clearCache() {
        device = null;
    }

    @Override
    public synchronized String getUuid() {
        String uuid = ResourceFacade.getStringPreference("key_current_device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            ResourceFacade.putStringPreference("key_current_device_uuid", uuid);
        }
        return uuid;
    }

    /**
     * A new (unverified) device describing this install, or lost while the lost flag is set.
     */
    @Override
    public synchronized EvgenieDevice getDevice() {
        if (device == null) {
            Context context = EvgenieApplication.getAppContext();
            EvgenieDevice d = EvgenieDevice.create();
            d.setUuid(getUuid());
            d.setType(context.getResources().getBoolean(R.bool.isSmartPhone) ? EvgenieDevice.EnumDeviceType.SMART_PHONE : EvgenieDevice.EnumDeviceType.TABLET);
            if (DeviceManager.isLostState()) {
                d.setState(EvgenieDevice.EnumDeviceState.LOST);
            }
            EvgenieDevice.DeviceInfo info = d.getDeviceInfo();
            info.setBrand(Build.BRAND);
            info.setProduct(Build.PRODUCT);
            info.setModel(Build.MODEL);
            info.setManufacturer(Build.MANUFACTURER);
            info.setFingerprint(Build.FINGERPRINT);
            info.setOs("Android");
            info.setOsVersion(Build.VERSION.RELEASE);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.setScreenWidth(metrics.widthPixels);
            info.setScreenHeight(metrics.heightPixels);
            info.setLanguageCode(Locale.getDefault().getLanguage());
            info.setCountryCode(Locale.getDefault().getCountry());
            device = d;
        }
        return device;
    }

    /**
     * This device was suspended from another one: its definition is rebuilt and the user is asked
     * for the PIN that activates it again.
     */
    @Override
    public void onSuspended() {
        clearCache();
        Context context = EvgenieApplication.getAppContext();
        context.startActivity(new Intent(context, ActivateDeviceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
