package com.alnomex.evgenie.launch;

import android.app.Activity;

import com.alnomex.evgenie.action.ConflictAction;
import com.alnomex.evgenie.model.EvEvent;

/**
 * Opens the conflict resolution screen of an event whose sync brought conflicting revisions,
 * behind the confidentiality lock.
 */
public final class SyncProblemLauncher {

    private final Activity activity;
    private final EvEvent event;

    public SyncProblemLauncher(Activity activity, EvEvent event) {
        this.activity = activity;
        this.event = event;
    }

    public void launch() {
        new ConflictAction(activity, event).requestUnlock();
    }
}
