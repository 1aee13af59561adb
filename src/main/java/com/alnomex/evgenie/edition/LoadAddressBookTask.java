/*
 * Reads the address book off the UI thread and hands the entries, keyed by string, to the
 * activity's onAddressBookLoaded. A load failure is stored during the background work and shown as
 * a toast once execution finishes, before the result is delivered.
 */
package com.alnomex.evgenie.edition;

import android.os.AsyncTask;

import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.utils.AddressBook;
import com.alnomex.evgenie.utils.AddressBookException;

import java.util.HashMap;
import java.util.Map;

final class LoadAddressBookTask extends AsyncTask<Void, Void, Map<String, AddressBookPersonEntry>> {
    final AddParticipantsActivity activity;
    /**
     * This field is written in doInBackground and read in onPostExecute; AsyncTask makes the
     * background write visible on the UI thread.
     */
    private AddressBookException loadError = null;

    LoadAddressBookTask(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    protected final Map<String, AddressBookPersonEntry> doInBackground(Void... params) {
        return loadAddressBook();
    }

    @Override
    protected final void onPostExecute(Map<String, AddressBookPersonEntry> result) {
        super.onPostExecute(result);
        if (loadError != null) {
            loadError.showToast(activity);
        }
        // This call is reached on success and on failure alike; after an AddressBookException the
        // map it receives is empty.
        activity.onAddressBookLoaded(result);
    }

    // A failed load is reported after execution; an empty map is handed over instead.
    private Map<String, AddressBookPersonEntry> loadAddressBook() {
        Map<String, AddressBookPersonEntry> localPersonEntries;
        try {
            localPersonEntries = AddressBook.getAddressBook();
        } catch (AddressBookException e) {
            loadError = e;
            localPersonEntries = new HashMap<String, AddressBookPersonEntry>();
        }
        return localPersonEntries;
    }
}
