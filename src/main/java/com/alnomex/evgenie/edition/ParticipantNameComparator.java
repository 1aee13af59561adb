/*
 * Orders address-book entries by name with a Collator for the default locale, so the order follows
 * that locale's rules rather than raw character codes.
 */
package com.alnomex.evgenie.edition;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

import java.text.Collator;
import java.util.Comparator;

final class ParticipantNameComparator implements Comparator<AddressBookPersonEntry> {
    final AddParticipantsActivity activity;

    ParticipantNameComparator(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final int compare(AddressBookPersonEntry lhs, AddressBookPersonEntry rhs) {
        // A Collator instance is fetched on each comparison.
        return Collator.getInstance().compare(lhs.getName(), rhs.getName());
    }
}
