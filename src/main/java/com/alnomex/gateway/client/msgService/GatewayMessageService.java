package com.alnomex.gateway.client.msgService;

import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.gateway.client.events.Connectivity.ConnectivityState;
import com.alnomex.gateway.client.events.Power.PowerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tells whether sync may run in the current connectivity and power states. The preferences
 * key_pref_allowed_connectivity_for_sync and key_pref_allowed_power_for_sync hold the names of the
 * allowed states; an unknown (null) state or a missing preference allows nothing.
 */
public class GatewayMessageService {

    public final boolean isAllowed(ConnectivityState connectivityState) {
        return isConnectivityOk(connectivityState);
    }

    public final boolean isAllowed(PowerState powerState) {
        return isPowerOk(powerState);
    }

    public static boolean isConnectivityOk(ConnectivityState connectivityState) {
        return connectivityState != null && getAllowedConnections().contains(connectivityState.name());
    }

    public static boolean isPowerOk(PowerState powerState) {
        return powerState != null && getAllowedPowers().contains(powerState.name());
    }

    /**
     * Names of the allowed connectivity states, in the enum's order.
     */
    public static List<String> getAllowedConnections() {
        Set<String> allowed = ResourceFacade.getStringSetPreference("key_pref_allowed_connectivity_for_sync");
        List<String> result = new ArrayList<String>();
        for (ConnectivityState state : ConnectivityState.values()) {
            if (allowed != null && allowed.contains(state.name())) {
                result.add(state.name());
            }
        }
        return result;
    }

    /**
     * Names of the allowed power states, in the enum's order.
     */
    public static List<String> getAllowedPowers() {
        Set<String> allowed = ResourceFacade.getStringSetPreference("key_pref_allowed_power_for_sync");
        List<String> result = new ArrayList<String>();
        for (PowerState state : PowerState.values()) {
            if (allowed != null && allowed.contains(state.name())) {
                result.add(state.name());
            }
        }
        return result;
    }
}
