/*
 * Click handler that calls startWelcomeAnimation on the activity with true and false. It does
 * nothing else with the click.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class AccountAuthenticationAnimatedActivity$2
  implements View.OnClickListener
{
  final AccountAuthenticationAnimatedActivity activity;
  
  AccountAuthenticationAnimatedActivity$2(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.activity.startWelcomeAnimation(true, false);
  }
}
