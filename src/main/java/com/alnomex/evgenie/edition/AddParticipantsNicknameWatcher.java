/*
 * Copies each finished edit of the watched text field into the nickname of the activity's current
 * participant. The two other callbacks do nothing.
 */
package com.alnomex.evgenie.edition;

import android.text.Editable;
import android.text.TextWatcher;

final class AddParticipantsNicknameWatcher implements TextWatcher {

    final AddParticipantsActivity activity;

    AddParticipantsNicknameWatcher(AddParticipantsActivity activity) {
        this.activity = activity;
    }

    public final void beforeTextChanged(CharSequence s, int start, int count,
                                        int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public final void afterTextChanged(Editable editable) {
        // While the activity has no participant, edits are dropped. The nickname only follows text
        // typed after a participant exists.
        if (activity.currentEntry != null)
            activity.currentEntry.setNickname(editable.toString());
    }
}
