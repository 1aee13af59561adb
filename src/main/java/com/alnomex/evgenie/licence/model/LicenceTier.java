package com.alnomex.evgenie.licence.model;

/**
 * Enum to represent the available licence tiers
 */
public enum LicenceTier {

    /**
     * FREE tier
     */
    FREE,

    /**
     * ADVANCED tier
     */
    ADVANCED,

    /**
     * PREMIUM tier
     */
    PREMIUM,

    /**
     * TiCloud account
     */
    TICLOUD;
}
