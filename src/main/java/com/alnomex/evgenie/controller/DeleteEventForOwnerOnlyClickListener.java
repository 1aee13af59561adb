/*
 * Dialog button handler that deletes the event by id through
 * EventNativeController.deleteEventWithCallback, passing the controller, activity and completion
 * callback, and then dismisses the dialog.
 */
package com.alnomex.evgenie.controller;

import android.app.Activity;
import android.content.DialogInterface;

import com.alnomex.evgenie.model.EvEvent;

final class DeleteEventForOwnerOnlyClickListener implements DialogInterface.OnClickListener
{
    final EventNativeController.CompletionCallback callback;
    final Activity activity;
    final EvEvent event;
    final EventNativeController controller;
    
    DeleteEventForOwnerOnlyClickListener(EventNativeController controller,
            EvEvent event,
            Activity activity,
            EventNativeController.CompletionCallback callback)
    {
        this.controller = controller;
        this.event = event;
        this.activity = activity;
        this.callback = callback;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // The delete is started before the dismiss; when the callback fires is up to
        // deleteEventWithCallback.
        EventNativeController.deleteEventWithCallback(this.controller, event.getId(), activity, callback);
        dialog.dismiss();
    }
}
