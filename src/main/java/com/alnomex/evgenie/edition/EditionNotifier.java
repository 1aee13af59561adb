package com.alnomex.evgenie.edition;

import java.util.Observable;

/**
 * A single, process-wide Observable used to broadcast that an edition changed.
 */
public final class EditionNotifier extends Observable {

    /**
     * Static {@link EditionNotifier} instance
     */
    private static EditionNotifier instance;

    static {
        instance = new EditionNotifier();
    }

    /**
     * Private constructor to prevent directly instantiation.
     */
    private EditionNotifier() {
    }

    /**
     *
     * @return Static instance of {@link EditionNotifier}
     */
    public static EditionNotifier getInstance() {
        return instance;
    }

    /**
     * Notify that Edition has changed
     */
    public synchronized void notifyEditionChanged() {
        // notifyObservers only notifies when the changed flag is set, and it then clears the flag,
        // so it has to be set again on every call.
        this.setChanged();
        this.notifyObservers();
    }

}
