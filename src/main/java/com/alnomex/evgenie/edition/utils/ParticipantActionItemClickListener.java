/*
 * Handles a pick in a participant's contact-action list. Item 0 places a call, 1 sends an SMS and
 * 2 sends an email about the adapter's event. The list's dialog closes after any pick.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;
import android.widget.AdapterView;

import com.alnomex.evgenie.edition.ParticipantsTableActivity;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.msg.ParticipantMessenger;

final class ParticipantActionItemClickListener implements AdapterView.OnItemClickListener {

    final ParticipantsTableAdapter adapter;
    final AddressBookPersonEntry entry;
    final android.support.v7.app.AlertDialog dialog;

    ParticipantActionItemClickListener(ParticipantsTableAdapter adapter, AddressBookPersonEntry entry, android.support.v7.app.AlertDialog dialog) {
        this.adapter = adapter;
        this.entry = entry;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                try {
                    // Failures of the call are caught and logged, so the dialog still closes.
                    ParticipantMessenger.call(adapter.activity, entry);
                } catch (Exception pse) {
                    adapter.log.error(pse.getMessage());
                }
                break;
            case 1:
                // The SMS and email paths need adapter.activity to be a ParticipantsTableActivity,
                // or the cast throws.
                ParticipantMessenger.sendSms((ParticipantsTableActivity) adapter.activity, adapter.event, entry);
                break;
            case 2:
                ParticipantMessenger.sendEmail((ParticipantsTableActivity) adapter.activity, adapter.event, entry);
                break;
            default:
                break;
        }
        // This is reached for every position, including positions with no action.
        dialog.dismiss();
    }
}
