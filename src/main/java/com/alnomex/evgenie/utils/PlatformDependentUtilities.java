/*
 * Contract that NetworkUtils resolves by reflection; NetworkUtils forwards its own isSupported
 * query to it.
 */
package com.alnomex.evgenie.utils;

public interface PlatformDependentUtilities {

    boolean isSupported();

}
