/*
 * Click handler that calls NotificationMaterialFragment.createVisit on the stored fragment with
 * true, where the today variant passes false.
 */
package com.alnomex.evgenie.notification;

import android.view.View;

final class CreateTomorrowVisitClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  CreateTomorrowVisitClickListener(NotificationMaterialFragment notificationFragment)
  {
    fragment = notificationFragment;
  }

  @Override
  public final void onClick(View v)
  {
    NotificationMaterialFragment.createVisit(fragment, true);
  }
}
