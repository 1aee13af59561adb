/*
 * Dialog button handler for the account-created dialog. It calls startWelcomeAnimation with true
 * for both flags, through the task's activity.
 */
package com.alnomex.evgenie.account;

import android.content.DialogInterface;

final class ShowLoginAfterRegistrationClickListener
  implements DialogInterface.OnClickListener
{
  final CreateAccountTask task;
  
  ShowLoginAfterRegistrationClickListener(CreateAccountTask task)
  {
    this.task = task;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.task.activity.startWelcomeAnimation(true, true);
  }
}
