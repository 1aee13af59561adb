/*
 * Click handler that calls NotificationMaterialFragment.selectToday on the stored fragment;
 * GoToTodayFromSubtitleClickListener makes exactly the same call.
 */
package com.alnomex.evgenie.notification;

import android.view.View;

final class GoToTodayFromTitleClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  GoToTodayFromTitleClickListener(NotificationMaterialFragment notificationFragment)
  {
    fragment = notificationFragment;
  }

  @Override
  public final void onClick(View v)
  {
    NotificationMaterialFragment.selectToday(fragment);
  }
}
