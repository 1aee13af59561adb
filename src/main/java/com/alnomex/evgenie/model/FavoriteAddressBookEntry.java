/*
 * Person entry from the address book, plus an in-memory hit counter.
 */
package com.alnomex.evgenie.model;

public class FavoriteAddressBookEntry extends AddressBookPersonEntry {

	private int hit;

	public int getHit() {
		return hit;
	}

	public void setHit(int hit) {
		this.hit = hit;
	}

}
