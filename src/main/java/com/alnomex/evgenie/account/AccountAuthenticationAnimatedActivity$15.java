/*
 * Register-button handler. When every field is filled it runs four checks: email format, password
 * match, nickname availability and nickname validity. It then either submits the registration or
 * shows one dialog listing every failure; unfilled fields produce only a toast.
 */
package com.alnomex.evgenie.account;

import android.view.View;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

final class AccountAuthenticationAnimatedActivity$15
  implements View.OnClickListener
{
  final AccountAuthenticationAnimatedActivity activity;
  
  AccountAuthenticationAnimatedActivity$15(AccountAuthenticationAnimatedActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View view)
  {
    if (AccountAuthenticationAnimatedActivity.areRegisterFieldsFilled(this.activity))
    {
      // The email is trimmed and lower-cased, and the nickname only trimmed, before any check sees
      // them.
      String email = this.activity.registerEmailEdt.d().toString().trim().toLowerCase();
      String nickname = this.activity.registerNicknameEdt.d().toString().trim();
      boolean valid = true;
      String errors = "";
      // The checks do not stop at the first failure, so every one runs and adds its message.
      if (!GeneralUtils.isValidEmail(email))
      {
        valid = false;
        errors = "" + this.activity.getResources().getString(R.string.account__wrong_email_format);
      }
      if (!AccountAuthenticationAnimatedActivity.isPasswordMatching(this.activity))
      {
        // Messages are joined with newlines. For example, a bad email plus a password mismatch
        // yields two lines, and a failure that comes first gets no leading newline.
        if (!"".equals(errors)) {
          errors = errors + "\n";
        }
        errors = errors + this.activity.getResources().getString(R.string.account__password_not_match);
        valid = false;
      }
      // Reads a flag the activity keeps; this handler never refreshes it.
      if (!this.activity.nicknameAvailable)
      {
        if (!"".equals(errors)) {
          errors = errors + "\n";
        }
        errors = errors + this.activity.getResources().getString(R.string.account__nickname_taken);
        valid = false;
      }
      if (!AccountAuthenticationAnimatedActivity.isValidNickname(this.activity, nickname))
      {
        if (!"".equals(errors)) {
          errors = errors + "\n";
        }
        errors = errors + this.activity.getResources().getString(R.string.nickname_not_valid);
        valid = false;
      }
      if (valid)
      {
        AccountAuthenticationAnimatedActivity.submitRegistration(this.activity);
        return;
      }
      AccountAuthenticationAnimatedActivity.showErrorDialog(this.activity, this.activity.getResources().getString(R.string.check_fields), errors);
      return;
    }
    AccountAuthenticationAnimatedActivity.showToast(this.activity, this.activity.getResources().getString(R.string.account__missing_fields));
  }
}
