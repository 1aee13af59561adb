/*
 * Static table sized to the number of StartOption values. It stores 1, 2 and 3 for FIRST_EVENT,
 * CURRENT_LOCATION and CUSTOM_LOCATION, and other slots stay 0. Each store sits in its own catch,
 * so a NoSuchFieldError leaves that slot at 0 instead of failing class initialisation.
 */
package com.alnomex.evgenie.map;

final class StartOptionSwitchTable
{

    static final int modeOrdinals[];

    static 
    {
        modeOrdinals = new int[MapNavigationViewFragment.StartOption.values().length];
        try
        {
            modeOrdinals[MapNavigationViewFragment.StartOption.FIRST_EVENT - 1] = 1;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            modeOrdinals[MapNavigationViewFragment.StartOption.CURRENT_LOCATION - 1] = 2;
        }
        catch (NoSuchFieldError ignored) { }
        try
        {
            modeOrdinals[MapNavigationViewFragment.StartOption.CUSTOM_LOCATION - 1] = 3;
        }
        catch (NoSuchFieldError ignored) { }
    }
}
