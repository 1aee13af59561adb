package com.alnomex.evgenie.notification;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog.Builder;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the static confirmDelete helper and its logger.
 */
public class DeleteEventDialog
{
    private static final Logger logger = LoggerFactory.getLogger(DeleteEventDialog.class);
    
    /**
     * A static helper method that displays a dialog for confirming the deletion
     * of the specified event. If the user selects OK and the deletion is
     * confirmed, the corresponding notification is marked as handled.
     * @param activity The activity from which this dialog is shown.
     * @param event The event that is to be deleted.
     * @param notification The corresponding notification that is marked as
     *                      handled if the event is deleted.
     */
    public static void confirmDelete(
            Activity activity, EvEvent event, EvEventNotification notification)
    {
        // Create builder
        Builder builder = new Builder(activity);

        // Set the confirmation texts
        builder.setTitle(R.string.dialog_confirmation);
        builder.setMessage(R.string.please_confirm_event_deletion_msg);

        // Set OK button behavior
        builder.setPositiveButton(R.string.button_ok,
                  new DialogInterface.OnClickListener()
                  {
                      @Override
                      public final void onClick(DialogInterface dialog, int which)
                      {
                          try
                          {
                              // Deletion is attempted first; the notification is touched only when
                              // deletion succeeds, a notification was given and it is not already
                              // handled, so a null notification still allows deletion and a
                              // handled one is not dismissed twice.
                              if (EventController.confirmDeletion(event) &&
                                  notification != null &&
                                  !notification.isHandled())
                              {
                                  // We confirmed deletion, so mark the notification as handled
                                  notification.setHandled(true);
                                  // The instance is fetched before the static dismiss call, so
                                  // initialisation happens before dismissEventNotification runs.
                                  DataAccess.getInstance();
                                  DataAccess.dismissEventNotification(notification.getId());
                              }
                          }
                          catch(Exception ex)
                          {
                              // Any failure in deletion or dismissal is logged here and not
                              // rethrown, so the dialog closes normally and the user sees no
                              // error.
                              logger.error(ex.getMessage(), ex);
                          }
                      }
                  });

        // Set Cancel button behavior
        builder.setNegativeButton(R.string.dialog_cancel, null);

        // Show the dialog
        builder.show();
    }
}
