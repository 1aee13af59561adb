/*
 * Repeating task bound to the main activity. doWork and onPreRun do nothing; after each run
 * onPostRun refreshes visits, then reloads the config and refreshes.
 */
package com.alnomex.evgenie.mainView;

import android.os.Handler;

import com.alnomex.evgenie.RepeatingTask;

final class EventRefreshTask
        extends RepeatingTask {
    final MainViewMaterialActivity activity;

    EventRefreshTask(MainViewMaterialActivity activity, Handler handler) {
        super(handler, 10, 5);
        this.activity = activity;
    }

    @Override
    protected final void doWork() {
    }

    @Override
    protected final void onPostRun() {
        // Visits are refreshed before the config reload and refresh.
        activity.refreshVisits();
        activity.reloadConfigAndRefresh();
    }

    @Override
    protected final void onPreRun() {
    }
}
