/*
 * Confidentiality entry of the event configuration: a ConfigItem whose tag name and item tag name
 * are both "confidentiality". Its constructors pass straight through to ConfigItem.
 */
package com.alnomex.evgenie.config;

import java.io.Serializable;
import java.util.Map;

public class ConfigEventConfidentiality extends ConfigItem implements Serializable {
    /**
     * Returned by getTagName, so it forms part of the resource key that ConfigItem.getLabel
     * builds.
     */
    final static String TAG = "confidentiality";

    public ConfigEventConfidentiality() {
    }

    public ConfigEventConfidentiality(String value, int color) {
        super(value, color);
    }

    public ConfigEventConfidentiality(ConfigEventConfidentiality value) {
        super(value);
    }

    public ConfigEventConfidentiality(Map<String, Object> map) {
        super(map);
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    @Override
    public String getItemTagName() {
        return "confidentiality";
    }
}
