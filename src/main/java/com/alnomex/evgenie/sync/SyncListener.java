/*
 * Declares the calls of a sync participant: start, stop, reset, clear, a syncing flag and a
 * state-change callback.
 */
package com.alnomex.evgenie.sync;

import java.util.Observable;

public interface SyncListener {

    public void startSync();
    public void stopSync();

    public void resetSync();
    public void clearSync();

    public boolean isSyncing();
    public void setSyncing(boolean syncing);

    public void onSyncStateChanged();

    // Marks itself changed and notifies all registered observers
    final class ObservableNotifier extends Observable {
        final void notifyStateChanged() {
            // Observable.notifyObservers does nothing unless setChanged ran first.
            setChanged();
            notifyObservers();
        }
    }

}
