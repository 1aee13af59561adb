/*
 * Reacts to edits of the repeated registration password by asking the activity whether both
 * passwords match and styling the repeat row from the answer.
 */
package com.alnomex.evgenie.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.alnomex.evgenie.app.R;

final class RepeatPasswordTextWatcher implements TextWatcher {

		final AccountAuthenticationAnimatedActivity activity;

		RepeatPasswordTextWatcher(
				final AccountAuthenticationAnimatedActivity activity) {

			this.activity = activity;

		}

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

      // The toggle depends on matching, not on having text: a partly typed repeat password stays
      // unrevealable and carries the not-match error until it equals the first password.
      if (activity.passwordsMatch()) {

        activity.registerRepeatPwdImg.setImageResource(R.drawable.ic_register_password_active);
        activity.registerHideShowRepeatPwdImg.setVisibility(View.VISIBLE);
        activity.registerRepeatPwdEdt.setError((CharSequence) null);

      } else {

        activity.registerRepeatPwdImg.setImageResource(R.drawable.ic_register_password);
        activity.registerHideShowRepeatPwdImg.setVisibility(View.GONE);
        activity.registerRepeatPwdEdt.setError(activity.getResources().getString(R.string.account__password_not_match));

      }

    }
  }
