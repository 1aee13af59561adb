/*
 * Relays each click to the shared activity's toggleRegisterPasswordVisibility; the listener holds
 * only the activity reference and ignores which view was clicked.
 */
package com.alnomex.evgenie.account;

import android.view.View;

final class HideShowPasswordClickListener implements View.OnClickListener {

		final AccountAuthenticationAnimatedActivity activity;

		HideShowPasswordClickListener(
				final AccountAuthenticationAnimatedActivity activity) {

			this.activity = activity;

		}

    @Override
    public void onClick(View view) {
      activity.toggleRegisterPasswordVisibility();
    }
}
