/*
 * Each edit of the search field filters the address book adapter by the field's whole text and
 * redraws the list. It reads activity.listAdapter on every call, so it filters whichever adapter
 * bindAddressBook built last.
 */
package com.alnomex.evgenie.edition;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class AddParticipantsFilterWatcher implements TextWatcher {
    final AddParticipantsActivity activity;
    final EditText searchField;

    AddParticipantsFilterWatcher(AddParticipantsActivity addParticipantsActivity, EditText editText) {
        this.activity = addParticipantsActivity;
        this.searchField = editText;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String query = this.searchField.getText().toString();
        activity.listAdapter.applyFilter(query);
        activity.refreshParticipants();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
