package com.alnomex.evgenie.launch;

import android.app.Activity;

import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.model.EvEvent;

/**
 * Opens an event in its detail screen from outside the calendar (a notification): prepare() builds
 * the consult action, naming the screen it is opened from when one is given, and launch() runs it
 * behind the confidentiality lock.
 */
public final class EventLauncher {

    private final Activity activity;
    private final EvEvent event;
    private final String activityName;
    private ConsultEventAction action;

    public EventLauncher(Activity activity, EvEvent event) {
        this(activity, event, null);
    }

    public EventLauncher(Activity activity, EvEvent event, String activityName) {
        this.activity = activity;
        this.event = event;
        this.activityName = activityName;
    }

    public void prepare() {
        action = activityName == null
                ? new ConsultEventAction(activity, event)
                : new ConsultEventAction(activity, event, activityName);
    }

    public void launch() {
        if (action == null) {
            prepare();
        }
        action.requestUnlock();
    }
}
