/*
 * Serializable pair of an authentication token and its expiry date; the no-arg constructor leaves
 * both null, and nothing here compares validUntil against the current time.
 */
package com.alnomex.evgenie.model;

import java.io.Serializable;
import java.util.Date;

public class TokenData implements Serializable {

	private String authToken;
	private Date validUntil;

	public TokenData() {
		super();
	}

	public TokenData(String authToken, Date validUntil) {
		super();
		this.authToken = authToken;
		this.validUntil = validUntil;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

}
