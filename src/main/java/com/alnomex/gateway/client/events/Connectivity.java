/*
 * Maps each connectivity state to a display string loaded from localized resources by key.
 * getDescriptionAsString accepts every ConnectivityState value except
 * UNKNOWN_INITIALIZING_SERVICE, which has no description and makes it throw.
 */
package com.alnomex.gateway.client.events;

import com.alnomex.evgenie.resources.ResourceFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Connectivity {

    private static final Logger logger = LoggerFactory.getLogger(Connectivity.class);

    /**
     * Possible values for connectivity state.
     */
    public enum ConnectivityState {
        /**
         * The order of these constants does not affect getDescriptionAsString, because the switch
         * is keyed by name.
         */
        CONNECTED_ETHERNET,
        CONNECTED_WIFI,
        CONNECTED_THREEG,
        CONNECTED_THREEG_ROAMING,
        CONNECTED_FOURG,
        CONNECTED_FOURG_ROAMING,
        CONNECTED_WIMAX,
        CONNECTED_WIMAX_ROAMING,
        CONNECTED_UNKNOWN,
        DISCONNECTED,
        /**
         * This value hits the switch's default case and so has no description.
         */
        UNKNOWN_INITIALIZING_SERVICE
    }

    /**
     * Gets a human-readable description of the specified connectivity state.
     *
     * @param connectivityState enumeration value for the connectivity state
     * @return human-readable description
     */
    public static String getDescriptionAsString(final ConnectivityState connectivityState) {

        String description;

        // Switching on a null state throws NullPointerException before any case runs.
        switch (connectivityState) {
            case DISCONNECTED:
                // Each case passes a fixed resource key to ResourceFacade.getString, so the text
                // depends on the loaded resources, not on the constant's name.
                description = ResourceFacade.getString("connectivity_disconnected");
                break;
            case CONNECTED_ETHERNET:
                description = ResourceFacade.getString("connectivity_ethernet");
                break;
            case CONNECTED_UNKNOWN:
                description = ResourceFacade.getString("connectivity_unknown");
                break;
            case CONNECTED_WIMAX:
                description = ResourceFacade.getString("connectivity_wimax");
                break;
            case CONNECTED_WIMAX_ROAMING:
                description = ResourceFacade.getString("connectivity_wimax_roaming");
                break;
            case CONNECTED_WIFI:
                description = ResourceFacade.getString("connectivity_wifi");
                break;
            case CONNECTED_THREEG:
                description = ResourceFacade.getString("connectivity_3g");
                break;
            case CONNECTED_THREEG_ROAMING:
                description = ResourceFacade.getString("connectivity_3g_roaming");
                break;
            case CONNECTED_FOURG:
                description = ResourceFacade.getString("connectivity_4g_lte");
                break;
            case CONNECTED_FOURG_ROAMING:
                description = ResourceFacade.getString("connectivity_4g_lte_roaming");
                break;
            // Reached only by UNKNOWN_INITIALIZING_SERVICE, or by constants added to the enum
            // later without a matching case here. The RuntimeException carries no message.
            default:
                throw new RuntimeException();
        }

        // Every non-throwing path assigns description exactly once before this return.
        return description;
    }
}
