/*
 * Participants of one event, by role: one section per role label (0 owner, 1 creator, 2 co-owner,
 * 3 moderator, 4 organizer, 5 to 9 the invitee roles posted, listener, contribute, broadcast,
 * special guest), above the address book. A tapped contact is added under the role chosen in a
 * dialog (a taken owner or organizer place is replaced after a confirmation); "new participant"
 * adds someone who is not a contact. A tapped participant opens its details (phone, e-mail,
 * participation type, rights); its bin removes it from that role. OK returns the participants
 * under EXTRA_PARTICIPANT_LIST on the launching intent. With EXTRA_LOCK_ADMIN only the invitee
 * roles can be changed.
 */
package com.alnomex.evgenie.edition;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nolanlawson.supersaiyan.SectionedListAdapter;
import com.nolanlawson.supersaiyan.widget.SuperSaiyanScrollView;
import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.BaseActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.edition.utils.AddressBookAdapter;
import com.alnomex.evgenie.edition.utils.AddressBookListener;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.utils.ParticipationTypeFormatter;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The activity keeps two lists in step: the role sections (one SectionAdapter per label, drawn by
 * hand into sectionViews) and the address book (listAdapter inside sectionedAdapter), where each
 * participant's contact is shown locked. AddressBookAdapter reports taps and e-mail edits through
 * the AddressBookListener methods onEntryClicked and onEmailChanged. Participants are told apart
 * by e-mail wherever duplicates are checked or the result is built.
 */
public class AddParticipantsActivity extends BaseActivity implements AddressBookListener {

    /**
     * One key serves both ways: onCreate reads the list from the launching intent, and OK writes
     * the edited list back into that same intent and returns it.
     */
    private static final String EXTRA_PARTICIPANT_LIST = "com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST";

    /** Participant whose details are shown. */
    AddressBookPersonEntry currentEntry;
    /** One list per role label, in the order of EventPermissions.getAllModeratorLabels(). */
    ArrayAdapter<AddressBookPersonEntry>[] sections;
    /** Detail groups: 0 name, 1 phone and e-mail, 2 participation type, 3 rights, 4 receives invitation. */
    View[] groupViews;
    /**
     * Rebuilt on every bindAddressBook call, so other classes read it through this field each time
     * instead of keeping a copy.
     */
    AddressBookAdapter listAdapter;
    /**
     * Labels from participation_invit_state; a position in this array is what applyInvitationState
     * turns into a participation type.
     */
    String[] participationOptions;
    /**
     * The root layout, used to hide the soft keyboard and passed as the clicked view to the
     * new-participant dialog listener.
     */
    View rootView;

