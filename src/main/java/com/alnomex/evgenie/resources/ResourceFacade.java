/*
 * Gives the rest of the code static access to one AppResources implementation. A static
 * initializer looks up ResourcesImpl by class name and gets it through its static getInstance by
 * reflection, and each method then forwards to it. If that lookup fails, instance stays null and
 * each method returns a fixed fallback instead of throwing: "Empty" or "Unknown" for strings,
 * false, 0, an empty set, a File named "Empty", null, or nothing at all for writes.
 */
package com.alnomex.evgenie.resources;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFacade {
    private static final Logger log = LoggerFactory.getLogger(ResourceFacade.class);
    /**
     * Written once, during class initialization; null means every call below takes its fallback
     * branch.
     */
    private static AppResources instance;

    static {
        if (null == instance) {
            try {
                // Any failure here, such as the class missing, no getInstance method or a failed
                // cast, is caught and logged, leaving instance null.
                Class resourceImplCls = Class.forName("com.alnomex.evgenie.resources.ResourcesImpl");

                Method newInstanceMethod = resourceImplCls.getDeclaredMethod("getInstance");
                // getInstance is static, so invoke needs no target object and is given null.
                instance = (AppResources) newInstanceMethod.invoke(null);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    private ResourceFacade() {

    }

    /**
     * Turns a resource name into its text; StartViewPrefs uses it to get the real key of the
     * view-order preference.
     */
    public static String getString(final String resourceString) {
        if (null == instance) {
            return "Empty";
        }
        return instance.getStringByName(resourceString);
    }

    public static InputStream openAsset(final String name) {
        if (null == instance) {
            return null;
        }
        return instance.openAsset(name);
    }

    public static String getFormattedString(final String formatString, final Object... formatArgs) {
        if (null == instance) {
            return "Empty";
        }
        return instance.getFormattedString(formatString, formatArgs);
    }

    public static boolean getBooleanPreference(final String key) {
        if (null == instance) {
            return false;
        }

        return instance.getBooleanPreference(key);
    }

    public static boolean getBooleanPreference(final String key, final boolean defaultValue) {
        if (null == instance) {
            return false;
        }

        return instance.getBooleanPreference(key, defaultValue);
    }

    public static void putBooleanPreference(final String key, final boolean value) {
        if (null == instance) {
            return;
        }

        instance.putBooleanPreference(key, value);
    }

    public static void putStringPreference(final String key, final String value) {
        if (null == instance) {
            return;
        }

        instance.putStringPreference(key, value);
    }

    public static Set<String> getStringSetPreference(final String key) {
        if (null == instance) {
            return new HashSet<String>();
        }
        return instance.getStringSetPreference(key);
    }

    /**
     * Without an instance the result is "Empty", not defaultValue; StartViewPrefs.loadViewOrder
     * then fails to parse that single entry, logs it and falls back to its built-in four views.
     */
    public static String getStringPreference(final String key, final String defaultValue) {
        if (null == instance) {
            return "Empty";
        }
        return instance.getStringPreference(key, defaultValue);
    }

    public static void putLongPreference(final String key, final long value) {
        if (null == instance) {
            return;
        }

        instance.putLongPreference(key, value);
    }

    /**
     * Returns 0 without an instance, while ResourcesImpl returns -1 for an absent key.
     */
    public static long getLongPreference(final String key) {
        if (null == instance) {
            return 0;
        }
        return instance.getLongPreference(key);
    }

    public static String getRawStringPreference(final String key) {
        if (null == instance) {
            return "Empty";
        }
        return instance.getRawStringPreference(key);
    }

    public static boolean isReady() {
        return true;
    }

    public static boolean isMissingBackend() {
        if (null == instance) {
        }
        return false;
    }

    /**
     * The fallback File is a relative path named "Empty".
     */
    public static File getStorageDir() {
        if (null == instance) {
            return new File("Empty");
        }
        return instance.getStorageDir();
    }

    public static String getVersionName() {
        if (null == instance) {
            return "Unknown";
        }
        return instance.getVersionName();
    }

    public static File getCacheDir() {
        if (null == instance) {
            return null;
        }
        return instance.getCacheDir();
    }

    public static String getBackendUrl() {
        if (null == instance) {
            return "Unknown";
        }
        return instance.getBackendUrl();
    }

    public static String getSyncGatewayUrl() {
        if (null == instance) {
            return "Unknown";
        }
        return instance.getSyncGatewayUrl();
    }
}
