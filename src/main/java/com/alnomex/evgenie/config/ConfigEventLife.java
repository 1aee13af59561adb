/*
 * Life entry of the event configuration: a ConfigItem tagged "life" both for label resource keys
 * and for the stored configType. Its constructors pass straight through to ConfigItem.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;
import java.util.Map;

public class ConfigEventLife extends ConfigItem implements Serializable {
    final static String TAG = "life";

    public ConfigEventLife() {
    }

    public ConfigEventLife(String value, int color) {
        super(value, color);
    }

    public ConfigEventLife(ConfigEventLife value) {
        super(value);
    }

    public ConfigEventLife(Map<String, Object> map) {
        super(map);
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    @Override
    public String getItemTagName() {
        return "life";
    }
}
