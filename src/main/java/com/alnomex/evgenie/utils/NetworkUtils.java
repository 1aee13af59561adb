/*
 * Static gate that loads PlatformDependentUtilitiesImpl by reflection, through its static
 * getInstance method, and forwards isSupported to that instance.
 */
package com.alnomex.evgenie.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {

    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);

    private static PlatformDependentUtilities implementation;

    static {
        if (implementation == null) {
            try {
                // The null argument arrays select a no-argument getInstance, and the null target
                // works because the method is static.
                implementation = (PlatformDependentUtilities) Class
                        .forName("com.alnomex.evgenie.utils.PlatformDependentUtilitiesImpl")
                        .getDeclaredMethod("getInstance", (Class[]) null)
                        .invoke(null, (Object[]) null);
            } catch (Exception e) {
                // Any failure, such as the class being absent, is logged, and class loading still
                // completes with implementation left null.
                logger.error(e.getMessage(), e);
            }
        }
    }

    private NetworkUtils() {
        // only static methods - no instance methods
    }


    public static boolean isSupported() {
        return implementation.isSupported();
    }


}
