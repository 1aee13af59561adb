package com.alnomex.evgenie.licence.model;

import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.licence.ActionLicenceRules;

/**
 * LicenceFeature.java - Class to encapsulate a feature for a given licence.
 */
public final class LicenceFeature {

    // == Class Variables. ================================================

    /**
     * The name of the feature
     */
    private String name;

    /**
     * The value the feature provides (often but not always a string already)
     * If no value provided, it assumes name to be the single value.
     */
    private Object value;

    /**
     * The Licence key that corresponds to the LicenceType of this LicenceFeature instance
     */
    private String key;

    /**
     * Whether this feature is enabled or disabled
     */
    private boolean enabled;


    /* ====================================================================
     * Constructors
     * ================================================================= */


    public LicenceFeature(String name, Object value, String key){
        this.name = name;
        // A null value falls back to the name, so getValue only returns null when the name is
        // null.
        this.value = (value != null ? value : name);
        this.key = key;
        // Enabled state is fixed here from the key; afterwards it can only be turned off through
        // disable.
        this.enabled = ActionLicenceRules.isAllowed(key);
    }

    /**
     * This form leaves key null and takes enabled as given instead of asking the licence rules.
     */
    public LicenceFeature(String name, boolean enabled){
        this.name = name;
        this.value = name;
        this.enabled = enabled;
    }


    /* ====================================================================
     * Getters + Setters
     * ================================================================= */


    public final String getName() {
        return name;
    }

    public final Object getValue() {
        return value;
    }

    public final boolean isEnabled() {
        return enabled;
    }


    /**
     * There is no matching enable, so a disabled feature stays disabled for the life of the
     * instance.
     */
    public final void disable(){
        enabled = false;
    }

    public final String getKey() {
        return key;
    }

    /**
     * The configuration item this feature stands for, when one was given as its value.
     */
    public final ConfigItem getConfigItem() {
        return (ConfigItem) value;
    }
}
