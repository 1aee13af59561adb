package com.alnomex.evgenie.edition;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

import java.text.Normalizer;

final class AddParticipantsActivityClosure22 implements com.nolanlawson.supersaiyan.Sectionizer {
    final AddParticipantsActivity activity;

    AddParticipantsActivityClosure22(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    // Section label: the first letter of the name with accents stripped.
    @Override
    public final CharSequence toSection(Object item) {
        return Normalizer.normalize(((AddressBookPersonEntry) item).getName().substring(0, 1), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }
}
