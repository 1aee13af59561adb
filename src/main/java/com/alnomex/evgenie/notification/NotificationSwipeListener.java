package com.alnomex.evgenie.notification;

import com.daimajia.swipe.SwipeLayout;

/**
 * Follows a row's swipe: when the row opens the front view slides aside over the actions, when it
 * closes it slides back.
 */
final class NotificationSwipeListener implements SwipeLayout.SwipeListener
{
  final NotificationAdapter adapter;

  NotificationSwipeListener(NotificationAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public final void onStartOpen(SwipeLayout layout) {}

  @Override
  public final void onOpen(SwipeLayout layout)
  {
    adapter.openSwipe(layout);
  }

  @Override
  public final void onStartClose(SwipeLayout layout) {}

  @Override
  public final void onClose(SwipeLayout layout)
  {
    adapter.closeSwipe(layout);
  }

  @Override
  public final void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {}

  @Override
  public final void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}
}
