/*
 * Opens password recovery on each click by passing the activity to the static
 * AccountNativeController.showPasswordRecovery; no state is kept beyond that activity reference.
 */
package com.alnomex.evgenie.account;

import android.view.View;

import com.alnomex.evgenie.account.manager.AccountNativeController;

final class PasswordRecoveryClickListener implements View.OnClickListener {

		final AccountAuthenticationAnimatedActivity activity;

		PasswordRecoveryClickListener(
				final AccountAuthenticationAnimatedActivity activity) {

			this.activity = activity;

		}

    @Override
    public void onClick(View view) {
      AccountNativeController.showPasswordRecovery(activity);
    }
}
