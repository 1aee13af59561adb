/*
 * Dialog button handler that only dismisses the dialog and leaves all fragment state unchanged.
 */
package com.alnomex.evgenie.map;

import android.content.DialogInterface;

final class MapNavigationViewFragment$29
    implements DialogInterface.OnClickListener
{

    final MapNavigationViewFragment fragment;

    MapNavigationViewFragment$29(MapNavigationViewFragment mapnavigationviewfragment)
    {
        fragment = mapnavigationviewfragment;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }
}
