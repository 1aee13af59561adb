/*
 * Opens a single-choice dialog of activity.participationOptions, applies the picked participation
 * type to the activity's current entry, then refreshes the list.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.view.View;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EnumParticipationType;

final class ParticipationTypeClickListener implements View.OnClickListener {
    final AddParticipantsActivity activity;

    ParticipationTypeClickListener(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onClick(View v) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.select_participant_title);
        // -1 preselects no option, so the entry's current type is not shown as checked.
        dialogBuilder.setSingleChoiceItems(activity.participationOptions, -1, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The dialog closes on the first pick, so one tap both selects and confirms.
                dialog.dismiss();
                EnumParticipationType type = null;
                // Item order must match participationOptions: index 0 gives OPTIONAL, 1 MANDATORY
                // and 2 FYI; any other index leaves type null.
                switch (which) {
                    case 0:
                        type = EnumParticipationType.OPTIONAL;
                        break;
                    case 1:
                        type = EnumParticipationType.MANDATORY;
                        break;
                    case 2:
                        type = EnumParticipationType.FYI;
                        break;
                }
                // currentEntry is read when the item is tapped, not when the dialog was opened.
                activity.currentEntry.setParticipationType(type);
                activity.refreshList();
            }
        });
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
