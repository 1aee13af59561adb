/*
 * Keeps the login button's background in step with whether both the email-or-pseudo field and the
 * login password field hold text, reading and writing the activity's fields directly. It shares
 * activity.pendingFlag with LoginPasswordTextWatcher, which applies the same rule, so the
 * animation is started once however many watchers fire.
 */
package com.alnomex.evgenie.account;

import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextWatcher;

import com.alnomex.evgenie.app.R;

final class LoginFieldsTextWatcher implements TextWatcher {

		final AccountAuthenticationAnimatedActivity activity;

		LoginFieldsTextWatcher(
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

			if (activity.emailOrPseudoEdt.getText().length() > 0 && activity.loginPasswordEdt.getText().length() > 0) {

				// Once both fields are filled, pendingFlag stops every further keystroke from
				// restarting the animation; typing a third character leaves the running animation
				// alone.
				if (!activity.pendingFlag) {

					// getBackground is cast to AnimationDrawable right after setting
					// login_animation_bg, so that drawable must be an animation list or the cast
					// throws.
					activity.loginImg.setBackgroundResource(R.drawable.login_animation_bg);
					((AnimationDrawable) activity.loginImg.getBackground()).start();
					activity.pendingFlag = true;

				}

			} else {

				// Emptying either field restores the static drawable and clears the flag, so the
				// next time both are filled the animation starts again.
				activity.loginImg.setBackgroundResource(R.drawable.login_button_0);
				activity.pendingFlag = false;

			}

    }
}
