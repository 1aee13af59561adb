/*
 * List of nature items whose lookup by value adds one alias on top of the plain map lookup in
 * ConfigItemList.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;

public final class ConfigEventNatureList extends ConfigItemList implements Serializable {
    @Override
    public final ConfigItem getByValue(String value) {
        return getNature(value);
    }

    public final ConfigEventNature getNature(String value) {
        ConfigEventNature nature = (ConfigEventNature) super.getByValue(value);
        if (nature == null) {
            // A missing "Simple" falls back to the "Unattended" entry; any other miss returns
            // null.
            if ("Simple".equals(value)) {
                nature = (ConfigEventNature) super.getByValue("Unattended");
            }
        }

        return nature;
    }
}
