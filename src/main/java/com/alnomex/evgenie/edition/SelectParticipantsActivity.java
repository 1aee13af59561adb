/*
 * Lets the user pick participants from the address book and returns them to the calling activity.
 * onCreate starts a background load of the address book. When it finishes, onPostExecute builds
 * the AddressBookAdapter, wraps it in a sectioned and sorted list adapter, wires the filter box
 * and shows the first entry in the detail pane. Clicks and email changes reported by the adapter
 * come back through onEntryClicked and onEmailChanged, which redraw the detail pane and the list.
 * The detail fields write edits straight into the shown entry. OK returns the selection only when
 * every selected entry has a non-empty email.
 */
package com.alnomex.evgenie.edition;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nolanlawson.supersaiyan.widget.SuperSaiyanScrollView;
import com.alnomex.evgenie.BaseActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.edition.utils.AddressBookAdapter;
import com.alnomex.evgenie.edition.utils.AddressBookListener;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.utils.AddressBook;
import com.alnomex.evgenie.utils.AddressBookException;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectParticipantsActivity extends BaseActivity implements AddressBookListener {

    private static final Logger logger = LoggerFactory.getLogger(SelectParticipantsActivity.class);

    /**
     * Entry currently shown in the detail fields; the detail text watchers write into whatever
     * this points to at the moment they fire.
     */
    private AddressBookPersonEntry selectedPerson;

    /**
     * Guards against stacking a second set of text watchers on the same EditTexts each time
     * another entry is shown.
     */
    private boolean detailWatchersAdded = false;

    /**
     * These three stay null until the background load finishes, so anything that touches them must
     * run after onPostExecute.
     */
    AddressBookAdapter personAdapter;
    com.nolanlawson.supersaiyan.SectionedListAdapter<AddressBookAdapter> sectionedAdapter;
    SuperSaiyanScrollView scrollView;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        rootView = this.findViewById(R.id.rootView);

        // The address book is read off the UI thread; everything that needs the loaded data is
        // built in onPostExecute, which runs on the UI thread afterwards.
        new AsyncTask() {

            // Set by loadAddressBook on a failed read, so onPostExecute can report it after the
            // background work is over.
            private AddressBookException loadError = null;

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadAddressBook();
            }

            @Override
            protected final void onPostExecute(Object result) {
                Map<String, AddressBookPersonEntry> persons = (Map<String, AddressBookPersonEntry>) result;
                super.onPostExecute(persons);
                // A load failure only shows a toast; the list is still built, from the empty map
                // loadAddressBook returned.
                if (loadError != null) {
                    loadError.showToast(SelectParticipantsActivity.this);
                }

                // The adapter starts with an empty selection; the OK handler later reads the
                // chosen entries back through getSelectedEntries.
                TreeMap<String, AddressBookPersonEntry> selectedPersons = new TreeMap<>();
                personAdapter = new AddressBookAdapter(SelectParticipantsActivity.this, persons, selectedPersons, false, false, SelectParticipantsActivity.this);
                sectionedAdapter = com.nolanlawson.supersaiyan.SectionedListAdapter.Builder.create(SelectParticipantsActivity.this, personAdapter).setSectionizer(new com.nolanlawson.supersaiyan.Sectionizer() {
                    // Section key: first letter of the name with accents stripped
                    @Override
                    public final CharSequence toSection(Object entry) {
                        String name = ((AddressBookPersonEntry) entry).getName();
                        // Math.min keeps an empty name from throwing: "" gives substring(0, 0), an
                        // empty section key.
                        String sectionKey = name.substring(0, Math.min(1, name.length()));
                        // NFD splits an accented letter into base letter plus combining mark, and
                        // the regex drops the mark. For example, "Émile" gives "É", then "E" plus
                        // a combining accent, then "E". A first letter with no ASCII base ends up
                        // as an empty key.
                        sectionKey = Normalizer.normalize(sectionKey, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                        return sectionKey;
                    }
                }).sortKeys().sortValues(new Comparator() {
                    @Override
                    public final int compare(Object object1, Object object2) {
                        AddressBookPersonEntry person1 = (AddressBookPersonEntry) object1;
                        AddressBookPersonEntry person2 = (AddressBookPersonEntry) object2;
                        // Collator orders by the default locale, so "émile" sorts next to "emile"
                        // instead of after "z" as plain String.compareTo would place it.
                        return Collator.getInstance().compare(person1.getName(), person2.getName());
                    }
                }).build();
                scrollView = (SuperSaiyanScrollView) SelectParticipantsActivity.this.findViewById(R.id.scroll);
                ListView listView = (ListView) scrollView.findViewById(android.R.id.list);
                listView.setAdapter(sectionedAdapter);
                listView.setVerticalScrollbarPosition(1);
                listView.setDividerHeight(0);
                // refresh dereferences sectionedAdapter and scrollView, which are only both set
                // from this point on.
                SelectParticipantsActivity.this.refresh();

                final EditText filterEdt = (EditText) SelectParticipantsActivity.this.findViewById(R.id.editTextFilter);
                filterEdt.addTextChangedListener(new TextWatcher() {

                    public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public final void beforeTextChanged(CharSequence s, int start, int count,
                                                        int after) {
                    }

                    public final void afterTextChanged(Editable s) {
                        // The whole current text is reapplied on every change, so the filter never
                        // depends on earlier keystrokes.
                        String filterText = filterEdt.getText().toString();
                        SelectParticipantsActivity.this.personAdapter.applyFilter(filterText);
                        SelectParticipantsActivity.this.refresh();
                    }
                });

                // The first entry is shown by default. If the address book came back empty, there
                // is none; showPersonDetails skips the field set-up when it gets null.
                AddressBookPersonEntry selectedPerson = personAdapter.getCount() > 0 ? (AddressBookPersonEntry) personAdapter.getItem(0) : null;

                showPersonDetails(selectedPerson);
            }

            // Runs on the background thread; a failure is turned into an empty map so
            // onPostExecute always gets a usable result.
            private Map<String, AddressBookPersonEntry> loadAddressBook()
            {
                Map<String, AddressBookPersonEntry> persons;

                try {
                    persons = AddressBook.getAddressBook();
                }
                catch (AddressBookException ex) {
                    loadError = ex;
                    persons = new HashMap<>();
                }

                return persons;
            }

        }.execute();

        View actionsView = rootView.findViewById(R.id.layoutActions);

        // OK BUTTON
        actionsView.findViewById(R.id.add_participant__ok_clickable_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // personAdapter is still null if OK is tapped before loading finishes, so the tap
                // is ignored then.
                if (personAdapter == null) {
                    // Returning here leaves the activity open, so the user can tap again once the
                    // list is built.
                    return;
                }
                SortedMap<String, AddressBookPersonEntry> selectedEntries = personAdapter.getSelectedEntries();

                // Starts true, so an empty selection passes the check and finishes with an empty
                // list.
                boolean allEntriesHaveEmail = true;

                for(Map.Entry<String, AddressBookPersonEntry> entry: selectedEntries.entrySet()) {
                    String entryKey = entry.getKey();
                    AddressBookPersonEntry addressBookPersonEntry = entry.getValue();

                    // Once one entry lacks an email the flag stays false; the && short-circuits
                    // the email checks for the remaining entries.
                    allEntriesHaveEmail = allEntriesHaveEmail &&
                            addressBookPersonEntry.getEmail() != null && addressBookPersonEntry.getEmail().length() > 0;
                }

                if (allEntriesHaveEmail) {
                    ArrayList<AddressBookPersonEntry> selectedItems = new ArrayList<>();

                    // Values come out in the sorted-map key order, so the returned list keeps that
                    // order.
                    for(Iterator<AddressBookPersonEntry> it = selectedEntries.values().iterator(); it.hasNext(); ) {
                        selectedItems.add(it.next());
                    }

                    // The list is attached to the intent that started this activity and handed
                    // back as the result.
                    getIntent().putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", selectedItems);
                    setResult(RESULT_OK, getIntent());
                    finish();
                } else {
                    // Nothing is returned while any selected entry lacks an email; the activity
                    // stays open so the user can fill it in.
                    Toast.makeText(SelectParticipantsActivity.this, getResources().getString(R.string.toast_set_missing_mails), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // CANCEL BUTTON
        actionsView.findViewById(R.id.add_participant__cancel_clickable_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel returns no data intent at all.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
    }

    /**
     * Must not run before loading finishes, since both fields are null until onPostExecute; the
     * adapter callbacks that call it come from an adapter created at that same point.
     */
    final void refresh() {
        sectionedAdapter.notifyDataSetChanged();
        scrollView.refresh();
    }

    /**
     * Fills the detail fields from the entry and binds their edits back to it. The text watchers
     * are added to the EditTexts only on the first call. Because they write through the
     * selectedPerson field, only the latest entry is changed.
     */
    final void showPersonDetails(AddressBookPersonEntry selectedPerson) {
        // The hidden sections below are hidden on every call, even when the entry is null.
        View detailsLayout = rootView.findViewById(R.id.layoutDetails);

        if (selectedPerson != null) {
            // The field is updated before any setText call. On later calls the already attached
            // watchers fire during setText, so their writes land on the newly shown entry rather
            // than on the previous one.
            this.selectedPerson = selectedPerson;
            EditText nameEdt = (EditText) detailsLayout.findViewById(R.id.nameEdt);
            EditText nickNameEdt = (EditText) detailsLayout.findViewById(R.id.nickNameEdt);
            EditText phoneEdt = (EditText) detailsLayout.findViewById(R.id.phoneEdt);
            EditText emailEdt = (EditText) detailsLayout.findViewById(R.id.emailEdt);

            nameEdt.setText(selectedPerson.getName());
            // The name cannot be typed into, so its watcher only fires from setText and writes the
            // entry's own name back.
            nameEdt.setEnabled(false);
            nickNameEdt.setText(selectedPerson.getNickname());
            phoneEdt.setText(selectedPerson.getNumber());
            String email = "";

            // The primary email wins if non-empty. Otherwise the first alternative email is used,
            // otherwise the field is blank. When an alternative is shown on a later call, the
            // email watcher may store it as this entry's email.
            if (selectedPerson.getEmail() != null && selectedPerson.getEmail().length() != 0) {
                email = selectedPerson.getEmail();
            } else {
                if (selectedPerson.getAlternativeEmails() != null && selectedPerson.getAlternativeEmails().size() > 0) {
                    email = selectedPerson.getAlternativeEmails().get(0);
                }
            }

            emailEdt.setText(email);

            // On the first call the watchers are attached after the fields are filled, so that
            // initial fill writes nothing back to the entry.
            if (!detailWatchersAdded) {
            detailWatchersAdded = true;
            nameEdt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    if (SelectParticipantsActivity.this.selectedPerson != null) {
                        SelectParticipantsActivity.this.selectedPerson.setName(editable.toString());
                    }
                }
            });
            nickNameEdt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    if (SelectParticipantsActivity.this.selectedPerson != null) {
                        SelectParticipantsActivity.this.selectedPerson.setNickname(editable.toString());
                    }
                }
            });
            phoneEdt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    if (SelectParticipantsActivity.this.selectedPerson != null) {
                        SelectParticipantsActivity.this.selectedPerson.setNumber(editable.toString());
                    }
                }
            });
            emailEdt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    // Text that fails validation is never stored; the field only shows an error
                    // and the entry keeps its previous email.
                    if (GeneralUtils.isValidEmail(editable.toString())) {

                        // Is the address already used by another entry?
                        boolean emailAlreadyUsed = false;
                        // Scans every entry the adapter holds, not only those visible under the
                        // current filter.
                        Map<String,AddressBookPersonEntry> persons = personAdapter.getAllEntries();
                        for(Map.Entry<String,AddressBookPersonEntry> personEntry: persons.entrySet()) {
                            String key = personEntry.getKey();
                            AddressBookPersonEntry addressBookPersonEntry = personEntry.getValue();
                            // The match is an exact, case-sensitive string comparison, and the
                            // shown entry itself is skipped so re-entering its own address is not
                            // reported as taken.
                            if (addressBookPersonEntry.getEmail() != null &&
                                    addressBookPersonEntry.getEmail().length() > 0 &&
                                    addressBookPersonEntry.getEmail().equals(editable.toString()) &&
                                    SelectParticipantsActivity.this.selectedPerson != null &&
                                    !addressBookPersonEntry.equals(SelectParticipantsActivity.this.selectedPerson)
                                    ) {
                                emailAlreadyUsed = true;
                                break;
                            }
                        }

                        if (!emailAlreadyUsed) {
                            SelectParticipantsActivity.this.selectedPerson.setEmail(editable.toString());
                        } else {
                            // A taken address is shown as an error and not stored, so two entries
                            // never receive the same email through this field.
                            emailEdt.setError(getResources().getString(R.string.error_email_used));
                        }
                    } else {
                        emailEdt.setError(getResources().getString(R.string.error_email_not_valid));
                    }
                }
            });
            }
        }

        View rolesLayout = detailsLayout.findViewById(R.id.rolesLayout);
        View associatedEventsLayout = detailsLayout.findViewById(R.id.associatedEventsLayout);
        View associateToEventLayout = detailsLayout.findViewById(R.id.associateToEventLayout);

        ImageView backImageView = (ImageView) findViewById(R.id.back_imageView);
        // The back button and the roles and event sections are hidden, leaving only the contact
        // fields in this screen.
        backImageView.setVisibility(View.GONE);

        rolesLayout.setVisibility(View.GONE);
        associatedEventsLayout.setVisibility(View.GONE);
        associateToEventLayout.setVisibility(View.GONE);
    }

    /**
     * Called by the adapter, which received this activity as its listener. It shows the clicked
     * entry, then redraws the list so it reflects the new state.
     */
    @Override
    public final void onEntryClicked(AddressBookPersonEntry addressBookPersonEntry) {
        showPersonDetails(addressBookPersonEntry);
        refresh();
    }

    /**
     * Redisplays the entry whose email changed and redraws the list so the change shows in both
     * places.
     */
    @Override
    public final void onEmailChanged(AddressBookPersonEntry addressBookPersonEntry) {
        showPersonDetails(addressBookPersonEntry);
        refresh();
    }
}
