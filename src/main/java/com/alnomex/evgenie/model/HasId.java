/*
 * Contract for objects that expose a string identifier via getId.
 */
package com.alnomex.evgenie.model;

public interface HasId {

	public abstract String getId();

}
