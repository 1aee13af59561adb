package com.alnomex.evgenie.notification;

import android.view.View;

final class NotificationMaterialFragmentClosure4 implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  NotificationMaterialFragmentClosure4(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.access$5200(fragment);
  }
}
