/*
 * Renders map markers for a cluster manager: any group of two or more items is drawn as a cluster,
 * and each single event marker gets a generated icon bitmap with a tinted background and a text
 * label. Both paths look up the event in the repository holder by the marker's event id. Both also
 * pass the text through visibleLabel, which shortens long labels for events the fragment allows
 * and puts the localized hidden string in place of the label otherwise. Cluster markers get a
 * multi-line title listing up to five event labels, and then the default cluster rendering runs.
 */
package com.alnomex.evgenie.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.GeneralUtils;

// Draws event markers with coloured labels; labels of events the fragment does not allow are hidden
final class EventClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {
    /**
     * Activity of the fragment, used to create an IconGenerator for each rendered item.
     */
    private final Context context;
    /**
     * Owning fragment; its isEventAllowed result decides whether a label is shown or hidden.
     */
    private final MapNavigationViewFragment fragment;

    public EventClusterRenderer(MapNavigationViewFragment eventMapViewFragment, GoogleMap googleMap, ClusterManager clusterManager) {
        super(eventMapViewFragment.getActivity(), googleMap, clusterManager);
        context = eventMapViewFragment.getActivity();
        fragment = eventMapViewFragment;
    }

    @Override
    protected final boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Any cluster with two or more items is drawn as a cluster, even when its events overlap
        // exactly.
        return cluster.getSize() > 1;
    }

    @Override
    protected final void onBeforeClusterItemRendered(T item, MarkerOptions options) {
        // Only ClusterMarker items get a custom icon; other item types keep whatever the default
        // renderer puts in options.
        if (item instanceof MapNavigationViewFragment.ClusterMarker) {
            MapNavigationViewFragment.ClusterMarker clusterItem = (MapNavigationViewFragment.ClusterMarker) item;
            EvEvent event = EventRepositoryHolder.getInstance().getEvent(clusterItem.getEventId());
            IconGenerator iconGenerator = new IconGenerator(this.context);

            // The marker's colour with alpha 187 out of 255, so the label background is partly
            // transparent.
            iconGenerator.setColor(GeneralUtils.withAlpha(clusterItem.getColor(), 187));
            iconGenerator.setTextAppearance(R.style.Visit_TextView);
            String title = visibleLabel(event, clusterItem.getNumber() + ": " + clusterItem.getTitle());
            if (clusterItem.getSnippet() != null) {
                // The snippet is checked and shortened on its own and goes on a second line of the
                // icon.
                title = title + "\n" + visibleLabel(event, clusterItem.getSnippet());
            }
            options.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(title)));
        }
    }

    // Shortens long labels, or replaces the label when the event may not be shown
    private String visibleLabel(EvEvent event, String title) {
        // Allowed titles longer than 15 characters keep their first 10 plus an ellipsis, so "3:
        // Conference opening" becomes "3: Confere…", while a title of 15 characters stays whole.
        if (fragment.isEventAllowed(event)) {
            if (title.length() > 15) {
                title = title.substring(0, 10) + "…";
            }
        } else {
            title = EvgenieApplication.getAppContext().getResources().getString(R.string.hidden);
        }
        return title;
    }

    @Override
    protected final void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions options) {
        // count is the number of ClusterMarker labels appended so far, so items of other types add
        // neither text nor a line break.
        String text = "";
        int count = 0;
        for (T entry : cluster.getItems()) {
            if (entry instanceof MapNavigationViewFragment.ClusterMarker) {
                if (count > 0) {
                    text += "\n";
                }
                EvEvent event = EventRepositoryHolder.getInstance().getEvent(((MapNavigationViewFragment.ClusterMarker) entry).getEventId());
                text += visibleLabel(event, ((MapNavigationViewFragment.ClusterMarker) entry).getNumber() + ": " + ((MapNavigationViewFragment.ClusterMarker) entry).getTitle());
                count++;
            }
            // After five labels, a cluster with more than six items ends with an ellipsis line. A
            // cluster of exactly six therefore shows all six labels.
            if (count >= 5 && cluster.getSize() > 6) {
                text += "\n…";
                break;
            }
        }
        // The text goes into the marker title, not the icon; super then draws the default cluster
        // icon.
        options.title(text);
        super.onBeforeClusterRendered(cluster, options);
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }
}
