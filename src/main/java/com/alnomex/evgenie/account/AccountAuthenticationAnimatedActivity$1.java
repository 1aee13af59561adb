/*
 * Click handler that calls the activity's static toggleLayout with false. The handler in
 * AccountAuthenticationAnimatedActivity$12 makes the same call with true.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class AccountAuthenticationAnimatedActivity$1
  implements View.OnClickListener
{
  final AccountAuthenticationAnimatedActivity activity;
  
  AccountAuthenticationAnimatedActivity$1(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    AccountAuthenticationAnimatedActivity.toggleLayout(this.activity, false);
  }
}
