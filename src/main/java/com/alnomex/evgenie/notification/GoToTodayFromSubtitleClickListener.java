package com.alnomex.evgenie.notification;

import android.view.View;

final class GoToTodayFromSubtitleClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  GoToTodayFromSubtitleClickListener(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.selectToday(fragment);
  }
}
