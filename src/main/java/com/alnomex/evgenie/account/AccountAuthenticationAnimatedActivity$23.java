/*
 * Click handler that calls startWelcomeAnimation with false for both flags. It is otherwise the
 * same as the handler passing true first.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class AccountAuthenticationAnimatedActivity$23
  implements View.OnClickListener
{
  final AccountAuthenticationAnimatedActivity activity;
  
  AccountAuthenticationAnimatedActivity$23(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.activity.startWelcomeAnimation(false, false);
  }
}
