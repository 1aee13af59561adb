/*
 * Background task that deletes the locally stored data of the fragment's event, reading the event
 * id when the task runs rather than when it is created.
 */
package com.alnomex.evgenie.edition;

import android.os.AsyncTask;

import com.alnomex.evgenie.data.DataAccess;

final class PurgeLocalDataTask extends AsyncTask<Object, Object, Object> {
    final EventEditFragment fragment;

    PurgeLocalDataTask(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        DataAccess.getInstance();
        DataAccess.purgeLocalData(this.fragment.event.getId());
        return null;
    }
}
