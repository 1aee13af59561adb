/*
 * Accepts each click and performs no action, so the clicked view reacts without triggering
 * anything in the activity.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {

		final AccountAuthenticationAnimatedActivity activity;

		NoOpClickListener(
				final AccountAuthenticationAnimatedActivity activity) {

			this.activity = activity;

		}

    @Override
    public void onClick(View v) {
      //Do nothing
    }
}
