/*
 * Opens the participants table for a saved, non-archived event once the licence gate in the
 * superclass lets the click through. In every other case a toast explains why nothing opens.
 */
package com.alnomex.evgenie.edition;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.licence.gate.LicenceGatedClickListener;

final class ConfirmAttendanceClickListener extends LicenceGatedClickListener {
    final EventEditFragment fragment;

    ConfirmAttendanceClickListener(EventEditFragment fragment, View view, String feature) {
        super(view, feature);
        this.fragment = fragment;
    }

    @Override
    protected final void onAllowedClick(View view) {
        // Archived events are checked first, so an archived event never reaches the table even
        // when it is saved.
        if(this.fragment.event.isArchived()) {
            this.fragment.showArchivedToast();
        }
        else if(this.fragment.originalEvent != null && this.fragment.originalEvent.getId() != null) {
            // The fragment is flagged before leaving so that it reloads when the table, started
            // under request code 9, returns.
            this.fragment.markRefreshPending();
            Intent intent = new Intent(this.fragment.getActivity(), ParticipantsTableActivity.class);
            intent.putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", this.fragment.event.getInvitees());
            intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", this.fragment.event.getId());
            this.fragment.startActivityForResult(intent, 9);
        }
        else {
            Toast.makeText(this.fragment.getActivity(), R.string.create_event_first, Toast.LENGTH_LONG).show();
        }
    }
}
