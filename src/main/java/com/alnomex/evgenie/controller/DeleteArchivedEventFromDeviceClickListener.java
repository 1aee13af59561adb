/*
 * Dialog button handler that removes an archived event through EventController.deleteEvent with
 * false. Unlike the cloud variant, it queues no DeleteEventJob and does not call dismiss itself.
 */
package com.alnomex.evgenie.controller;

import android.content.DialogInterface;

import com.alnomex.evgenie.model.EvEvent;

final class DeleteArchivedEventFromDeviceClickListener implements DialogInterface.OnClickListener
{
    final EvEvent event;
    final EventNativeController controller;
    
    DeleteArchivedEventFromDeviceClickListener(EventNativeController controller, EvEvent event)
    {
        this.controller = controller;
        this.event = event;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        EventController.deleteEvent(event, false);
    }
}
