/*
 * Click handler that calls NotificationMaterialFragment.selectToday on the stored fragment;
 * GoToTodayFromTitleClickListener makes exactly the same call.
 */
package com.alnomex.evgenie.notification;

import android.view.View;

final class GoToTodayFromSubtitleClickListener implements View.OnClickListener
{
  final NotificationMaterialFragment fragment;

  GoToTodayFromSubtitleClickListener(NotificationMaterialFragment notificationFragment)
  {
    fragment = notificationFragment;
  }

  @Override
  public final void onClick(View v)
  {
    NotificationMaterialFragment.selectToday(fragment);
  }
}
