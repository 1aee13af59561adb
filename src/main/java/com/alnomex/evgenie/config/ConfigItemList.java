/*
 * Ordered collection of configuration items with a lookup by value kept beside it. items holds
 * every item in order, while itemsByValue holds one item per value. add, insert, removeAt and
 * clear update both structures together. setDefault marks one value as the default and saves each
 * item through DataAccess.
 */
package com.alnomex.evgenie.config;

import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigItemList<T extends ConfigItem> implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(ConfigItemList.class);

    protected ArrayList<T> items;
    /**
     * With duplicate values the later-added item takes the map entry, and the earlier one stays
     * reachable only by position.
     */
    protected HashMap<String, T> itemsByValue;

    protected ConfigItemList() {
        items = new ArrayList<T>();
        itemsByValue = new HashMap<String, T>();
    }

    public final T getItem(int position) {
        return items.get(position);
    }

    public T getByValue(String value) {
        return itemsByValue.get(value);
    }

    public final void add(T item) {
        // A position of 0 or less counts as unset and is replaced by the current size: adding to a
        // list of 3 sets position 3.
        if (item.getPosition() <= 0)
            item.setPosition(items.size());

        items.add(item);
        itemsByValue.put(item.getValue(), item);
    }

    /**
     * Unlike add, this leaves the item's stored position as it is.
     */
    public final void insert(int position, T item) {
        items.add(position, item);
        itemsByValue.put(item.getValue(), item);
    }

    public final void removeAt(int position) {
        T item = items.remove(position);
        // The map entry is changed only when it points at the removed object. The loop then puts
        // each remaining item with that value, so the last one in list order ends up mapped.
        if (itemsByValue.get(item.getValue()) == item) {
            itemsByValue.remove(item.getValue());
            // A remaining item with the same value takes the lookup entry.
            for (T other : items)
                if (GeneralUtils.equalsNullSafe(item.getValue(), other.getValue()))
                    itemsByValue.put(other.getValue(), other);
        }
    }

    public final int size() {
        return items.size();
    }

    /**
     * value must be non-null, since equals is called on it. Every item is saved, not only those
     * whose flag changes, with one DataAccess call per item.
     */
    public final void setDefault(String value) {
        for (int i = 0; i < items.size(); i++) {
            T item = getItem(i);

            if (value.equals(item.getValue()))
                item.setDefault(true);
            else
                item.setDefault(false);

            DataAccess.getInstance();
            DataAccess.saveConfigItem(item);
        }
    }

    /**
     * Returns the value of the first default in list order, or null when none is marked.
     */
    public final String getDefaultValue() {
        for (int i = 0; i < items.size(); i++) {
            T item = getItem(i);
            if (item.isDefault())
                return item.getValue();
        }
        return null;
    }

    public final void clear() {
        items.clear();
        itemsByValue.clear();
    }
}
