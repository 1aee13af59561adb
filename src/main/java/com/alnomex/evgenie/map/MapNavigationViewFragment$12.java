/*
 * Runnable that builds and starts an AsyncTask to reset the fragment's route view and search
 * state, and keeps the task in fragment.initTask. onPreExecute runs first on the UI thread: it
 * refreshes the date label, empties the visit and route layouts, closes the route drawer if it is
 * open and calls access$8700. doInBackground then clears the optimizing and refreshing flags and
 * both between-visit collections. Both phases log any exception instead of throwing.
 */
package com.alnomex.evgenie.map;

import android.os.AsyncTask;

final class MapNavigationViewFragment$12 implements Runnable {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$12(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.initTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return resetSearchState();
			}

			@Override
			protected void onPostExecute(Void avoid) {
				super.onPostExecute(avoid);
			}

			@Override
			protected void onPreExecute() {
				try {
					super.onPreExecute();

					// clear and reset

					fragment.updateDateLabel();

					// visitsLayout may be null and is skipped, but routeLayout and routeDrawer are
					// used unchecked; an exception from them lands in the catch below, which also
					// skips access$8700.
					if (fragment.visitsLayout != null) {
						fragment.visitsLayout.removeAllViews();
					}

					fragment.routeLayout.removeAllViews();

					if (fragment.routeDrawer.isOpened()) {
						fragment.routeDrawer.close();
					}

					MapNavigationViewFragment.access$8700(fragment);
				} catch (Exception e) {
					fragment.log.error(e.getMessage(), e);
				}
			}

			private Void resetSearchState() {
				try {
					fragment.optimizing = false;
					fragment.refreshing = false;

					fragment.distanceBetweenVisits.clear();
					fragment.timeBetweenVisits.clear();

				} catch (Exception e) {
					fragment.log.error(e.getMessage(), e);
				}

				return null;
			}
		};
		fragment.initTask.execute();

	}

};
