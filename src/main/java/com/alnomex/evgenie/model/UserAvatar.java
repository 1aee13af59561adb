/*
 * Avatar document whose image bytes are kept in a field beside the map entries rather than under a
 * key; the no-arg constructor leaves them null.
 */
package com.alnomex.evgenie.model;

import java.util.Map;

public class UserAvatar extends CouchbaseDocument {

	public static final String DOC_TYPE = "UserAvatar";

	public UserAvatar(Map<String, Object> wrapped, byte[] avatarBitmap) {
		super(wrapped);
		this.avatarBitmap = avatarBitmap;
	}

	public UserAvatar() {
		super();
	}

	public byte[] getAvatarAsBitmap() {
		return this.avatarBitmap;
	}

	private byte[] avatarBitmap;
}
