package com.alnomex.evgenie.notification;

import android.view.View;

final class NotificationMaterialFragmentClosure10 implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  NotificationMaterialFragmentClosure10(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.access$5300(fragment);
  }
}
