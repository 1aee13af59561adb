/*
 * Reacts to edits of the login password: it shows the password-visibility toggle only while the
 * field has text. It then applies the same both-fields-filled rule as LoginFieldsTextWatcher to
 * the login button, sharing activity.pendingFlag with it.
 */
package com.alnomex.evgenie.account;

import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.alnomex.evgenie.app.R;

final class LoginPasswordTextWatcher implements TextWatcher {

		final AccountAuthenticationAnimatedActivity activity;

		LoginPasswordTextWatcher(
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

			if (activity.loginPasswordEdt.getText().length() > 0) {
				activity.loginTogglePwdImg.setVisibility(View.VISIBLE);
			} else {
				// GONE rather than INVISIBLE, so the hidden toggle also gives up its layout space.
				activity.loginTogglePwdImg.setVisibility(View.GONE);
			}

			if (activity.loginPasswordEdt.getText().length() > 0 && activity.emailOrPseudoEdt.getText().length() > 0) {

				// Skipping when pendingFlag is already set avoids restarting the animation on each
				// keystroke; clearing it in the else branch lets the next fill start it again.
				if (!activity.pendingFlag) {

					activity.loginImg.setBackgroundResource(R.drawable.login_animation_bg);
					((AnimationDrawable) activity.loginImg.getBackground()).start();
					activity.pendingFlag = true;

				}

			} else {

				activity.loginImg.setBackgroundResource(R.drawable.login_button_0);
				activity.pendingFlag = false;

			}

    }
}
