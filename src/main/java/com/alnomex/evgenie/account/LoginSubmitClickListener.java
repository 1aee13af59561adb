/*
 * Starts a login attempt on each click by calling the activity's attemptLogin, the same method the
 * keyboard Done action reaches.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class LoginSubmitClickListener implements View.OnClickListener {

		final AccountAuthenticationAnimatedActivity activity;

		LoginSubmitClickListener(
				final AccountAuthenticationAnimatedActivity activity) {

			this.activity = activity;

		}

     @Override
     public void onClick(View view) {
       activity.attemptLogin();
     }
}
