package com.alnomex.evgenie.notification;

import android.app.Activity;
import android.content.Intent;

import com.alnomex.evgenie.WrappedFragmentsActivity;

/**
 * Opens the news dashboard (NotificationMaterialFragment) outside the main tabs, in the
 * WrappedFragmentsActivity host that already shows it for "Notifications".
 */
public final class NewsActivity
{
  private NewsActivity() {}

  public static void start(Activity activity)
  {
    Intent intent = new Intent(activity, WrappedFragmentsActivity.class);
    intent.putExtra("com.alnomex.evgenie.ActivityToOpen", "Notifications");
    activity.startActivity(intent);
  }
}
