package com.alnomex.evgenie.notification;

import android.view.View;

final class NotificationMaterialFragmentClosure9 implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  NotificationMaterialFragmentClosure9(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.access$5300(fragment);
  }
}
