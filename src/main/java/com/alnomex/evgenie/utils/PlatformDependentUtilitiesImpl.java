package com.alnomex.evgenie.utils;

public class PlatformDependentUtilitiesImpl implements PlatformDependentUtilities {

    /**
     * Singleton instance
     */
    private static PlatformDependentUtilitiesImpl instance = new PlatformDependentUtilitiesImpl();

    /**
     * Get instance
     * @return PlatformDependentUtilitiesImpl The singleton instance
     */
    public static PlatformDependentUtilitiesImpl getInstance() {
        return instance;
    }

    /**
     * Check is network is available
     *
     * @return boolean Whether the network is available
     */
    @Override
    public final boolean isSupported() {

        // The check is delegated to AppUtils.
        return AppUtils.isNetworkConnected();
    }

}
