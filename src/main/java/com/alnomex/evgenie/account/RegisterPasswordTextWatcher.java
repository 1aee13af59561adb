/*
 * Updates the registration password row after each edit, then asks the activity to rerun password
 * validation and the match check.
 */
package com.alnomex.evgenie.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.alnomex.evgenie.app.R;

final class RegisterPasswordTextWatcher implements TextWatcher {

		final AccountAuthenticationAnimatedActivity activity;

		RegisterPasswordTextWatcher(
				final AccountAuthenticationAnimatedActivity activity) {

			this.activity = activity;

		}

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

      // Non-empty text lights the icon, shows the hide/show toggle and clears the field's error;
      // emptying the field hides the toggle but leaves any existing error as it is.
      if (editable.length() > 0) {

        activity.registerPwdImg.setImageResource(R.drawable.ic_register_password_active);
        activity.registerHideShowPwdImg.setVisibility(View.VISIBLE);
        activity.registerPwdEdt.setError((CharSequence) null);

      } else {

        activity.registerPwdImg.setImageResource(R.drawable.ic_register_password);
        activity.registerHideShowPwdImg.setVisibility(View.GONE);

      }

      // The result of passwordsMatch is dropped here; calling it keeps the match check current
      // when the first password changes, not only when the repeat one does.
      activity.validateRegisterPassword();
      activity.passwordsMatch();
    }
}
