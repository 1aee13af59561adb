/*
 * Backs AppResources with the Android application context. String methods resolve a resource name
 * to an id with getIdentifier and read its text. Every preference method except
 * getRawStringPreference opens the default SharedPreferences and first turns the caller's name
 * into that resource text, so the stored key is the text, not the name. Writes go through an
 * editor and commit. ResourceFacade gets the shared instance from getInstance by reflection.
 */
package com.alnomex.evgenie.resources;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcesImpl implements AppResources {
    private static final Logger log = LoggerFactory.getLogger(ResourcesImpl.class);
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ResourcesImpl instance = null;

    public static ResourcesImpl getInstance() {
        if (null == instance) {
            instance = new ResourcesImpl();
        }
        return instance;
    }

    @Override
    public final String getBackendUrl() {
        // The backend's base URL, a setting; empty until set.
        return getStringPreference("key_pref_backend_url", "");
    }

    @Override
    public final String getSyncGatewayUrl() {
        // The sync gateway database's URL, a setting; empty until set.
        return getStringPreference("key_pref_sync_gateway_url", "");
    }

    @Override
    public final String getStringByName(final String resourceString) {
        // getIdentifier returns 0 when the package has no string resource of that name, so only a
        // positive id is read.
        int resourceId = EvgenieApplication.getAppContext().getResources().getIdentifier(resourceString, "string",
                EvgenieApplication.getAppContext().getPackageName());
        if (resourceId > 0) {
            return EvgenieApplication.getAppContext().getResources().getString(resourceId);
        }
        // An unknown name gives null, and the preference methods below pass that null on as their
        // key.
        return null;
    }

    @Override
    public final String getFormattedString(final String formatString, final Object... formatArgs) {
        int resourceId = EvgenieApplication.getAppContext().getResources().getIdentifier(formatString, "string",
                EvgenieApplication.getAppContext().getPackageName());
        if (resourceId > 0) {
            // The resource text is used as a format string and filled with formatArgs.
            return EvgenieApplication.getAppContext().getResources().getString(resourceId, formatArgs);
        }
        // Unlike getStringByName, an unknown name gives readable text naming it, never null.
        return "Unknown resource " + formatString;
    }

    @Override
    public final InputStream openAsset(final String name) {
        InputStream inputStream = null;
        try {
            // The caller owns the returned stream and must close it; on IOException the error is
            // logged and null is returned.
            inputStream = EvgenieApplication.getAppContext().getAssets().open(name);
        } catch (IOException exception) {
            log.error(exception.getMessage(), exception);
        }
        return inputStream;
    }

    @Override
    public final boolean getBooleanPreference(final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        return prefs.getBoolean(getStringByName(key), false);
    }

    @Override
    public final boolean getBooleanPreference(final String key, final boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        return prefs.getBoolean(getStringByName(key), defaultValue);
    }

    @Override
    public final long getLongPreference(final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        // -1 is returned for an absent key; ServerTime treats a negative stored server time as
        // nothing saved.
        return prefs.getLong(getStringByName(key), -1);
    }

    @Override
    public final void putBooleanPreference(final String key, final boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getStringByName(key), value);
        // commit writes to disk on the calling thread before returning.
        editor.commit();
    }

    @Override
    public final void putStringPreference(final String key, final String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getStringByName(key), value);
        editor.commit();
    }

    @Override
    public final void putLongPreference(final String key, final long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(getStringByName(key), value);
        editor.commit();
    }

    @Override
    public final Set<String> getStringSetPreference(final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        // Null when the key is absent; the returned set belongs to SharedPreferences and must not
        // be modified.
        return prefs.getStringSet(getStringByName(key), null);
    }

    @Override
    public final String getStringPreference(final String key, final String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        // defaultValue is returned only when the resolved key has no stored value.
        return prefs.getString(getStringByName(key), defaultValue);
    }

    @Override
    public final String getRawStringPreference(final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EvgenieApplication.getAppContext());
        // Unlike the other getters, the key is not resolved through getStringByName, and an absent
        // value gives null.
        return prefs.getString(key, null);
    }

    @Override
    public final File getStorageDir() {
        return AppUtils.getCapturedFolder();
    }

    @Override
    public final String getVersionName() {
        return EvgenieApplication.getInstance().getVersionName();
    }

    @Override
    public final File getCacheDir() {
        return EvgenieApplication.getAppContext().getCacheDir();
    }
}