    /**
     * Index i here is section i everywhere: sections, sectionViews and the role chooser all use
     * the same numbers.
     */
    private RoleValueLabel[] labels;
    /**
     * The inflated group for each label; refreshList empties and refills its groupRows child.
     */
    private View[] sectionViews;
    /** Participants that fit no section (no role, or the provide role): returned as they came. */
    private final List<AddressBookPersonEntry> otherParticipants = new ArrayList<AddressBookPersonEntry>();
    /**
     * Set from EXTRA_LOCK_ADMIN: hides sections 0 to 4 and their bins, and makes the role chooser
     * start at section 5.
     */
    private boolean lockAdmin;
    private SectionedListAdapter<AddressBookAdapter> sectionedAdapter;
    private SuperSaiyanScrollView scrollView;
    private EditText nameField, nicknameField, phoneField, emailField;
    private TextView participationTypeText;
    private CheckBox canSeeInviteeListBox, canInviteBox, receivesInvitationBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.dialog_title_add_participant);
        rootView = findViewById(R.id.rootView);
        // Defaults to false, so a caller that sends no flag can edit every role.
        lockAdmin = getIntent().getBooleanExtra("com.alnomex.evgenie.edition.EXTRA_LOCK_ADMIN", false);
        participationOptions = getResources().getStringArray(R.array.participation_invit_state);

        labels = EventPermissions.getAllModeratorLabels();
        sections = new ArrayAdapter[labels.length];
        sectionViews = new View[labels.length];
        ViewGroup sectionsLayout = (ViewGroup) findViewById(R.id.sectionsLayout);
        for (int i = 0; i < labels.length; i++) {
            // Each adapter keeps its own index so the bins on its rows know which section to
            // remove from.
            sections[i] = new SectionAdapter(i);
            // Inflated against sectionsLayout for its layout params but not attached; addView
            // below attaches it once the title and visibility are set.
            sectionViews[i] = LayoutInflater.from(this).inflate(R.layout.add_participants_group, sectionsLayout, false);
            ((TextView) sectionViews[i].findViewById(R.id.groupTitle)).setText(labels[i].toString());
            // Creator is no role one is given; invitees may not touch the managers
            sectionViews[i].setVisibility(i == 1 || (lockAdmin && i < 5) ? View.GONE : View.VISIBLE);
            sectionsLayout.addView(sectionViews[i]);
        }
        // The extra may be missing; then every section starts empty.
        List<?> participants = (List<?>) getIntent().getSerializableExtra(EXTRA_PARTICIPANT_LIST);
        if (participants != null) {
            for (Object o : participants) {
                // Items may arrive as entries or as maps, which the map constructor turns into
                // entries; any other type fails the cast.
                AddressBookPersonEntry entry = o instanceof AddressBookPersonEntry ? (AddressBookPersonEntry) o
                        : new AddressBookPersonEntry((Map<String, Object>) o);
                boolean placed = false;
                // The loop does not stop at the first match: an entry whose role has several
                // labels is added, as the same object, to each of those sections.
                for (int i = 0; i < labels.length; i++) {
                    if (EventPermissions.hasRoleLabel(entry.getParticipantRole(), labels[i])) {
                        sections[i].add(entry);
                        placed = true;
                    }
                }
                // Entries matching no label are kept aside, never shown, and still returned by OK.
                if (!placed) {
                    otherParticipants.add(entry);
                }
            }
        }
        findViewById(R.id.newParticipantButton).setOnClickListener(new NewParticipantButtonClickListener(this));

        setupDetails();
        // Must be set before bindAddressBook, which looks up the ListView inside this view and
        // refreshes it.
        scrollView = (SuperSaiyanScrollView) findViewById(R.id.scroll);
        // Binds an empty contact map first so the list, filter and locked names work before
        // contacts arrive; onAddressBookLoaded rebinds with the loaded map.
        bindAddressBook(new HashMap<String, AddressBookPersonEntry>());
        EditText filterField = (EditText) findViewById(R.id.editTextFilter);
        filterField.addTextChangedListener(new AddParticipantsFilterWatcher(this, filterField));
        // The contact load is handed to the permission callback as a task instead of being started
        // here.
        requestPermission(Manifest.permission.READ_CONTACTS,
                new ContactsPermissionCallback(this, new LoadAddressBookTask(this)));

        findViewById(R.id.add_participant__ok_clickable_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParticipantsByEmail folds the sections into one entry per e-mail, so a
                // participant listed under two roles is returned once; the ArrayList copy gives
                // putExtra a Serializable list.
                getIntent().putExtra(EXTRA_PARTICIPANT_LIST, new ArrayList<AddressBookPersonEntry>(getParticipantsByEmail().values()));
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
        findViewById(R.id.add_participant__cancel_clickable_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets no data, so the caller keeps its own list.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Draws the sections filled from the intent above.
        refreshList();
    }

    /** Binds the detail fields to currentEntry, once. */
    private void setupDetails() {
        // Order matters: showDetails addresses positions 2, 3 and 4 of this array.
        groupViews = new View[] { findViewById(R.id.groupName), findViewById(R.id.groupContact),
                findViewById(R.id.groupParticipationType), findViewById(R.id.groupRights),
                findViewById(R.id.groupReceivesInvitation) };
        nameField = (EditText) findViewById(R.id.nameEdt);
        nicknameField = (EditText) findViewById(R.id.nickNameEdt);
        phoneField = (EditText) findViewById(R.id.phoneEdt);
        emailField = (EditText) findViewById(R.id.emailEdt);
        participationTypeText = (TextView) findViewById(R.id.participationTypeText);
        canSeeInviteeListBox = (CheckBox) findViewById(R.id.canSeeInviteeListCheckBox);
        canInviteBox = (CheckBox) findViewById(R.id.canInviteCheckBox);
        receivesInvitationBox = (CheckBox) findViewById(R.id.receivesInvitationCheckBox);
        // These watchers write each edit straight into currentEntry, the same object a section
        // holds, so no save step is needed.
        nameField.addTextChangedListener(new AddParticipantsNameWatcher(this));
        nicknameField.addTextChangedListener(new AddParticipantsNicknameWatcher(this));
        phoneField.addTextChangedListener(new AddParticipantsPhoneWatcher(this));
        emailField.addTextChangedListener(new AddParticipantsEmailWatcher(this, emailField));
        participationTypeText.setOnClickListener(new ParticipationTypeClickListener(this));
        canSeeInviteeListBox.setOnCheckedChangeListener(new CanSeeInviteeListCheckedChangeListener(this));
        // This licence rule decides whether the invitee-list right may be turned off.
        String canBeDisabled = getResources().getString(R.string.action_id__invite__grant_view_invitee__can_be_disabled);
        if (!ActionLicenceRules.isAllowed(canBeDisabled)) {
            // A view holds one checked-change listener, so the line below replaces the one set
            // just above.
            canSeeInviteeListBox.setOnClickListener(new InviteeListUpgradeClickListener(this, canBeDisabled));
            canSeeInviteeListBox.setOnCheckedChangeListener(new KeepInviteeListCheckedChangeListener(this, canSeeInviteeListBox));
        }
        canInviteBox.setOnCheckedChangeListener(new CanInviteCheckedChangeListener(this));
        receivesInvitationBox.setOnCheckedChangeListener(new ReceivesInvitationCheckedChangeListener(this));
        RadioButton contactRadio = (RadioButton) findViewById(R.id.radioContact);
        RadioButton invitationRadio = (RadioButton) findViewById(R.id.radioInvitation);
        contactRadio.setOnClickListener(new ContactRadioClickListener(this, invitationRadio));
        invitationRadio.setOnClickListener(new InvitationRadioClickListener(this, contactRadio));
        findViewById(R.id.back_imageView).setOnClickListener(new AddParticipantsBackClickListener(this));
    }

    /** Lists the contacts, the participants' names locked. */
    private void bindAddressBook(Map<String, AddressBookPersonEntry> contacts) {
        // Keys are lower-cased names, so the TreeMap keeps one entry per name regardless of case:
        // with "Ann" and "ann" the later participant wins the key.
        TreeMap<String, AddressBookPersonEntry> locked = new TreeMap<String, AddressBookPersonEntry>();
        for (AddressBookPersonEntry entry : getParticipantsByEmail().values()) {
            locked.put(entry.getName().toLowerCase(), entry);
        }
        // The adapter gets the locked map built from the participants present right now, which is
        // why it is rebuilt when contacts are reloaded.
        listAdapter = new AddressBookAdapter(this, contacts, locked, false, false, this);
        // Contacts are grouped by ParticipantInitialSectionizer, the group keys sorted, and each
        // group's entries ordered by ParticipantNameComparator.
        sectionedAdapter = SectionedListAdapter.Builder.create(this, listAdapter)
                .setSectionizer(new ParticipantInitialSectionizer(this)).sortKeys()
                .sortValues(new ParticipantNameComparator(this)).build();
        ((ListView) scrollView.findViewById(android.R.id.list)).setAdapter(sectionedAdapter);
        refreshParticipants();
    }

    /**
     * Rebuilds rather than updating the adapter; the locked names are recomputed from the current
     * sections, so participants added before the contacts arrive stay locked.
     */
    final void onAddressBookLoaded(Map<String, AddressBookPersonEntry> contacts) {
        bindAddressBook(contacts);
    }

    /** Every participant once, by e-mail, in section order. */
    final Map<String, AddressBookPersonEntry> getParticipantsByEmail() {
        // Rebuilt on every call. A LinkedHashMap keeps an e-mail at the position of its first
        // section; a later entry with the same e-mail replaces the value there, and
        // otherParticipants come last, so they win such a clash.
        Map<String, AddressBookPersonEntry> result = new LinkedHashMap<String, AddressBookPersonEntry>();
        for (ArrayAdapter<AddressBookPersonEntry> section : sections) {
            for (int i = 0; i < section.getCount(); i++) {
                // Keys are the e-mails exactly as stored, with no lower-casing.
                result.put(section.getItem(i).getEmail(), section.getItem(i));
            }
        }
        for (AddressBookPersonEntry entry : otherParticipants) {
            result.put(entry.getEmail(), entry);
        }
        return result;
    }

    final boolean isParticipant(String email) {
        // The query is lower-cased and trimmed before the lookup and must not be null;
        // onEntryClicked checks for null and empty e-mails first.
        return getParticipantsByEmail().containsKey(email.toLowerCase().trim());
    }

    /** Redraws the address book list. */
    final void refreshParticipants() {
        sectionedAdapter.notifyDataSetChanged();
        scrollView.refresh();
    }

    /** Redraws the role sections and the participation type of the shown participant. */
    final void refreshList() {
        // Every row of every section is rebuilt on each call: old views are removed and getView
        // inflates new ones, since the sections are plain layouts, not lists.
        for (int i = 0; i < sections.length; i++) {
            ViewGroup rows = (ViewGroup) sectionViews[i].findViewById(R.id.groupRows);
            rows.removeAllViews();
            for (int j = 0; j < sections[i].getCount(); j++) {
                rows.addView(sections[i].getView(j, null, rows));
            }
        }
        // currentEntry stays null until a participant has been opened.
        if (currentEntry != null) {
            participationTypeText.setText(ParticipationTypeFormatter.getParticipationText(currentEntry.getParticipationType()));
        }
    }

    /** Adds the participant to a section. */
    final void addParticipant(AddressBookPersonEntry entry, int section) {
        // No duplicate check here; onEntryClicked refuses e-mails already present before any role
        // is chosen.
        sections[section].add(entry);
        // Marks the contact as taken in the address book; removeParticipant undoes this.
        listAdapter.lockEntry(entry);
        refreshList();
        refreshParticipants();
    }

    /** Asks before a role holder is replaced; yes hands over to ReplaceRoleHolderYesListener. */
    final void confirmReplacement(AddressBookPersonEntry entry, String message, int section, boolean isHigherRole, AlertDialog dialog) {
        // The role chooser dialog travels with the entry and section to the yes listener; No only
        // closes this question and adds nothing. onEntryClicked always passes true for
        // isHigherRole.
        new AlertDialog.Builder(this).setTitle(labels[section].toString()).setMessage(message)
                .setPositiveButton(R.string.lang_yes, new ReplaceRoleHolderYesListener(this, isHigherRole, section, entry, dialog))
                .setNegativeButton(R.string.lang_no, null).show();
    }

    /** Takes the participant out of one section; the owner is replaced, never removed. */
    final void removeParticipant(AddressBookPersonEntry entry, int section) {
        // The owner bin stays visible outside lockAdmin, but a tap on it only shows this toast.
        if (section == 0) {
            Toast.makeText(this, R.string.remove_owner_not_allowed, Toast.LENGTH_LONG).show();
            return;
        }
        // Removes the label from the entry's own role object, so a returned entry no longer
        // carries that role.
        EventPermissions.removeRoleLabel(entry.getParticipantRole(), labels[section]);
        sections[section].remove(entry);
        // Unlocks the contact only once no section and no entry in otherParticipants still has
        // this e-mail: removing a participant from section 6 while it stays in section 4 keeps its
        // contact locked.
        if (!getParticipantsByEmail().containsKey(entry.getEmail())) {
            listAdapter.unlockEntry(entry);
        }
        // The details panel closes if it was showing the participant just removed.
        if (entry == currentEntry) {
            showDetails(false);
        }
        refreshList();
        refreshParticipants();
    }

    /** Shows the details of a participant instead of the lists, or the lists again. */
    final void showDetails(boolean show) {
        findViewById(R.id.layoutDetails).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutParticipants).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutAddressBook).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void showDetails(AddressBookPersonEntry entry) {
        // Set before the setText calls: the field watchers write into currentEntry, so it must
        // already be this entry or the previous one would receive these values.
        currentEntry = entry;
        nameField.setText(entry.getName());
        nicknameField.setText(entry.getNickname());
        phoneField.setText(entry.getNumber());
        emailField.setText(entry.getEmail());
        // setText above runs AddParticipantsEmailWatcher, which sets an error because this e-mail
        // is already in the participant list or is invalid; clearing it afterwards opens the field
        // without an error.
        emailField.setError(null);
        canSeeInviteeListBox.setChecked(entry.getCanSeeInviteeList());
        canInviteBox.setChecked(entry.getCanInvite());
        // The box means the opposite of the stored flag, hence the negation.
        receivesInvitationBox.setChecked(!entry.getDoesntReceiveInvitation());
        ((RadioButton) findViewById(R.id.radioContact)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioInvitation)).setChecked(true);
        EvEventRole role = entry.getParticipantRole();
        // True only for a non-null invitee role whose invitee role is special_guest; any other
        // role hides the receives-invitation group below.
        boolean specialGuest = role != null && role.isInvitee() && EvEventRole.EnumInviteeRole.special_guest.equals(role.getInviteeRole());
        groupViews[2].setVisibility(View.VISIBLE);
        groupViews[3].setVisibility(View.VISIBLE);
        groupViews[4].setVisibility(specialGuest ? View.VISIBLE : View.GONE);
        // Redraws the sections and, now that currentEntry is set, its participation type text.
        refreshList();
        showDetails(true);
    }

    final void onNewParticipantClicked() {
        // Hides the keyboard first, then runs the same listener a tap would, with the root view as
        // the clicked view.
        UiHelper.hideSoftKeyboardFromView(this, rootView);
        new ShowAddParticipantDialogClickListener(this).onClick(rootView);
    }

    /** Participation type from the position in participation_invit_state. */
    static void applyInvitationState(int position, AddressBookPersonEntry entry) {
        // Position 0 gives OPTIONAL, 1 MANDATORY and 2 FYI; any other position, say 3 or -1,
        // leaves the entry's type as it was.
        switch (position) {
            case 0:
                entry.setParticipationType(EnumParticipationType.OPTIONAL);
                break;
            case 1:
                entry.setParticipationType(EnumParticipationType.MANDATORY);
                break;
            case 2:
                entry.setParticipationType(EnumParticipationType.FYI);
                break;
            default:
                break;
        }
    }

    /** A tapped contact is added under the role chosen in a dialog. */
    @Override
    public final void onEntryClicked(final AddressBookPersonEntry contact) {
        // A contact without an e-mail cannot join, since participants are matched by e-mail.
        if (contact.getEmail() == null || contact.getEmail().length() == 0) {
            Toast.makeText(this, R.string.contact_doesnt_have_email_address, Toast.LENGTH_LONG).show();
            return;
        }
        // A contact already present under any role is refused, so this path gives one e-mail one
        // role.
        if (isParticipant(contact.getEmail())) {
            Toast.makeText(this, R.string.toast_email_used, Toast.LENGTH_LONG).show();
            return;
        }
        // choices maps a dialog row to a section index: without lockAdmin and with ten labels it
        // holds 0, 2, 3 up to 9, so tapping the second row picks section 2; with lockAdmin it
        // starts at 5.
        final List<Integer> choices = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        for (int i = lockAdmin ? 5 : 0; i < labels.length; i++) {
            if (i != 1) {
                choices.add(i);
                names.add(labels[i].toString());
            }
        }
        new AlertDialog.Builder(this).setTitle(contact.getName())
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int section = choices.get(which);
                        // A new entry is built from the contact's fields with a role made from the
                        // chosen label; the contact object itself stays in the address book.
                        AddressBookPersonEntry entry = new AddressBookPersonEntry(contact.getId(), contact.getName(), contact.getNickname(),
                                contact.getNumber(), contact.getEmail(), EvEventRole.createFrom(labels[section]));
                        // The owner or organizer place counts as taken when its section holds any
                        // entry; then the replacement is confirmed first, and the items dialog is
                        // passed along with it.
                        if (section == 0 && sections[0].getCount() > 0) {
                            confirmReplacement(entry, getResources().getString(R.string.dialog_change_owner_msg), 0, true, (AlertDialog) dialog);
                        } else if (section == 4 && sections[4].getCount() > 0) {
                            confirmReplacement(entry, getResources().getString(R.string.dialog_change_organizer_msg), 4, true, (AlertDialog) dialog);
                        } else {
                            addParticipant(entry, section);
                        }
                    }
                }).show();
    }

    @Override
    public final void onEmailChanged(AddressBookPersonEntry entry) {
        // Only the address book is redrawn; the sections keep their rows until refreshList runs.
        refreshParticipants();
    }

    /** The participants holding one role: a row shows name and e-mail, opens the details, and its bin removes the role. */
    private final class SectionAdapter extends ArrayAdapter<AddressBookPersonEntry> {
        /**
         * Fixed at creation and used by the bin to remove the entry from this section only.
         */
        private final int section;

        SectionAdapter(int section) {
            super(AddParticipantsActivity.this, R.layout.address_book_list_item);
            this.section = section;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AddressBookPersonEntry entry = getItem(position);
            // convertView is ignored and a new row inflated on each call; refreshList passes null
            // anyway.
            View row = LayoutInflater.from(getContext()).inflate(R.layout.address_book_list_item, parent, false);
            // The row layout is shared with the address book, so its checkbox and extra-e-mail
            // icon are hidden here.
            row.findViewById(R.id.checkBox).setVisibility(View.GONE);
            row.findViewById(R.id.imageViewMoreEmail).setVisibility(View.GONE);
            ((TextView) row.findViewById(R.id.textViewName)).setText(entry.getNonEmptyName());
            ((TextView) row.findViewById(R.id.textViewMail)).setText(entry.getEmail());
            View removeImg = row.findViewById(R.id.removeImg);
            // Under lockAdmin the bin is hidden for sections 0 to 4, in line with those sections
            // being hidden.
            removeImg.setVisibility(lockAdmin && section < 5 ? View.GONE : View.VISIBLE);
            removeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeParticipant(entry, section);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails(entry);
                }
            });
            return row;
        }
    }
}
