/*
 * Nature entry of the event configuration: a ConfigItem tagged "nature" both for label resource
 * keys and for the stored configType. Its constructors pass straight through to ConfigItem.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;
import java.util.Map;

public class ConfigEventNature extends ConfigItem implements Serializable {
    final static String TAG = "nature";

    public ConfigEventNature() {
    }

    public ConfigEventNature(String value, int color) {
        super(value, color);
    }

    public ConfigEventNature(ConfigEventNature value) {
        super(value);
    }

    public ConfigEventNature(Map<String, Object> map) {
        super(map);
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    @Override
    public String getItemTagName() {
        return "nature";
    }
}
