/*
 * Checks on a background thread whether the fragment's event is marked as conflicting in its
 * device data, then on the UI thread calls access$4600 when it is.
 */
package com.alnomex.evgenie.edition;

import android.os.AsyncTask;

import com.alnomex.evgenie.couchbase.EventStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EventDeviceData;

final class A2Closure89 extends AsyncTask<Object, Object, Object> {
    final EventEditFragment fragment;

    A2Closure89(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        return hasConflict();
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The result is always a Boolean here, since doInBackground returns hasConflict.
        if (((Boolean) result).booleanValue()) {
            EventEditFragment.access$4600(this.fragment);
        }
    }

    /**
     * Returns FALSE when no device data exists for the event id, or when any exception is thrown,
     * which is logged; otherwise returns the record's isConflict value.
     */
    private Boolean hasConflict() {
        Boolean hasConflict = Boolean.FALSE;
        try {
            new EventStore();
            DataAccess.getInstance();
            EventDeviceData event = DataAccess.getEventDeviceData(this.fragment.event.getId());
            if (event != null) {
                hasConflict = Boolean.valueOf(event.isConflict());
            }
        } catch (Exception e) {
            EventEditFragment.logger.error(e.getMessage(), e);
        }
        return hasConflict;
    }
}
