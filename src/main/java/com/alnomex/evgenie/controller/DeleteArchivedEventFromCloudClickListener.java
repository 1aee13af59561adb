/*
 * Dialog button handler that deletes an archived event through EventController, queues a
 * DeleteEventJob for the same event in the background job cache, and then closes the dialog.
 */
package com.alnomex.evgenie.controller;

import android.content.DialogInterface;

import com.alnomex.evgenie.model.EvEvent;

final class DeleteArchivedEventFromCloudClickListener implements DialogInterface.OnClickListener
{
    final EvEvent event;
    final EventNativeController controller;

    DeleteArchivedEventFromCloudClickListener(EventNativeController controller, EvEvent e)
    {
        this.controller = controller;
        this.event = e;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        EventController.deleteEvent(event, false);

        // DeleteEventJob is an inner class of the controller, so it is created through the
        // controller instance.
        AppCacheHolder.getInstance().getCache().addJobInBackground(controller.new DeleteEventJob(event));

        dialog.dismiss();
    }
}
