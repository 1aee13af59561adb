/*
 * Forwards a tap on a row to the adapter's openNotification, passing the notification it was built
 * with, so each row needs its own instance.
 */
package com.alnomex.evgenie.notification;

import android.view.View;

import com.alnomex.evgenie.model.EvEventNotification;

/**
 * A tap on a row's surface opens its notification.
 */
final class NotificationClickListener implements View.OnClickListener
{
  final NotificationAdapter adapter;
  final EvEventNotification notification;

  NotificationClickListener(NotificationAdapter adapter, EvEventNotification notification)
  {
    this.adapter = adapter;
    this.notification = notification;
  }

  @Override
  public final void onClick(View view)
  {
    adapter.openNotification(notification);
  }
}
