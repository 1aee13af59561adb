package com.alnomex.evgenie.model;

/**
 * Defines the storage possible types into the remote repository
 */
public enum EnumTiCoinsStorageType{
	/**
	 * Storage category in the remote repository.
	 */
	TEXT, IMAGE_SOUND, VIDEO
};
