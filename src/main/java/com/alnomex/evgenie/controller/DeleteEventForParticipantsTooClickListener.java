/*
 * Dialog button handler that deletes the event by id through the controller's deleteEventById,
 * using the stored activity, and then dismisses the dialog. Unlike the owner-only variant, it
 * passes no completion callback.
 */
package com.alnomex.evgenie.controller;

import android.app.Activity;
import android.content.DialogInterface;

import com.alnomex.evgenie.model.EvEvent;

final class DeleteEventForParticipantsTooClickListener implements DialogInterface.OnClickListener
{
    final EvEvent event;
    final Activity activity;
    final EventNativeController controller;
    
    DeleteEventForParticipantsTooClickListener(EventNativeController controller,
            Activity activity,
            EvEvent event)
    {
        this.controller = controller;
        this.activity = activity;
        this.event = event;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        this.controller.deleteEventById(activity, event.getId());
        dialog.dismiss();
    }
}
