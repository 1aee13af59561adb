/*
 * Checks nickname availability when the nickname field loses focus.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class NicknameFocusChangeListener implements View.OnFocusChangeListener {

		final AccountAuthenticationAnimatedActivity activity;

    NicknameFocusChangeListener(
				final AccountAuthenticationAnimatedActivity activity) {

      this.activity = activity;

    }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // Gaining focus does nothing; on losing it, a non-empty nickname is sent for checking, and an
    // empty one is marked unavailable without any check.
    if (!hasFocus) {
      if (activity.registerNicknameEdt.getText().length() > 0) {
        activity.checkNicknameAvailability(activity.registerNicknameEdt.getText().toString());
      } else {
        activity.nicknameAvailable = false;
      }
    }
  }
}
