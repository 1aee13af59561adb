/*
 * RepeatingTask run on the given handler whose doWork and onPreRun do nothing; its onPostRun hook
 * refreshes the activity's sync flags and then its sync services menu.
 */
package com.alnomex.evgenie.mainView;

import android.os.Handler;

import com.alnomex.evgenie.RepeatingTask;

final class SyncStateRefreshTask
        extends RepeatingTask {
    final MainViewMaterialActivity activity;

    SyncStateRefreshTask(MainViewMaterialActivity activity, Handler handler) {
        super(handler, 30, 15);
        this.activity = activity;
    }

    @Override
    protected final void doWork() {
    }

    @Override
    protected final void onPostRun() {
        activity.refreshSyncFlags();
        activity.refreshSyncServicesMenu();
    }

    @Override
    protected final void onPreRun() {
    }
}
