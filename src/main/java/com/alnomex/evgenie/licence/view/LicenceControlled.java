package com.alnomex.evgenie.licence.view;

/**
 * Interface to represent that this view has restrictions based on Licence
 */
public interface LicenceControlled {

    /* ====================================================================
     * Methods
     * ================================================================= */


    /**
     * Method to return the Licence Key which represents the minimum Licence level
     */
    String getLicenceKey();


    /**
     * Key method to set the licence-control state for this LicenceControlled element
     */
    void setState(ControlState state);


    /**
     * Method to get the state for this LicenceControlled element
     */
    ControlState getState();



}
