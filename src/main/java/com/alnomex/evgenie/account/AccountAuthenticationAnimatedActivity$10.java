/*
 * Click handler that passes the activity to its static clearRegisterFields. It holds no state
 * beyond the activity reference it was built with.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class AccountAuthenticationAnimatedActivity$10
  implements View.OnClickListener
{
  final AccountAuthenticationAnimatedActivity activity;
  
  AccountAuthenticationAnimatedActivity$10(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    AccountAuthenticationAnimatedActivity.clearRegisterFields(this.activity);
  }
}
