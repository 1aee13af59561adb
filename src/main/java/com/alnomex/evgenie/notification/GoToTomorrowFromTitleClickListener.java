/*
 * Click handler that calls NotificationMaterialFragment.selectTomorrow on the stored fragment;
 * GoToTomorrowFromDescriptionClickListener makes exactly the same call.
 */
package com.alnomex.evgenie.notification;

import android.view.View;

final class GoToTomorrowFromTitleClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  GoToTomorrowFromTitleClickListener(NotificationMaterialFragment notificationFragment)
  {
    fragment = notificationFragment;
  }

  @Override
  public final void onClick(View v)
  {
    NotificationMaterialFragment.selectTomorrow(fragment);
  }
}
