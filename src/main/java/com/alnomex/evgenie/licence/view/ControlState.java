package com.alnomex.evgenie.licence.view;

/**
 * Class to represent the current state of a LicenceControlled element.
 * This is mutable.
 */
public final class ControlState {

    /**
     * The key which represents and determines the current State (or diminished control
     * level) for this LicenceControlled View element.
     * Default is 0.
     */
    String licenceKey = "0";

    /**
     * Whether there should be some visual indication that an action is needed for this
     * LicenceControlled View element to function correctly
     */
    boolean required;


}
