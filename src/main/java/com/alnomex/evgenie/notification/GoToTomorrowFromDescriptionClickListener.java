package com.alnomex.evgenie.notification;

import android.view.View;

final class GoToTomorrowFromDescriptionClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  GoToTomorrowFromDescriptionClickListener(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.selectTomorrow(fragment);
  }
}
