/*
 * After each edit of the details e-mail field, a valid address held by no participant is written
 * into currentEntry; otherwise the field shows an error and the entry keeps its previous e-mail.
 */
package com.alnomex.evgenie.edition;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

final class AddParticipantsEmailWatcher implements TextWatcher {
    final AddParticipantsActivity activity;
    final EditText emailField;

    AddParticipantsEmailWatcher(AddParticipantsActivity addParticipantsActivity, EditText editText) {
        this.activity = addParticipantsActivity;
        this.emailField = editText;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (GeneralUtils.isValidEmail(s.toString())) {
            // isParticipant lower-cases and trims the text for its lookup, but setEmail below
            // stores it as typed.
            boolean isInList = activity.isParticipant(s.toString());
            if (!isInList) {
                activity.currentEntry.setEmail(s.toString());
            } else {
                emailField.setError(activity.getResources().getString(R.string.email_already_used));
            }
        } else {
            emailField.setError(activity.getResources().getString(R.string.email_not_valid));
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
