/*
 * Plain holder for a coin balance record: an id, available and spent counts, and server and local
 * update dates. Setters store values as given with no checks, and the accessor names differ from
 * the field names available and spent.
 */
package com.alnomex.evgenie.model;

import java.util.Date;

public class TiCoinsTransaction {
	protected int id;
	protected int available;
	protected int spent;
	protected Date serverUpdateDate;
	protected Date localUpdateDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAvailableTiCoins() {
		return available;
	}

	public void setAvailableTiCoins(int availableTiCoins) {
		this.available = availableTiCoins;
	}

	public int getSpentTiCoins() {
		return spent;
	}

	public void setSpentTiCoins(int spentTiCoins) {
		this.spent = spentTiCoins;
	}

	public Date getServerUpdateDate() {
		return serverUpdateDate;
	}

	public void setServerUpdateDate(Date serverUpdateDate) {
		this.serverUpdateDate = serverUpdateDate;
	}

	public Date getLocalUpdateDate() {
		return localUpdateDate;
	}

	public void setLocalUpdateDate(Date localUpdateDate) {
		this.localUpdateDate = localUpdateDate;
	}
}
