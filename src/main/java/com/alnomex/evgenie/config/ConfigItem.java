/*
 * Base for configuration entries: each item is a CouchbaseDocument whose fields (value, label,
 * color, position, flags, configType) are map entries read and written through get and put.
 * Subclasses supply two tag names: getTagName feeds the resource key that localizes labels, and
 * getItemTagName becomes the stored configType. The map constructor keeps the map's contents as
 * they are, while every other constructor first applies defaults through the no-argument
 * constructor. Colors are kept as 24-bit RGB. Equality against a map compares only a chosen set of
 * document fields.
 */
package com.alnomex.evgenie.config;

import com.alnomex.evgenie.model.CouchbaseDocument;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigItem extends CouchbaseDocument implements Serializable, Cloneable {
    public static final String DOC_TYPE = "ConfigItem";
    public static final String DOC_TYPE_INITIAL = "InitialConfigItem";
    public static String KEY_CONFIG_TYPE = "configType";
    public static final String KEY_POSITION = "position";
    public static final String KEY_REMOVABLE = "removable";
    private static final String KEY_VALUE = "value";
    private static final String KEY_LABEL = "label";
    private static final String KEY_COLOR = "color";
    private static final String KEY_DEFAULT_COLOR = "defaultColor";
    private static final String KEY_IS_DEFAULT = "isDefault";

    private static final Logger logger = LoggerFactory.getLogger(ConfigItem.class);

    /**
     * Defaults for a new item: removable, value editable, not the default, and typed with the
     * subclass's item tag. getItemTagName is called before subclass constructors run, which works
     * because each subclass here returns a constant string.
     */
    public ConfigItem() {
        setRemovable(true);
        setValueEditable(true);
        setDefault(false);
        setConfigType(this.getItemTagName());
        setCreatorData();

        setDocType(DOC_TYPE);
    }

    public ConfigItem(String value, int color) {
        this();
        setValue(value);
        setColor(color);
    }

    /**
     * Copies through the setters, so a subclass that overrides setValue reacts to the copied
     * value. The label copied is whatever item.getLabel() returns, which may already be a
     * localized string.
     */
    public ConfigItem(ConfigItem item) {
        this();
        setValue(item.getValue());
        setColor(item.getColor());
        setLabel(item.getLabel());
        setDefault(item.isDefault());
        setRemovable(item.isRemovable());
        setValueEditable(item.isValueEditable());
    }

    public ConfigItem(String value, int color, boolean removable, boolean valueEditable) {
        this();
        setValue(value);
        setColor(color);
        setRemovable(removable);
        setValueEditable(valueEditable);
        setDefault(false);
        setConfigType(this.getItemTagName());
    }

    public ConfigItem(String value, int color, String label, boolean removable, boolean valueEditable, boolean isDefault) {
        this();
        setValue(value);
        setColor(color);
        setLabel(label);
        setDefault(isDefault);
        setRemovable(removable);
        setValueEditable(valueEditable);
        setConfigType(this.getItemTagName());
    }

    /**
     * Hands the map to CouchbaseDocument and applies none of the defaults above. Flags missing
     * from the map therefore read as false, and a missing position reads as 0.
     */
    public ConfigItem(Map<String, Object> map) {
        super(map);
    }

    public String getValue() {
        return (String) get(KEY_VALUE);
    }

    public void setValue(String value) {
        put(KEY_VALUE, value);
    }

    /**
     * Falls back to the stored default color, and then to white 0xFFFFFF, when no color is stored.
     */
    public int getColor() {
        Integer color = _getColor(KEY_COLOR);
        if (color == null)
            color = getDefaultColor();
        return color;
    }

    /**
     * Sets the top alpha byte: 0x00FF00 becomes 0xFF00FF00.
     */
    public int getOpaqueDefaultColor() {
        return 0xff000000 | getDefaultColor();
    }

    public int getDefaultColor() {
        Integer color = _getColor(KEY_DEFAULT_COLOR);
        if (color == null)
            color = 0xFFFFFF;
        return color;
    }

    /**
     * Returns the stored color as an Integer, or null. A Double found under the key is truncated
     * to int and written back, so later reads see an Integer. A color written back this way goes
     * through setColor and is masked.
     */
    private Integer _getColor(String key) {
        Object _color = get(key);
        if (_color != null) {
            if (_color instanceof Double) {
                int newColor = ((Double) _color).intValue();
                //Auto-upgrade color to int
                if (KEY_COLOR.equals(key))
                    setColor(newColor);
                else
                    put(key, newColor);
                _color = newColor;
            } else {
                _color = (Integer) _color;
            }
        }
        return (Integer) _color;
    }

    public int getOpaqueColor() {
        return 0xff000000 | getColor();
    }

    public void setColor(int color) {
        // Only the low 24 bits are kept: 0x80FF0000 is stored as 0xFF0000. Alpha is added back
        // only by the opaque getters.
        color = 0xffffff & color;
        put(KEY_COLOR, color);
    }

    /**
     * Precedence runs resource string first, then stored label, then raw value. For a type item
     * with value "Meeting" the key looked up is "__config_type_Meeting". A failed lookup is logged
     * and the earlier choice is kept.
     */
    public String getLabel() {
        String localizedValue = (String) get(KEY_LABEL);

        if (localizedValue == null)
            localizedValue = getValue();

        try {
            String _localizedValue = ResourceFacade.getString("__config_" + this.getTagName() + "_" + this.getValue());
            if (_localizedValue != null) {
                localizedValue = _localizedValue;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return localizedValue;
    }

    /**
     * An empty string is ignored, so it cannot hide the value fallback in getLabel. Any other
     * argument, null included, is passed to put.
     */
    public void setLabel(String label) {
        if (!("".equals(label))) {
            put(KEY_LABEL, label);
        }
    }

    /**
     * As with isValueEditable and isDefault, an absent key reads as false.
     */
    public boolean isRemovable() {
        Object result = get(KEY_REMOVABLE);
        return result != null ? ((Boolean) result).booleanValue() : false;
    }

    public void setRemovable(boolean removable) {
        put(KEY_REMOVABLE, removable);
    }

    public boolean isValueEditable() {
        Object result = get("valueEditable");
        return result != null ? ((Boolean) result).booleanValue() : false;
    }

    public void setValueEditable(boolean valueEditable) {
        put("valueEditable", valueEditable);
    }

    public boolean isDefault() {
        Object result = get(KEY_IS_DEFAULT);
        return result != null ? ((Boolean) result).booleanValue() : false;
    }

    public void setDefault(boolean isDefault) {
        put(KEY_IS_DEFAULT, isDefault);
    }

    /**
     * Forms the middle of the resource key that getLabel builds.
     */
    public abstract String getTagName();

    public String getConfigType() {
        return (String) this.get(KEY_CONFIG_TYPE);
    }

    public void setConfigType(String configType) {
        this.put(KEY_CONFIG_TYPE, configType);
    }

    @Override
    public void setDocType(String docType) {
        super.setDocType(docType);
    }

    @Override
    public Object clone() {
        return super.clone();
    }

    /**
     * Stored as configType by the constructors, and called from within ConfigItem's own
     * constructor.
     */
    public abstract String getItemTagName();

    @Override
    public String toString() {
        return this.getLabel();
    }

    public void setPosition(int position) {
        put(KEY_POSITION, position);
    }

    /**
     * An absent position reads as 0, which ConfigItemList.add treats as unset.
     */
    public int getPosition() {
        Object result = get(KEY_POSITION);
        return (result != null) ? ((Integer) result).intValue() : 0;
    }

    /**
     * Null-tolerant form of getLabel that gives the empty string when there is no item.
     */
    public static String getLocalizedLabel(ConfigItem item) {
        if (item == null)
            return "";
        return item.getLabel();
    }

    /**
     * Against a Map, equality checks docType and _id (each only when this item's own is non-null),
     * then color, position, isDefault and the raw stored label; other fields are ignored. A
     * non-map argument, or any exception along the way, falls back to the inherited equals.
     */
    @Override
    public boolean equals(Object other) {
        try {
            if (other instanceof Map) {
                Map otherMap = (Map) other;

                String otherDocType = (String) otherMap.get("docType");
                if (getDocType() != null && !getDocType().equals(otherDocType))
                    return false;

                String otherId = (String) otherMap.get("_id");
                if (getId() != null && !getId().equals(otherId))
                    return false;

                // The other map's color and position are parsed from their text form, and a value
                // that fails to parse is logged and compared unconverted. A missing entry never
                // matches, because this side is always a number.
                Object _color2 = otherMap.get("color");
                if (_color2 != null)
                    try {
                        _color2 = Integer.valueOf(_color2.toString());
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                if (!Integer.valueOf(this.getColor()).equals(_color2))
                    return false;

                Object position2 = otherMap.get("position");
                if (position2 != null)
                    try {
                        position2 = Integer.valueOf(position2.toString());
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                if (!Integer.valueOf(this.getPosition()).equals(position2))
                    return false;

                // A missing isDefault in the other map never matches, since this side is always a
                // Boolean.
                Boolean default2 = (Boolean) otherMap.get("isDefault");
                if (!Boolean.valueOf(this.isDefault()).equals(default2))
                    return false;

                String otherLabel = (String) otherMap.get(KEY_LABEL);

                // Compares the stored label, not the result of getLabel, so resource strings play
                // no part.
                String myLabel = (String) get("label");
                if (myLabel != null) {
                    if (!myLabel.equals(otherLabel)) {
                        return false;
                    }
                } else if (otherLabel != null) {
                    return false;
                }

                return true; //Ignore other fields
            } else {
                return super.equals(other);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return super.equals(other);
        }
    }
}
