/*
 * Relays each click to the activity's handleLoginClick, ignoring which view was clicked; the only
 * state is the activity reference passed in.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {

		final AccountAuthenticationAnimatedActivity activity;

		LoginClickListener(
				final AccountAuthenticationAnimatedActivity activity) {

			this.activity = activity;

		}

    @Override
    public void onClick(View view) {
      activity.handleLoginClick();
    }
}
