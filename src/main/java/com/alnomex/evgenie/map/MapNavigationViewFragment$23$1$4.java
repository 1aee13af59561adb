package com.alnomex.evgenie.map;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.d;
import android.view.View;

import com.alnomex.evgenie.app.R;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Click listener that checks in the background whether street view imagery exists at the item's
 * location. Back on the UI thread, it either launches a street view intent for that location or
 * shows a dialog saying no data exists. The check is a HEAD request decided by the Content-Length
 * header alone, so no image body is downloaded.
 */
final class MapNavigationViewFragment$23$1$4 implements View.OnClickListener {
	final MapNavigationViewFragment$23$1 outer;
	final MapNavigationViewFragment.MapItem item;

	MapNavigationViewFragment$23$1$4(MapNavigationViewFragment$23$1 outer, MapNavigationViewFragment.MapItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onClick(View v) {

		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {

				return hasStreetViewImage(params);
			}

			private Boolean hasStreetViewImage(String... params) {

				// Stays false whenever the request or the parsing throws, so any error leads to
				// the no-data dialog.
				Boolean isExisting = false;
				HttpURLConnection conn = null;

				try {
					conn = (HttpURLConnection) new URL(params[0]).openConnection();
					conn.setRequestMethod("HEAD"); 

					// A response larger than 7000 bytes is taken as available street view imagery
					String length = conn.getHeaderField("Content-Length");

					// For example, a Content-Length of 6500 gives false and 12000 gives true. A
					// missing header makes parseInt throw, and the result stays false.
					isExisting = Integer.parseInt(length) > 7000;

				} catch (Exception e) {
					outer.outer.fragment.log.error(e.getMessage(), e);
				} finally {
					// conn stays null if building the URL or opening the connection threw, hence
					// the check before disconnect.
					if (conn != null) {
						conn.disconnect();
					}
				}

				return isExisting;
			}

			@Override
			protected void onPostExecute(Boolean isStreetView) {
				try {
					super.onPostExecute(isStreetView);

					if (isStreetView) {
						// Only the latitude and longitude in cbll vary with the item; the
						// remaining view parameters are fixed.
						String uri = "google.streetview:cbll="+item.getLocation().getLatitude()+","+item.getLocation().getLongitude()+"&cbp=1,99.56,,1,-5.27&mz=21";
						Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

						outer.outer.fragment.a(action);
					} else {
						d.a_2 builder = new d.a_2(outer.outer.fragment.j());
						builder.a(R.string.no_street_view_data_title);
						builder.b(R.string.no_street_view_data_msg);

						d dialog = builder.b();
						dialog.show();
					}
				} catch (Exception e) {
					outer.outer.fragment.log.error(e.getMessage(), e);
				}
			}
		}.execute("http://maps.googleapis.com/maps/api/streetview?size=400x400&location="+item.getLocation().getLatitude()+","+item.getLocation().getLongitude()+"&fov=90&heading=235&pitch=10&sensor=false");
	}
}
