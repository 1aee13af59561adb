/*
 * Click handler that calls the activity's static toggleLayout with true. The handler in
 * AccountAuthenticationAnimatedActivity$1 makes the same call with false.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class AccountAuthenticationAnimatedActivity$12
  implements View.OnClickListener
{
  final AccountAuthenticationAnimatedActivity activity;
  
  AccountAuthenticationAnimatedActivity$12(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    AccountAuthenticationAnimatedActivity.toggleLayout(this.activity, true);
  }
}
