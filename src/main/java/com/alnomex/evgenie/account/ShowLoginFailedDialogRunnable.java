/*
 * LoginTask.onPostExecute calls run directly on the UI thread when the backend-synced flag is set
 * and the login is not silent. It builds an AlertDialog from string resources, with two buttons,
 * and shows it.
 */
package com.alnomex.evgenie.account;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.alnomex.evgenie.account.manager.AccountNativeController;
import com.alnomex.evgenie.app.R;

/**
 * Shows a login failure dialog: retry closes it, the negative button opens password recovery.
 */
final class ShowLoginFailedDialogRunnable
  implements Runnable
{
  final AccountAuthenticationAnimatedActivity activity;
  
  ShowLoginFailedDialogRunnable(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    try
    {
      String title = this.activity.getResources().getString(R.string.account_login_failed);
      String message = this.activity.getResources().getString(R.string.account_login_failed_msg);
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      builder.setTitle(title);
      builder.setMessage(message);
      // Null listener means try again just dismisses the dialog.
      builder.setPositiveButton(this.activity.getResources().getString(R.string.try_again), null);
      builder.setNegativeButton(this.activity.getResources().getString(R.string.reset_dialog_title), new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // The anonymous listener reads the enclosing runnable's activity field, so recovery
          // starts from the login screen; the dialog is then dismissed explicitly.
          AccountNativeController.showPasswordRecovery(activity);
          dialog.dismiss();
        }
      });
      builder.show();
      return;
    }
    catch (Exception exception)
    {
      // Any failure while building or showing the dialog is only logged, so the caller's UI thread
      // keeps running.
      AccountAuthenticationAnimatedActivity.LOG.error(exception.getMessage(), exception);
    }
  }
}
