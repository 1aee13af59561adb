/*
 * Copies the phone field's text into currentEntry after every change, as typed and without checks;
 * the null test covers changes made before any participant has been opened, since currentEntry
 * starts null.
 */
package com.alnomex.evgenie.edition;

import android.text.Editable;
import android.text.TextWatcher;

final class AddParticipantsPhoneWatcher implements TextWatcher {
    final AddParticipantsActivity activity;

    AddParticipantsPhoneWatcher(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (activity.currentEntry != null) {
            activity.currentEntry.setNumber(s.toString());
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
