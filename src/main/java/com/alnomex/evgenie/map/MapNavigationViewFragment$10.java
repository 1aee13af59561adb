package com.alnomex.evgenie.map;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.e;

final class MapNavigationViewFragment$10 implements e {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$10(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void a(c googleMap) {
		fragment.map = googleMap;

		fragment.map.a(new com.google.android.gms.maps.c.b_2() {
			@Override
			public View a(com.google.android.gms.maps.model.c marker) {

				return null;
			}

			@Override
			public View b(com.google.android.gms.maps.model.c marker) {
				LinearLayout info = null;

				if (marker.c() != null && !"".equals(marker.c())) {
					info = new LinearLayout(fragment.j());
					info.setOrientation(LinearLayout.VERTICAL);

					TextView title = new TextView(fragment.j());
					title.setSingleLine(false);

					title.setTextColor(Color.BLACK);
					title.setGravity(Gravity.LEFT);
					title.setText(marker.c());

					info.addView(title);

					if (marker.d() != null && !"".equals(marker.d())) {
						TextView snippet = new TextView(fragment.j());
						snippet.setTextColor(Color.GRAY);
						snippet.setText(marker.d());

						info.addView(snippet);
					}

				}

				return info;
			}
		});

		MapNavigationViewFragment.access$9600(fragment);

		fragment.updateRoute();

	}
};
