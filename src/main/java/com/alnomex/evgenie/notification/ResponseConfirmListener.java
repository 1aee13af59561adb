package com.alnomex.evgenie.notification;

import android.content.DialogInterface;

import com.alnomex.evgenie.model.EvEventNotification;

/**
 * OK in the response dialog sends the picked answer for the notification's invitation.
 */
final class ResponseConfirmListener implements DialogInterface.OnClickListener
{
  final NotificationAdapter adapter;
  final EvEventNotification notification;

  ResponseConfirmListener(NotificationAdapter adapter, EvEventNotification notification)
  {
    this.adapter = adapter;
    this.notification = notification;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    adapter.sendResponse(notification);
  }
}
