/*
 * Backs a contacts list. All entries sit in a sorted map, a filtered copy in visibleEntries
 * decides positions, and two more sorted maps keyed by lowercased name record which rows are
 * selected and which are locked. Each row is built fresh in getView, which queries the contacts
 * provider for a contact's emails and mobile number the first time it is shown. A row either
 * starts a drag that carries the selection or reports clicks to the listener, and the listener is
 * also told when another email is chosen. applyFilter, addEntry and the lock methods change the
 * maps and then refresh the list.
 */
package com.alnomex.evgenie.edition.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.AddressBookPersonEntry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressBookAdapter extends BaseAdapter {

	private static final Logger logger = LoggerFactory
			.getLogger(AddressBookAdapter.class);

	private Activity activity;
	/**
	 * Passed to entry.getLabel when names are not shown.
	 */
	private boolean showLabels;
	
	
	// hashmap used to save the ids of the contacts
	private HashMap<String, String> loadedIds = new HashMap<String, String>();
	
	// boolean to set if the names of the contacts 
	// or their labels should be shown
	private boolean showNames = true;
	
	/**
	 * Constructor keys come from the caller's map as given, while addEntry keys by lowercased
	 * name; lock and selection lookups use the lowercased name.
	 */
	private SortedMap<String,AddressBookPersonEntry> allEntries;
	/**
	 * Positions passed to getItem and getView index this list, which applyFilter rebuilds in key
	 * order.
	 */
	public List<AddressBookPersonEntry> visibleEntries;
	
	// map for saving the checked situation of each contact to set them as 
	// checked when accessing the adapter again
	private SortedMap<String,AddressBookPersonEntry> selectedEntries;
	/**
	 * A row whose lowercased name is a key here is shown greyed out, with its checkbox disabled.
	 */
	private SortedMap<String,AddressBookPersonEntry> lockedEntries;
	
	/**
	 * Holds the lowercased text of the last non-empty filter, or null; addEntry applies it again.
	 */
	private String filterText;
	
	/**
	 * When true, rows start a drag on long press; otherwise a tap calls listener.onEntryClicked.
	 */
	private boolean dragEnabled;

	AddressBookListener listener;

	public AddressBookAdapter(Activity act, Map<String, AddressBookPersonEntry> entries, 
								TreeMap<String, AddressBookPersonEntry> lockedEntries, boolean showLabels, boolean dragEnabled, 
								AddressBookListener listener) {
		super();
		
		
		activity = act;

		this.showLabels = showLabels;
		this.dragEnabled = dragEnabled;
		this.listener = listener;
		
		// Copying into a TreeMap orders the entries by key and keeps later changes out of the
		// caller's map.
		allEntries = new TreeMap<String, AddressBookPersonEntry>(entries);
		
		visibleEntries = new ArrayList<AddressBookPersonEntry>(allEntries.values());
		
		selectedEntries = new TreeMap<String,AddressBookPersonEntry>();

		this.lockedEntries = new TreeMap<String, AddressBookPersonEntry>();
		// Runs after allEntries is filled, because lockEntries only keeps names already present
		// there.
		lockEntries(lockedEntries);
	}
	
	
	@Override
	public int getCount() {
		
		return visibleEntries.size();
	}

	@Override
	public Object getItem(int location) {
		return visibleEntries.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the filter changes.
		return position;
	}
	
	
	/**
	 * convertView is never reused: each call inflates a new row and attaches new listeners, which
	 * is why the checkbox state is restored from selectedEntries below.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Inflate the layout
			View row_view = LayoutInflater.from(activity).inflate(R.layout.address_book_list_item, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			row_view.setLayoutParams(params);
			((LinearLayout)row_view).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	
		CheckBox checkBox = (CheckBox) row_view.findViewById(R.id.checkBox);
		TextView textViewName = (TextView) row_view.findViewById(R.id.textViewName);
		final TextView textViewMail = (TextView) row_view.findViewById(R.id.textViewMail);
		ImageView imageViewMoreEmail = (ImageView) row_view.findViewById(R.id.imageViewMoreEmail);
		
		ImageView removeImg = (ImageView) row_view.findViewById(R.id.removeImg);
		// The remove icon is always hidden in this list.
		removeImg.setVisibility(View.GONE);
		
		
		// setting the values of the corresponding view elements
		final AddressBookPersonEntry entry = (AddressBookPersonEntry) getItem(position);
		
		// check if already loaded the details of the contact
		boolean alreadyContained = (loadedIds.get(entry.getId()) != null);
		
		// Details load at most once per contact id, on first display, and the provider queries run
		// on the thread that calls getView.
		if(!alreadyContained){
			loadContactDetails(entry);
			loadedIds.put(entry.getId(), entry.getId());
		}
		
		if(showNames){
			textViewName.setText(entry.getName());
		}
		else{
			textViewName.setText(entry.getLabel(showLabels));
		}
		
		// display email possible alterations 
    	if (entry.getEmail() != null && entry.getEmail().length() > 0) {
    		// The address shows in gray when one is set; otherwise a red missing-email message
    		// shows.
    		textViewMail.setTextColor(activity.getResources().getColor(R.color.appTheme_GrayText));
    		textViewMail.setText(entry.getEmail());
    	}
    	else { 
        	textViewMail.setTextColor(activity.getResources().getColor(R.color.appThemeLightRed));
        	textViewMail.setText(activity.getResources().getString(R.string.add_participant__missing_email));
    	}

    	// loadContactDetails stores alternatives only when there are two or more, so the picker
    	// icon appears only for contacts with several addresses.
    	if(entry.getAlternativeEmails() != null && entry.getAlternativeEmails().size() > 1){
    		imageViewMoreEmail.setVisibility(View.VISIBLE);
    		imageViewMoreEmail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					
					final TextView mailView = textViewMail;
					
					try {
						
						final String[] emails = new String[entry.getAlternativeEmails().size()];
						
						for (int x = 0; x < entry.getAlternativeEmails().size(); x ++) {
							emails[x] = entry.getAlternativeEmails().get(x);
						}

					    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					    builder.setTitle(activity.getResources().getString(R.string.dialog_title_pick_email_for, entry.getName()));
					    builder.setSingleChoiceItems(emails, -1 ,new DialogInterface.OnClickListener() 
					    {
							@Override
							public final void onClick(DialogInterface dialog, int which) 
							{
								// The chosen address replaces the entry's own email, not just the
								// row text, and then the list and the listener are told.
								mailView.setText(emails[which]);
								entry.setEmail(emails[which]);
								
								// informing the ui of entry's change
								notifyDataSetChanged();
								
								if(listener != null){
									listener.onEmailChanged(entry);
								}
								
								dialog.dismiss();
							}
					    });
					    
					    AlertDialog dialog = builder.create();
				    	dialog.show();
					}
					catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			});
    	} 
    	else {
    		imageViewMoreEmail.setVisibility(View.GONE);
    	}  	
    	
    	// is the entry locked??
    	if(lockedEntries != null && lockedEntries.get(entry.getName().toLowerCase()) != null){
    		// entry is locked, so should set it as disabled
    		setRowEnabled(row_view, true);
    	}
    	else{
    		setRowEnabled(row_view, false);
    	}
    	
    	// check the checkbox if the entry is selected
    	if(selectedEntries != null && selectedEntries.get(entry.getName().toLowerCase()) != null){
    		checkBox.setChecked(true);
    	}
    	else{
    		checkBox.setChecked(false);
    	}
		
		// Attached after setChecked above, so restoring the state does not fire it; selection is
		// keyed by lowercased name, so two contacts whose names differ only in case share one
		// slot.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				try {
					if (isChecked) {
						selectedEntries.put(entry.getName().toLowerCase(), entry);
						
					}
					else {
						selectedEntries.remove(entry.getName().toLowerCase());
					}
				}
				catch (Exception ex) {
					logger.error("AddParticipantActivity ParticipantListAdapter.getView(): " + ex.getMessage(), ex);
				}
			}
		});
		
		if(dragEnabled){
			row_view.setOnLongClickListener( new View.OnLongClickListener() {
				
				@Override
				public final boolean onLongClick(View v) {

					// Returning false leaves the long press unconsumed, so a contact without an
					// email starts no drag.
					if(entry.getEmail() == null || "".equals(entry.getEmail())){
						Toast.makeText(activity, activity.getResources().getString(R.string.contact_doesnt_have_email_address), Toast.LENGTH_LONG).show();
						return false;
					}

					// The clip text carries the row's position in visibleEntries at the time the
					// row was built, and the clip label is the row view's tag.
					ClipData.Item dragitem = new ClipData.Item ("Contact:" + position);
					String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};

					ClipData dragData = new ClipData((CharSequence) v.getTag(), clipDescription, dragitem);
					View.DragShadowBuilder myshadow;
					// With fewer than two selected, the plain row image is used. Otherwise the
					// badge counts the selection, plus one when the dragged row is not in it: with
					// three selected and an unselected row dragged, it shows 4.
					if(selectedEntries.size() < 2){
						myshadow = new View.DragShadowBuilder(v);
					}
					else{
						// check if the entry is selected
						if(selectedEntries.get(entry.getName().toLowerCase()) != null){
							myshadow = new ItemDragShadowBuilder(v, activity, String.valueOf(selectedEntries.size()));
						}
						else {
							myshadow = new ItemDragShadowBuilder(v, activity, String.valueOf(selectedEntries.size() + 1));
						}
					}
						
				    	v.startDrag(dragData, myshadow, null, 0);

					return true;
				}
			});
		}
		else{
			row_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					if(listener != null){
						listener.onEntryClicked(entry);
					}
				}
			});
		}
		return row_view;
	}
	
	/**
	 * Returns the live map keyed by lowercased name, so changes the caller makes affect the
	 * adapter.
	 */
	public final SortedMap<String,AddressBookPersonEntry> getSelectedEntries() {
		return selectedEntries;
	}


	/**
	 * Does not notify, so the visible checkboxes update only when the rows are rebuilt.
	 */
	public final void clearSelection() {
		selectedEntries.clear();		
	}
	
	/**
	 * Null or empty restores every entry. Otherwise a name matches when, after NFD decomposition,
	 * removal of non-ASCII characters and lowercasing, it contains the filter treated the same
	 * way, so emi matches Émilie. Notification goes through runOnUiThread.
	 */
	public final void applyFilter(String filterText) {
		if (filterText == null || "".equals(filterText)) {
			this.filterText = null;
			visibleEntries.clear();
			visibleEntries.addAll(allEntries.values());
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public final void run() {
					AddressBookAdapter.this.notifyDataSetChanged();					
				}
			});
			return;
		}
		this.filterText = filterText.toLowerCase();
		
		visibleEntries.clear();
		for (AddressBookPersonEntry entry : allEntries.values()) {

			// Writes only into the parameter; this.filterText keeps the lowercased form with its
			// accents, and the same value is recomputed for each entry.
			filterText = Normalizer.normalize(this.filterText, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
			
			// An entry with a null name never matches a non-empty filter.
			if (entry.getName() != null && Normalizer.normalize(entry.getName(), Normalizer.Form.NFD)
																			   .replaceAll("[^\\p{ASCII}]", "")
																			   .toLowerCase()
																			   .contains(filterText)) {
				visibleEntries.add(entry);
			}
		}
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public final void run() {
				AddressBookAdapter.this.notifyDataSetChanged();					
			}
		});
	}
	

	public final void addEntry(AddressBookPersonEntry entry) {
		// Keyed by lowercased name, so a contact with the same name replaces the earlier one;
		// applying the filter again shows it only if it matches.
		allEntries.put(entry.getName().toLowerCase(), entry);
		
		applyFilter(filterText);
		notifyDataSetChanged();
	}
	
	
	/**
	 * Only names already in allEntries are locked, looked up by lowercased name.
	 */
	private void lockEntries(TreeMap<String, AddressBookPersonEntry> entriesToLock) {
		
		for(Map.Entry<String, AddressBookPersonEntry> entryVal : entriesToLock.entrySet()) {

			AddressBookPersonEntry entry = entryVal.getValue();
			
			if(allEntries.get(entry.getName().toLowerCase()) != null){
				lockedEntries.put(entry.getName().toLowerCase(), entry);
			}
		}
	}
	
	/**
	 * Unlike the constructor path, this locks the entry without checking that it is in allEntries.
	 */
	public final void lockEntry(AddressBookPersonEntry entryToLock) {
		
		lockedEntries.put(entryToLock.getName().toLowerCase(), entryToLock);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Notifies only when a lock was actually removed.
	 */
	public final void unlockEntry(AddressBookPersonEntry entryToLock) {
		
		if(lockedEntries.get(entryToLock.getName().toLowerCase()) != null){
			lockedEntries.remove(entryToLock.getName().toLowerCase());
			this.notifyDataSetChanged();	
		}
	}
	
	
	/**
	 * Passing true greys out and disables the row's controls; false enables them again and
	 * restores the email picker's click background.
	 */
	private void setRowEnabled(View convertView, boolean enabled) {
		
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
		TextView textViewMail = (TextView) convertView.findViewById(R.id.textViewMail);
		ImageView imageViewMoreEmail = (ImageView) convertView.findViewById(R.id.imageViewMoreEmail);
		
		if(enabled){
			checkBox.setEnabled(false);
			textViewName.setEnabled(false);
			textViewMail.setEnabled(false);
			imageViewMoreEmail.setClickable(false);
			// A fully transparent color removes the click highlight from the picker icon.
			imageViewMoreEmail.setBackgroundColor(Color.parseColor("#00000000"));
			textViewName.setTextColor(activity.getResources().getColor(R.color.appTheme_DisabledText));
			textViewMail.setTextColor(activity.getResources().getColor(R.color.appTheme_DisabledText));
		}
		else{
			checkBox.setEnabled(true);
			textViewName.setEnabled(true);
			textViewMail.setEnabled(true);
			imageViewMoreEmail.setBackgroundResource(R.drawable.view_click_background_selector);
			imageViewMoreEmail.setClickable(true);
		}
	}
	
	/**
	 * Takes the contact's first Email row as its email and keeps all the rows as alternatives only
	 * when there are two or more, then takes the first mobile phone row as its number. Any
	 * exception is logged and leaves whatever was already set on the entry.
	 */
	private void loadContactDetails(AddressBookPersonEntry entry) {
		
		try {
			ContentResolver cr = activity.getApplicationContext().getContentResolver();
			Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{entry.getId()}, null);

	        ArrayList<String> alternativeEmails = new ArrayList<String>();
	        	
	        if ((emailCur != null) && emailCur.moveToFirst()) {
	            emailCur.moveToFirst();
	             
	            String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	            
	            entry.setEmail(email);
	            alternativeEmails.add(email);
	            
	            while (emailCur.moveToNext()) {
					alternativeEmails.add(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
				}
	            
	            if(alternativeEmails.size() > 1){
	            	entry.setAlternativeEmails(alternativeEmails);
	            }
	        }
			emailCur.close();
			
			
			// Get Phone Number
			Cursor phoneCur = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "
					+ ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
					new String[] {entry.getId()}, null);
			
			if((phoneCur != null) && phoneCur.moveToFirst()) {
				String phone = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				entry.setNumber(phone);
	        }
			phoneCur.close();
		}
        catch(Exception ex) {
        	logger.error(ex.getMessage(), ex);
        }
	}


	/**
	 * Returns the live sorted map, not a copy.
	 */
	public final SortedMap<String, AddressBookPersonEntry> getAllEntries() {
		return allEntries;
	}
}
