/*
 * Starts a login attempt when the soft keyboard's Done action fires on the field this listener is
 * attached to.
 */
package com.alnomex.evgenie.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener {

		final AccountAuthenticationAnimatedActivity activity;

		LoginEditorActionListener(
				final AccountAuthenticationAnimatedActivity activity) {

			this.activity = activity;

		}

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

      // Returning true only for IME_ACTION_DONE marks that event consumed; any other action, such
      // as Next, returns false so the system's default handling still runs.
      boolean done = false;

      if (actionId == EditorInfo.IME_ACTION_DONE) {
        activity.attemptLogin();
        done = true;
      }

      return done;

    }
}
