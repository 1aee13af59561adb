/*
 * Map-ready callback for the map fragment. It stores the GoogleMap on the fragment and installs an
 * info window adapter, then calls setupClusterManager and updateRoute in that order. The adapter
 * keeps the default window frame. It builds the contents as a vertical layout holding the marker
 * title, with the snippet under it when one is set.
 */
package com.alnomex.evgenie.map;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class MarkerInfoWindowMapReadyCallback implements OnMapReadyCallback {
	final MapNavigationViewFragment fragment;

	MarkerInfoWindowMapReadyCallback(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		fragment.map = googleMap;

		fragment.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {

				// Returning null keeps the default window frame, and the map then asks
				// getInfoContents for the inner view.
				return null;
			}

			@Override
			public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
				LinearLayout info = null;

				// With a null or empty title this returns null, and the map falls back to its
				// default contents.
				if (marker.getTitle() != null && !"".equals(marker.getTitle())) {
					info = new LinearLayout(fragment.getActivity());
					info.setOrientation(LinearLayout.VERTICAL);

					TextView title = new TextView(fragment.getActivity());
					// Multi-line, so long titles wrap instead of being cut to one line.
					title.setSingleLine(false);

					title.setTextColor(Color.BLACK);
					title.setGravity(Gravity.LEFT);
					title.setText(marker.getTitle());

					info.addView(title);

					if (marker.getSnippet() != null && !"".equals(marker.getSnippet())) {
						TextView snippet = new TextView(fragment.getActivity());
						snippet.setTextColor(Color.GRAY);
						snippet.setText(marker.getSnippet());

						info.addView(snippet);
					}

				}

				return info;
			}
		});

		fragment.setupClusterManager();

		fragment.updateRoute();

	}
};
