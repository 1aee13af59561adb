package com.alnomex.evgenie.notification;

import android.view.View;

final class CreateTodayVisitClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  CreateTodayVisitClickListener(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.createVisit(fragment, false);
  }
}
