package com.alnomex.gateway.client.events;

import com.alnomex.evgenie.resources.ResourceFacade;

/**
 * Maps power states to localized descriptions.
 */
public final class Power {

    private final static String tag = Power.class.getName();

    /**
     * Possible values for the current power state.
     */
    public enum PowerState {

        AC,
        USB,
        WIRELESS,
        BATTERY,


        UNKNOWN_INITIALIZING_SERVICE

    }

    /**
     * Gets a human-readable description of the specified power state.
     *
     * @param powerState enumeration value for the power state
     * @return human-readable description
     */
    public static String getDescriptionAsString(final PowerState powerState) {

        String description;

        // A null state throws NullPointerException.
        switch (powerState) {
            case AC:
                description = ResourceFacade.getString("on_ac_power");
                break;
            case USB:
                description = ResourceFacade.getString("on_usb_power");
                break;
            case WIRELESS:
                description = ResourceFacade.getString("on_wireless_power");
                break;
            case BATTERY:
                description = ResourceFacade.getString("on_battery_power");
                break;
            // UNKNOWN_INITIALIZING_SERVICE reaches here and throws; a new state needs its own
            // case.
            default:
                throw new RuntimeException();
        }

        return description;
    }
}
