/*
 * Cancel handler for the response dialog: it clears the adapter's pendingResponse, the answer
 * ResponseChoiceListener stores on each pick, then dismisses the dialog.
 */
package com.alnomex.evgenie.notification;

import android.content.DialogInterface;

/**
 * Cancel in the response dialog forgets the picked answer.
 */
final class ResponseCancelListener implements DialogInterface.OnClickListener
{
  final NotificationAdapter adapter;

  ResponseCancelListener(NotificationAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    adapter.pendingResponse = null;
    dialog.dismiss();
  }
}
