/*
 * Hands every finished nickname edit to the activity's onNicknameChanged, passing the Editable
 * itself; the before and during callbacks are empty, so only the text after each change is acted
 * on.
 */
package com.alnomex.evgenie.account;

import android.text.Editable;
import android.text.TextWatcher;

final class NicknameTextWatcher implements TextWatcher {

		final AccountAuthenticationAnimatedActivity activity;

		NicknameTextWatcher(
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
      activity.onNicknameChanged(editable);
    }
}
