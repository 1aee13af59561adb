/*
 * List of type items whose lookup by value falls back instead of missing.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;

public final class ConfigEventTypeList extends ConfigItemList implements Serializable {
    @Override
    public final ConfigItem getByValue(String value) {
        return getType(value);
    }

    public final ConfigEventType getType(String value) {
        ConfigEventType type = null;
        // A null value maps to the "None" entry. An unknown value gets a new white
        // ConfigEventType, which is not added to the list, so each call returns a fresh object.
        if (value == null) {
            type = (ConfigEventType) super.getByValue("None");
        } else {
            type = (ConfigEventType) super.getByValue(value);
            if (type == null) {
                type = new ConfigEventType(value, 0xFFFFFF);
            }
        }
        return type;
    }
}
