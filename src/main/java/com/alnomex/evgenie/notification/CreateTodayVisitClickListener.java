/*
 * Click handler that calls NotificationMaterialFragment.createVisit on the stored fragment with
 * false; the tomorrow variant passes true instead.
 */
package com.alnomex.evgenie.notification;

import android.view.View;

final class CreateTodayVisitClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  CreateTodayVisitClickListener(NotificationMaterialFragment notificationFragment)
  {
    fragment = notificationFragment;
  }

  @Override
  public final void onClick(View v)
  {
    NotificationMaterialFragment.createVisit(fragment, false);
  }
}
