package com.alnomex.evgenie.notification;

import android.view.View;

final class GoToTodayFromTitleClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  GoToTodayFromTitleClickListener(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.selectToday(fragment);
  }
}
