/*
 * Sorts participants for the participants table by name, ignoring case, in ascending or descending
 * order.
 */
package com.alnomex.evgenie.edition.utils;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

import java.util.Comparator;

final class ParticipantNameComparator implements Comparator {

    final ParticipantsTableAdapter adapter;
    final boolean ascending;

    ParticipantNameComparator(ParticipantsTableAdapter adapter, boolean ascending) {
        this.adapter = adapter;
        this.ascending = ascending;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByName((AddressBookPersonEntry) lhs, (AddressBookPersonEntry) rhs);
    }

    private int compareByName(AddressBookPersonEntry lhs, AddressBookPersonEntry rhs) {
        int comparison = 0;
        try {
            // Both names pass through orDashIfEmpty before comparing, so names are compared in the
            // form that method returns.
            String leftName = ParticipantsTableAdapter.orDashIfEmpty(lhs.getName());
            String rightName = ParticipantsTableAdapter.orDashIfEmpty(rhs.getName());
            comparison = leftName.compareToIgnoreCase(rightName);
            // Descending flips the sign: "anna" against "Bob" is negative in ascending order,
            // putting anna first, and positive in descending order.
            if (!ascending) {
                comparison *= -1;
            }
        } catch (Exception e) {
            adapter.log.error(e.getMessage(), e);
            // Any failure is logged and the pair counts as equal, so the sort carries on.
            comparison = 0;
        }
        return comparison;
    }
}
