package com.alnomex.evgenie.licence;

import com.alnomex.evgenie.licence.model.LicenceTier;

/**
 * Licence tier of this install. Nothing in the app buys or grants a tier, so it answers the free
 * tier; only tests (same package) set another one.
 */
public final class LicenceLevelProvider {

    static LicenceTier level = LicenceTier.FREE;

    private LicenceLevelProvider() {
    }

    public static LicenceTier getLevel() {
        return level;
    }
}
