package com.alnomex.evgenie.account;

import android.view.View;

import com.alnomex.evgenie.app.R;

/**
 * Click handler marking the nickname as taken: it opens the field's suggestion list, sets the
 * message as its error and shows it as a toast.
 */
final class NicknameTakenClickListener
  implements View.OnClickListener
{
  final AccountAuthenticationAnimatedActivity activity;
  
  NicknameTakenClickListener(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.activity.registerNicknameEdt.showDropDown();
    String message = this.activity.getResources().getString(R.string.account__nickname_taken);
    this.activity.registerNicknameEdt.setError(message);
    this.activity.showToast(message);
  }
}
