/*
 * Handles a tap in a list dialog, where i indexes items. The chosen string is passed to
 * launchMapsApp. A failure, including an index outside items, is logged, and the dialog is
 * dismissed in every case.
 */
package com.alnomex.evgenie.map;

import android.content.DialogInterface;

import java.util.List;

final class MapNavigationViewFragment$30
    implements DialogInterface.OnClickListener
{

    final MapNavigationViewFragment fragment;
    final List val$items;

    MapNavigationViewFragment$30(MapNavigationViewFragment mapnavigationviewfragment, List list)
    {
        fragment = mapnavigationviewfragment;
        val$items = list;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        try
        {
            String s = (String)val$items.get(i);
            fragment.launchMapsApp(s);
        }
        catch (Exception exception)
        {
            fragment.log.error(exception.getMessage(), exception);
        }
        dialoginterface.dismiss();
    }
}
