/*
 * Supplies the section headers of the participant list from the name of each
 * AddressBookPersonEntry.
 */
package com.alnomex.evgenie.edition;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

import java.text.Normalizer;

final class ParticipantInitialSectionizer implements com.nolanlawson.supersaiyan.Sectionizer {
    final AddParticipantsActivity activity;

    ParticipantInitialSectionizer(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    // Section label: the first letter of the name with accents stripped.
    @Override
    public final CharSequence toSection(Object item) {
        String name = ((AddressBookPersonEntry) item).getName();
        // For example, "Émile" gives "É"; NFD splits it into E plus a combining accent, and
        // stripping the accent leaves "E". An empty name gives an empty label, and an initial with
        // no ASCII base letter also ends up empty.
        return Normalizer.normalize(name.substring(0, Math.min(1, name.length())), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }
}
