package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

final class AddParticipantsActivityClosure25CancelListener implements android.content.DialogInterface.OnClickListener {
    final AddParticipantsActivityClosure25 parent;

    AddParticipantsActivityClosure25CancelListener(AddParticipantsActivityClosure25 addParticipantsActivityClosure25) {
        this.parent = addParticipantsActivityClosure25;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
