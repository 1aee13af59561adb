/*
 * Process-wide holder of the five event configuration lists, loaded from DataAccess on the first
 * call to getInstance. All five lists are filled together under the instance lock. A getter whose
 * list has been cleared reloads all five. reset clears the lists and notifies Observable
 * observers, so the next access reads fresh data.
 */
package com.alnomex.evgenie.config;

import com.alnomex.evgenie.data.DataAccess;

import java.io.Serializable;
import java.util.Set;
import java.util.Observable;

public class EventConfigHolder extends Observable implements Serializable, Cloneable {
    private static EventConfigHolder instance;
    ConfigEventTypeList types;
    ConfigEventLifeList lives;
    ConfigEventStateList states;
    ConfigEventNatureList natures;
    ConfigEventConfidentialityList confidentialities;

    /**
     * Replaces every list with a new one, filled in the order the DataAccess sets yield their
     * items. An item with position 0 or less takes the list size at the moment it is added.
     */
    private synchronized void load() {
        DataAccess.getInstance();

        types = new ConfigEventTypeList();
        Set<ConfigItem> _types = DataAccess.getConfigItems(ConfigEventType.class, false);
        for (ConfigItem initialType : _types) {
            types.add((ConfigEventType) initialType);
        }

        lives = new ConfigEventLifeList();
        Set<ConfigItem> _lives = DataAccess.getConfigItems(ConfigEventLife.class, false);
        for (ConfigItem initialLife : _lives) {
            lives.add((ConfigEventLife) initialLife);
        }

        states = new ConfigEventStateList();
        Set<ConfigItem> _states = DataAccess.getConfigItems(ConfigEventState.class, false);
        for (ConfigItem initialState : _states) {
            states.add((ConfigEventState) initialState);
        }

        natures = new ConfigEventNatureList();
        Set<ConfigItem> _natures = DataAccess.getConfigItems(ConfigEventNature.class, false);
        for (ConfigItem initialNature : _natures) {
            natures.add((ConfigEventNature) initialNature);
        }

        confidentialities = new ConfigEventConfidentialityList();
        Set<ConfigItem> _confidentialities = DataAccess.getConfigItems(ConfigEventConfidentiality.class, false);
        for (ConfigItem initialConfidentiality : _confidentialities) {
            confidentialities.add((ConfigEventConfidentiality) initialConfidentiality);
        }
    }

    /**
     * Locks on the class, so only one thread creates and loads the instance; load then takes the
     * instance lock as well.
     */
    synchronized public static EventConfigHolder getInstance() {
        if (instance == null) {
            instance = new EventConfigHolder();
            instance.load();
        }
        return instance;
    }

    public final ConfigEventTypeList getTypes() {
        // Guards the null check, the load and the read of the field, so a concurrent reset cannot
        // make this return null.
        synchronized (this) {
            // A missing list triggers load, which rebuilds all five lists, not just this one.
            if (types == null) load();
            return types;
        }
    }

    public final ConfigEventLifeList getLives() {
        synchronized (this) {
            if (lives == null) load();
            return lives;
        }
    }

    public final ConfigEventStateList getStates() {
        synchronized (this) {
            if (states == null) load();
            return states;
        }
    }

    public final ConfigEventNatureList getNatures() {
        synchronized (this) {
            if (natures == null) load();
            return natures;
        }
    }

    public final ConfigEventConfidentialityList getConfidentialities() {
        synchronized (this) {
            if (confidentialities == null) load();
            return confidentialities;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Nulls the lists under the instance lock; the next getter reloads from DataAccess. Observers
     * receive the class object as the argument.
     */
    public final void reset() {
        synchronized (this) {
            lives = null;
            confidentialities = null;
            natures = null;
            states = null;
            types = null;
            // setChanged is needed inside the lock, or notifyObservers would send nothing.
            // Notification runs after the lock is released, so observer callbacks can call the
            // getters.
            setChanged();
        }
        notifyObservers(EventConfigHolder.class);
    }

    /**
     * Package-private, so code outside the package reaches the holder only through getInstance.
     */
    EventConfigHolder() {
    }
}
