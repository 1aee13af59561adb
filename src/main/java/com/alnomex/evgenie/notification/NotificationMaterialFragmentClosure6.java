package com.alnomex.evgenie.notification;

import android.view.View;

final class NotificationMaterialFragmentClosure6 implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  NotificationMaterialFragmentClosure6(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.access$3500(fragment, false);
  }
}
