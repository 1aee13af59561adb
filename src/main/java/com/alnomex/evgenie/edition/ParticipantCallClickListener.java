/*
 * Calls a participant through ParticipantMessenger from the fragment's activity.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.msg.ParticipantMessenger;

final class ParticipantCallClickListener implements View.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;

    ParticipantCallClickListener(EventEditFragment fragment, AddressBookPersonEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        // Any exception from starting the call is logged with the participant list prefix and
        // shown to the user as a short call-error toast, so it does not leave the click handler.
        try {
            ParticipantMessenger.call(this.fragment.getActivity(), this.entry);
        }
        catch(Exception e) {
            EventEditFragment.logger.error("ParticipantsListAdapter: Calling participant ERROR: " + e.getMessage(), e);
            Toast.makeText(this.fragment.getActivity(), R.string.call_error, Toast.LENGTH_SHORT).show();
        }

    }
}
