package com.alnomex.evgenie.edition.utils;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

/**
 * Callback for row clicks and email changes in an address book list.
 */
public interface AddressBookListener {

	public void onEntryClicked(AddressBookPersonEntry person);
	/**
	 * Is called, when the selected email
	 * of an entry changed.
	 */
	public void onEmailChanged(AddressBookPersonEntry entry);
}
