/*
 * Type entry of the event configuration: a ConfigItem tagged "type" both for label resource keys
 * and for the stored configType. Its constructors pass straight through to ConfigItem.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;
import java.util.Map;

public class ConfigEventType extends ConfigItem implements Serializable {
    final static String TAG = "type";

    public ConfigEventType() {
    }

    public ConfigEventType(String value, int color) {
        super(value, color);
    }

    public ConfigEventType(ConfigEventType value) {
        super(value);
    }

    public ConfigEventType(Map<String, Object> map) {
        super(map);
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    @Override
    public String getItemTagName() {
        return "type";
    }
}
