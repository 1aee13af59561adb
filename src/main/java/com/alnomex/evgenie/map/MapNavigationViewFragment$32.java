/*
 * Makes mobilityButton visible; whoever posts this Runnable must run it on the UI thread, since it
 * changes a view.
 */
package com.alnomex.evgenie.map;

import android.view.View;

final class MapNavigationViewFragment$32
    implements Runnable
{

    final MapNavigationViewFragment fragment;

    MapNavigationViewFragment$32(MapNavigationViewFragment mapnavigationviewfragment)
    {
        fragment = mapnavigationviewfragment;
    }

    @Override
    public final void run()
    {
        fragment.mobilityButton.setVisibility(View.VISIBLE);
    }
}
