/*
 * List of life items whose lookup by value falls back instead of missing. A null value maps to the
 * entry stored under "None", and an unknown value yields a new white item that is not added to the
 * list.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;

public final class ConfigEventLifeList extends ConfigItemList implements Serializable {
    @Override
    public final ConfigItem getByValue(String value) {
        return getLife(value, false);
    }

    public final ConfigEventLife getLife(String value) {
        return getLife(value, false);
    }

    /**
     * With ignoreMissing true an unknown value gives null. Otherwise an absent "Weekly", for
     * example, gives a new ConfigEventLife("Weekly", 0xFFFFFF), built afresh on each call.
     */
    public final ConfigEventLife getLife(String value, boolean ignoreMissing) {
        ConfigEventLife life = null;
        if (value == null) {
            life = (ConfigEventLife) super.getByValue("None");
        } else {
            life = (ConfigEventLife) super.getByValue(value);
            if (life == null) {
                if (ignoreMissing) {
                    life = null;
                } else {
                    life = new ConfigEventLife(value, 0xFFFFFF);
                }
            }
        }
        return life;
    }


}
