package com.alnomex.evgenie.notification;

import android.view.View;

final class GoToTomorrowFromTitleClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  GoToTomorrowFromTitleClickListener(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.selectTomorrow(fragment);
  }
}
