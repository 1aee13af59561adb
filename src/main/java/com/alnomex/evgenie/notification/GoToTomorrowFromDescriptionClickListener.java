/*
 * Click handler that calls NotificationMaterialFragment.selectTomorrow on the stored fragment;
 * GoToTomorrowFromTitleClickListener makes exactly the same call.
 */
package com.alnomex.evgenie.notification;

import android.view.View;

final class GoToTomorrowFromDescriptionClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  GoToTomorrowFromDescriptionClickListener(NotificationMaterialFragment notificationFragment)
  {
    fragment = notificationFragment;
  }

  @Override
  public final void onClick(View v)
  {
    NotificationMaterialFragment.selectTomorrow(fragment);
  }
}
