/*
 * Text watcher on the secret-answer field. It shows the active response icon while the field holds
 * any text and the default icon once it is emptied.
 */
package com.alnomex.evgenie.account;

import android.text.Editable;
import android.text.TextWatcher;

import com.alnomex.evgenie.app.R;

final class AccountAuthenticationAnimatedActivity$14
  implements TextWatcher
{
  final AccountAuthenticationAnimatedActivity activity;
  
  AccountAuthenticationAnimatedActivity$14(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void afterTextChanged(Editable editable)
  {
    // Any length above zero counts, even a single space, because the text is not trimmed here.
    if (editable.length() > 0)
    {
      this.activity.registerResponseImg.setImageResource(R.drawable.ic_register_response_active);
      // Runs only on the non-empty branch; clearing the text back to empty does not reach this
      // call.
      this.activity.registerResponseEdt.a((CharSequence) null);
      return;
    }
    this.activity.registerResponseImg.setImageResource(R.drawable.ic_register_response);
  }
  
  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}
  
  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count) {}
}
