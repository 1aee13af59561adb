/*
 * Click listener that hands every tap straight to the fragment's toggleRouteDrawer.
 */
package com.alnomex.evgenie.map;

import android.view.View;

final class MapNavigationViewFragment$24
    implements View.OnClickListener
{

    final MapNavigationViewFragment fragment;

    MapNavigationViewFragment$24(MapNavigationViewFragment mapnavigationviewfragment)
    {
        fragment = mapnavigationviewfragment;
    }

    @Override
    public final void onClick(View view)
    {
        fragment.toggleRouteDrawer();
    }
}
