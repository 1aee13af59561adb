/*
 * Toggles the visits panel using the key_visits_opened tag on toggleVisitsButton.
 */
package com.alnomex.evgenie.map;

import android.view.View;

import com.alnomex.evgenie.app.R;

final class MapNavigationViewFragment$6
    implements View.OnClickListener
{

    final MapNavigationViewFragment fragment;

    MapNavigationViewFragment$6(MapNavigationViewFragment mapnavigationviewfragment)
    {
        fragment = mapnavigationviewfragment;
    }

    @Override
    public final void onClick(View view)
    {
        Object obj = fragment.toggleVisitsButton.getTag(R.string.key_visits_opened);
        // Only an explicit Boolean.FALSE opens the panel. A missing tag, a non-Boolean tag or TRUE
        // all hide it, so the first tap on an untagged button hides the panel.
        if (obj == null || !(obj instanceof Boolean) || !obj.equals(Boolean.FALSE))
        {
            MapNavigationViewFragment.hideVisits(fragment);
            return;
        } else
        {
            MapNavigationViewFragment.showVisits(fragment);
            return;
        }
    }
}
