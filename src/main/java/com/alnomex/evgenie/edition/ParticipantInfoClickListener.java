/*
 * Opens the fragment's participant editor for the entry bound to this row, passing false as the
 * third argument of showParticipantEditor.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class ParticipantInfoClickListener implements View.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;

    ParticipantInfoClickListener(EventEditFragment fragment, AddressBookPersonEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        EventEditFragment.showParticipantEditor(this.fragment, this.entry, false);
    }
}
