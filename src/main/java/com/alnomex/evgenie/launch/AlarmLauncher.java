package com.alnomex.evgenie.launch;

import android.app.Activity;

import com.alnomex.evgenie.action.LifecycleAction;
import com.alnomex.evgenie.model.EvEvent;

/**
 * Opens the lifecycle screen of the event a lifecycle reminder was about, behind the
 * confidentiality lock.
 */
public final class AlarmLauncher {

    private final Activity activity;
    private final EvEvent event;

    public AlarmLauncher(Activity activity, EvEvent event) {
        this.activity = activity;
        this.event = event;
    }

    public void launch() {
        new LifecycleAction(activity, event).requestUnlock();
    }
}
