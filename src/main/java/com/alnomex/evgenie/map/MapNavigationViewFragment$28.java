/*
 * Confirm handler for swapping two events. It asks EventNativeController to exchange the dates of
 * event and otherEvent, dismisses the dialog, then refreshes the fragment. The swap comes before
 * refreshAfterSwap so the redraw sees the new dates.
 */
package com.alnomex.evgenie.map;

import android.content.DialogInterface;

import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.model.EvEvent;

final class MapNavigationViewFragment$28
    implements DialogInterface.OnClickListener
{

    final MapNavigationViewFragment fragment;
    final EvEvent val$event;
    final EvEvent val$otherEvent;

    MapNavigationViewFragment$28(MapNavigationViewFragment mapnavigationviewfragment, EvEvent evevent, EvEvent evevent1)
    {
        fragment = mapnavigationviewfragment;
        val$event = evevent;
        val$otherEvent = evevent1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        EventNativeController.getInstance().swapEventDates(fragment, val$event, val$otherEvent);
        dialoginterface.dismiss();
        MapNavigationViewFragment.refreshAfterSwap(fragment);
    }
}
