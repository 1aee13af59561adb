/*
 * Sends an SMS to a participant through ParticipantMessenger, which receives the fragment, the
 * current event and the entry. Unlike the call listener, this one does not catch exceptions.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.msg.ParticipantMessenger;

final class ParticipantChatClickListener implements View.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;

    ParticipantChatClickListener(EventEditFragment fragment, AddressBookPersonEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        ParticipantMessenger.sendSms(this.fragment, this.fragment.event, this.entry);
    }
}
