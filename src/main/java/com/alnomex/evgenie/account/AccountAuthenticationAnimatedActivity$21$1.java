package com.alnomex.evgenie.account;

import android.content.DialogInterface;

/**
 * OK handler after a successful registration; it starts the welcome animation with both flags
 * true.
 */
final class AccountAuthenticationAnimatedActivity$21$1
  implements DialogInterface.OnClickListener
{
  final AccountAuthenticationAnimatedActivity$21 task;
  
  AccountAuthenticationAnimatedActivity$21$1(AccountAuthenticationAnimatedActivity$21 task)
  {
    this.task = task;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.task.activity.startWelcomeAnimation(true, true);
  }
}
