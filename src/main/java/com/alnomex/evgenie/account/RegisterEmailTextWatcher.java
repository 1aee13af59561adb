/*
 * Validates the registration email after each edit with GeneralUtils.isValidEmail, switching the
 * mail icon between its active and plain drawables and showing or clearing an error on the field.
 */
package com.alnomex.evgenie.account;

import android.text.Editable;
import android.text.TextWatcher;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

final class RegisterEmailTextWatcher implements TextWatcher {

		final AccountAuthenticationAnimatedActivity activity;

		RegisterEmailTextWatcher(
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

      if (GeneralUtils.isValidEmail(editable.toString())) {

        activity.registerEmailImg.setImageResource(R.drawable.ic_register_mail_active);
        // Passing null removes the error, so an address that was once invalid stops being flagged
        // as soon as it becomes valid.
        activity.registerEmailEdt.setError((CharSequence) null);

      } else {

        activity.registerEmailImg.setImageResource(R.drawable.ic_register_mail);
        // The message is fetched from resources on every failing edit, so it follows the current
        // locale.
        activity.registerEmailEdt.setError(activity.getResources().getString(R.string.account__wrong_email_format));

      }
    }
}
