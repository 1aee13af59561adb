/*
 * Declares what the app needs from its platform: typed preference reads and writes, string
 * resources looked up by name, assets, storage and cache directories, the version name and two
 * service URLs; ResourceFacade reaches the implementation only through this interface.
 */
package com.alnomex.evgenie.resources;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

/**
 * Preference keys go through getStringByName first, except in getRawStringPreference, which uses the
 * key as is.
 */
public interface AppResources {

    boolean getBooleanPreference(String key);
    boolean getBooleanPreference(String key, boolean defaultValue);

    void putBooleanPreference(String key, boolean value);
    void putStringPreference(String key, String value);

    Set<String> getStringSetPreference(String key);
    String getStringPreference(String key, String defaultValue);

    void putLongPreference(String key, long value);
    /**
     * Takes no default; ResourcesImpl returns -1 for an absent key.
     */
    long getLongPreference(String key);

    String getRawStringPreference(String key);

    File getStorageDir();

    String getStringByName(String resourceString);

    String getFormattedString(String resourceString, Object... formatArgs);

    InputStream openAsset(String assetName);

    String getVersionName();

    File getCacheDir();

    String getBackendUrl();

    String getSyncGatewayUrl();

}
