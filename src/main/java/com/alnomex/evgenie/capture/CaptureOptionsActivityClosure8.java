/*
 * Keeps the activity's selectedEvent in step with the event spinner. It does this by reading the
 * event at the chosen position from the adapter.
 */
package com.alnomex.evgenie.capture;

import com.rey.material.widget.Spinner;
import com.alnomex.evgenie.model.EvEvent;

final class CaptureOptionsActivityClosure8
    implements Spinner.OnItemSelectedListener
{
    final CaptureOptionsActivity activity;
    final EventSpinnerAdapter eventAdapter;

    CaptureOptionsActivityClosure8(CaptureOptionsActivity activity, EventSpinnerAdapter eventAdapter)
    {
        this.activity = activity;
        this.eventAdapter = eventAdapter;
    }

    @Override
    public final void onItemSelected(Spinner parent, android.view.View view, int position, long id)
    {
        EvEvent event = this.eventAdapter.getEvent(position);
        // A null entry leaves the previous selection in place. A position outside the list would
        // throw from List.get inside getEvent instead.
        if (event != null)
            this.activity.selectedEvent = event;
    }
}
