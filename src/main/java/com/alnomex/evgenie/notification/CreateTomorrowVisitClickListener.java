package com.alnomex.evgenie.notification;

import android.view.View;

final class CreateTomorrowVisitClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  CreateTomorrowVisitClickListener(NotificationMaterialFragment paramNotificationMaterialFragment)
  {
    fragment = paramNotificationMaterialFragment;
  }

  @Override
  public final void onClick(View paramView)
  {
    NotificationMaterialFragment.createVisit(fragment, true);
  }
}
