/*
 * Handles a marker item passed to onClusterItemClick. It looks for the visit card whose flipper carries the same
 * key_marker_id tag and flips that card to its next view. It returns true only when a card
 * matched. It returns false when nothing matched or when an exception was thrown and logged.
 */
package com.alnomex.evgenie.map;

import android.view.View;
import android.widget.ViewFlipper;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.alnomex.evgenie.app.R;

final class FlipVisitCardClusterItemClickListener
    implements ClusterManager.OnClusterItemClickListener
{

    final MapNavigationViewFragment fragment;

    FlipVisitCardClusterItemClickListener(MapNavigationViewFragment mapFragment)
    {
        fragment = mapFragment;
    }

    @Override
    public final boolean onClusterItemClick(ClusterItem item)
    {
        return showNextFlipperForMarker((MapNavigationViewFragment.ClusterMarker)item);
    }

    private boolean showNextFlipperForMarker(MapNavigationViewFragment.ClusterMarker marker)
    {
        try
        {
            for (int i = 0; i < fragment.visitsLayout.getChildCount(); i++)
            {
                View view = fragment.visitsLayout.getChildAt(i).findViewById(R.id.flipperVisitDetails);
                if (view != null)
                {
                    ViewFlipper flipper = (ViewFlipper)view;
                    // Travel start and destination markers share one id, so clicking either flips
                    // the same card; cards that got no marker carry no tag and never match.
                    if (marker.getEventId().equals((String)flipper.getTag(R.string.key_marker_id)))
                    {
                        flipper.showNext();
                        return true;
                    }
                }
            }

        }
        catch (Exception exception)
        {
            fragment.log.error(exception.getMessage(), exception);
            return false;
        }
        return false;
    }
}
