/*
 * Shows one day's events on a Google map, with route lines between them, a side panel of visit
 * cards and a drawer listing each leg's distance and duration. collectRouteItems turns the shared
 * calendar's day into MapItem lists, optionally led by a start location. VisitRouteTask then
 * fetches a Directions JSON response for each leg off the UI thread through fetchRouteOptions and
 * fetchUrlContent, and adds cards, cluster markers, polylines and the camera move on the UI
 * thread. Per-leg metres and seconds are posted back into distanceBetweenVisits and
 * timeBetweenVisits under routeKey keys, where RouteLegAdapter reads them. Changes of day, start
 * or refresh mostly reach rebuildRoute through updateRoute; it cancels running tasks and clears
 * old data before a new build, and the first build waits for onMapReady, which sets map and
 * clusterManager.
 */
package com.alnomex.evgenie.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.Refreshable;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.edition.SelectLocationActivity;
import com.alnomex.evgenie.eventTemplate.EventTemplateActivity;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.gate.LicenceOptions;
import com.alnomex.evgenie.licence.gate.UnlimitedEventCreateClickListener;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.ChoiceListAdapter;
import com.alnomex.evgenie.utils.DatePickers;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapNavigationViewFragment extends BaseFragment implements View.OnClickListener,
        com.nhaarman.supertooltips.ToolTipView.OnToolTipViewClickedListener, Refreshable, com.alnomex.evgenie.mainView.Refreshable,
        DatePickers.OnDatePickedListener {
    /**
     * Both formats are read only by updateDateLabel. DAY_FORMAT writes the start of a week range
     * when it falls in a different month from the end, and MONTH_YEAR_FORMAT writes the label when
     * viewType is 3. Locale.getDefault() is read once, when the class loads.
     */
    private final static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final static SimpleDateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    /**
     * The three ways a route can begin. FIRST_EVENT adds nothing, so the route begins at the first
     * collected event, while CURRENT_LOCATION and CUSTOM_LOCATION put startLocation in front of
     * the events in collectRouteItems. Each value is one more than its index in VALUES, which is
     * how onSaveInstanceState and onCreate store and restore it.
     */
    static final class StartOption {
        public final static int FIRST_EVENT = 0x00001;
        public final static int CURRENT_LOCATION = 0x00002;
        public final static int CUSTOM_LOCATION = 0x00003;
        private final static int[] VALUES = {FIRST_EVENT, CURRENT_LOCATION, CUSTOM_LOCATION};

        /**
         * Returns a copy, so a caller that writes into the array cannot change VALUES.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Pixel sizes read once from the application context when the class loads.
     * VisitRouteTask.onPostExecute uses them as the width of the visits panel, its scroll view and
     * its inner layout, and as the panel's top margin.
     */
    final static int VISIT_BUTTON_WIDTH = (int) EvgenieApplication.getAppContext().getResources()
            .getDimension(R.dimen.map_navigation_visit_detail_button_width);
    final static int VISITS_TOP_MARGIN = (int) EvgenieApplication.getAppContext().getResources()
            .getDimension(R.dimen.map_navigation_visits_scroll_view_top_margin);
    ViewGroup visitsMainLayout;
    ScrollView visitsScrollView;
    ViewGroup visitsLayout;
    private ViewGroup animatedContentLayout;
    private TextView dateTextView;
    View mobilityButton;
    private com.nhaarman.supertooltips.ToolTipView mobilityTooltip;
    com.nhaarman.supertooltips.ToolTipView startTooltip;
    com.nhaarman.supertooltips.ToolTipView secondaryTooltip;
    ToolTipRelativeLayout tooltipLayout;
    private List<LicenceFeature> transportOptions;
    View startButton;
    private TextView startTextView;
    private ImageView startImageView;
    ImageButton toggleVisitsButton;
    ViewGroup routeLayout;
    /**
     * Created in setupClusterManager once the map is ready. buildVisitRoute clears its items, and
     * onPostExecute adds one ClusterMarker per drawn event, plus one for a Travel destination,
     * before calling cluster().
     */
    com.google.maps.android.clustering.ClusterManager<ClusterMarker> clusterManager;
    /**
     * Created in onCreate on the main thread, so the runnables that background code posts through
     * it, from fetchRouteOptions and showCantReadMapData, run on the UI thread. rebuildRoute also
     * uses it to queue its steps in a fixed order.
     */
    Handler handler;
    ProgressView progressView;
    private View loadingPanel;
    /**
     * Used only while startOption is CUSTOM_LOCATION or CURRENT_LOCATION; with FIRST_EVENT
     * collectRouteItems ignores it. It is saved in and restored from the instance state.
     */
    private EvgenieUserLocation startLocation;
    int startOption;
    /**
     * The shared day at the last startRouteBuild; refresh compares against it before rebuilding.
     */
    Date selectedDate;
    SlidingDrawer routeDrawer;
    /**
     * Selects the period shown: showNextPeriod steps one day for 0, 7 days for 1, 14 days for 2
     * and one month for 3. rebuildRoute builds a route only for 0; the other values show the
     * not-implemented toast.
     */
    Integer viewType;
    View rootView;
    View fragmentView;
    String routeTag;
    com.google.android.gms.maps.GoogleMap map;
    final Logger log = LoggerFactory.getLogger(MapNavigationViewFragment.class);
    /**
     * cancelRouteTasks cancels these three fields and every entry of routeTasks together;
     * startRouteBuild keeps its newest build in optimalRouteTask.
     */
    AsyncTask<Void, Void, Void> initTask;
    AsyncTask<Date, Void, OptimalRouteData> optimalRouteTask;
    AsyncTask<ArrayList<MapItem>, Void, RouteResult> routeLegsTask;
    /**
     * Six colours filled in onCreate and picked by index modulo six, so the seventh leg or drawn
     * event reuses the first colour.
     */
    int[] routeColors;
    private ArrayList<AsyncTask<Void, Void, List<PolylineOptions>>> routeTasks;
    /**
     * Set true in showOptimalRoute when an optimization is posted, which makes later calls do
     * nothing; rebuildRoute resets it, together with refreshing, to false.
     */
    boolean optimizing;
    /**
     * While true, showLoadingPanel leaves the loading panel as it is.
     */
    boolean refreshing;
    /**
     * Leg results keyed by routeKey, for example "STARTLOCATION$" followed by the first event's
     * id. Distances are the Directions response's metres and times its seconds, each summed over
     * one route's legs. RouteLegAdapter and the total getters read them, and both maps are saved
     * in instance state as serializable maps.
     */
    HashMap<String, Integer> distanceBetweenVisits, timeBetweenVisits;
    /**
     * Kept so requestUserLocation can replace an earlier listener and onDestroy can stop updates
     * that are still registered.
     */
    private LocationManager gpsLocationManager;
    private LocationListener gpsLocationListener;


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			handler = new Handler();
			routeTasks = new ArrayList<>();
			optimizing = false;
			refreshing = false;
			routeColors = new int[6];
			routeColors[0] = getResources().getColor(R.color.routeColor1);
			routeColors[1] = getResources().getColor(R.color.routeColor2);
			routeColors[2] = getResources().getColor(R.color.routeColor3);
			routeColors[3] = getResources().getColor(R.color.routeColor4);
			routeColors[4] = getResources().getColor(R.color.routeColor5);
			routeColors[5] = getResources().getColor(R.color.routeColor6);

			// A fresh fragment starts with empty leg maps and FIRST_EVENT; startLocation stays
			// null.
			if (savedInstanceState == null) {
				distanceBetweenVisits = new HashMap<>();
				timeBetweenVisits = new HashMap<>();
				this.startOption = StartOption.FIRST_EVENT;
			} else {
				// The leg results saved by onSaveInstanceState are read back, so distances and
				// times known before the state was saved can be shown again without a new fetch.
				distanceBetweenVisits = (HashMap<String, Integer>) savedInstanceState.
						getSerializable("MapNavigationViewActivity.KEY_DISTANCE_BETWEEN_VISITS");
				timeBetweenVisits = (HashMap<String, Integer>) savedInstanceState
						.getSerializable("MapNavigationViewActivity.KEY_TIME_BETWEEN_VISITS");
				savedInstanceState.getParcelableArray("com.alnomex.evgenie.KEY_NAVIGATION_HISTORY");
				// The start location may come back either as an EvgenieUserLocation or as a Map,
				// which the Map constructor turns into one; any other type leaves startLocation
				// null.
				Object val = savedInstanceState.getSerializable("com.alnomex.evgenie.KEY_START_LOCATION");
				if (val instanceof EvgenieUserLocation) {
					startLocation = (EvgenieUserLocation) val;
				} else if (val instanceof Map) {
					startLocation = new EvgenieUserLocation((Map<String, Object>) val);
				}
				// The saved option is used only when a location was restored as well; without one,
				// the start falls back to FIRST_EVENT whatever option was saved.
				if (startLocation != null) {
					// The stored value is the option minus one, which is its index in VALUES:
					// CUSTOM_LOCATION (3) is saved as 2, and VALUES[2] gives 3 back. A missing key
					// reads as 0, which is FIRST_EVENT.
					int ord = savedInstanceState.getInt("com.alnomex.evgenie.KEY_START_LOCATION_OPTION", 0);
					startOption = StartOption.values()[ord];
				} else {
					startOption = StartOption.FIRST_EVENT;
				}
			}
	    } catch (Exception e) {
	        log.error(e.getMessage(), e);
	    }
        // Kept in its own try, so the fragment is still registered when restoring the state above
        // failed.
        try {
	        final FragmentActivity activity = getActivity();
	        // Registration happens only when the host is a MainViewMaterialActivity.
	        if (activity instanceof MainViewMaterialActivity) {
	            ((MainViewMaterialActivity) activity).registerRefreshable(this);
	        }
        } catch (Exception e) {
            log.error("MapNavigationViewFragment.onCreate(): " + e.getMessage(), e);
        }
	}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from an earlier onCreateView is removed from its old parent first; a new view is
        // then inflated and replaces fragmentView.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        try {
            // On an InflateException fragmentView keeps whatever it held before, null on the first
            // call, and the lookups that follow are skipped; onViewCreated then works on that
            // earlier value and logs what fails.
            fragmentView = inflater.inflate(R.layout.map_navigation_view_fragment, container, false);
            routeLayout = (ViewGroup) fragmentView.findViewById(R.id.layoutOptimalRoute);
            routeDrawer = (SlidingDrawer) fragmentView.findViewById(R.id.slidingOptimalRoute);
            loadingPanel = fragmentView.findViewById(R.id.loadingPanelSlidingContent);
            progressView = (ProgressView) fragmentView.findViewById(R.id.progressBarLoading);
        } catch (InflateException e) {
            /* Do nothing */
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // The one-argument onViewCreated overridden below is called here directly, with the
        // inflated view as rootView, to wire all listeners and request the map.
        onViewCreated(fragmentView);
        return fragmentView;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.map_navigation_view_fragment;
    }

    @Override
	public final void onResume() {
		// setViewType turns a null viewType into 0 first, and updateDateLabel writes nothing while
		// viewType is null, so the order matters.
		super.onResume();

		setViewType(viewType);
		updateDateLabel();
	}

	@Override
	public final void onPause() {
		// Cancelling first means that tasks still running go to onCancelled rather than
		// onPostExecute, so no cards, markers or leg lines are added while the fragment is paused.
		cancelRouteTasks();

		super.onPause();
	}

	@Override
	public final void onDestroy() {
		// Stops GPS updates for the listener made by requestUserLocation, in case no fix arrived
		// before the fragment was destroyed, and drops the reference.
		if (gpsLocationListener != null) {
			gpsLocationManager.removeUpdates(gpsLocationListener);
			gpsLocationListener = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 5 is the one showStartChooser passes when it opens SelectLocationActivity
		// for a custom start.
		case 5: {
			if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the data intent is expected to carry extras. The address may
                // arrive as a Map, which is converted into an EvgenieUserLocation before the type
                // check below.
                Object addressExtra = data.getExtras().get("com.alnomex.evgenie.EXTRA_ADDRESS");
                if (addressExtra instanceof Map) {
                    addressExtra = new EvgenieUserLocation((Map<String, Object>) addressExtra);
                }
                if (addressExtra != null && (addressExtra instanceof EvgenieUserLocation)) {
                    EvgenieUserLocation value = (EvgenieUserLocation) addressExtra;
                    if (value != null) {
                        // A picked address becomes a CUSTOM_LOCATION start; setStartLocation
                        // updates the button label and rebuilds the route. Other result codes
                        // change nothing.
                        setStartLocation(value, StartOption.CUSTOM_LOCATION);
                    }
                }
			}
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds everything for the current day. Cancelling tasks and clearing the leg maps happen
	 * at once. Three runnables are posted and run in this order on the UI thread: clearing totals,
	 * leg rows and drawer text; refilling the leg rows with the new items; and, for viewType 0,
	 * startRouteBuild. Since the clear is queued before the refill, the list ends up showing the
	 * new items rather than an empty one.
	 */
	private void rebuildRoute() {
		try {
			// clearRouteInfo empties the total distance and duration texts, the leg rows and the
			// drawer messages before anything new is added.
			handler.post(new Thread() {
				@Override
				public final void run() {
					try {
						clearRouteInfo();
						float zoom = map.getCameraPosition().zoom;
						// A camera exactly at 15, the level centerMap and the zoom limit settle
						// on, is stepped out to 14; any other zoom is left as it is.
						if (zoom == 15.0F) {
							map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(zoom - 1.0F));
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});
	        // These steps run at once, before the posted runnables above. With the maps cleared,
	        // RouteLegAdapter shows the unknown text for every leg until new results are posted.
	        try {
				cancelRouteTasks();
				// A new route starts from scratch: legs, totals and the optimal route are worked out again
				optimizing = false;
				refreshing = false;
				distanceBetweenVisits.clear();
				timeBetweenVisits.clear();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
	        handler.post(new Runnable() {
				@Override
				public final void run() {
					try {
						// The list's adapter is a HeaderViewListAdapter because onViewCreated
						// added a header row, so the RouteLegAdapter is reached through
						// getWrappedAdapter.
						ListView listView = (ListView) fragmentView.findViewById(R.id.listViewRouteLegs);
						((RouteLegAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter())
								.setItems(collectRouteItems(true));
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});
			try {
				// Only viewType 0 builds a route, through startRouteBuild(true), posted so it runs
				// after the refill above; 1, 2 and 3 show the not-implemented toast, and null does
				// nothing.
				if (viewType != null) {
					if (viewType == 3) {
						try {
							Toast.makeText(getActivity(), getResources().getString(
									R.string.not_yet_implemented), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					} else if (viewType == 0) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								startRouteBuild(true);
							}
						});
					} else if (viewType == 1) {
						showNotYetImplemented();
					} else if (viewType == 2) {
						showNotYetImplemented();
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Cancels with interruption allowed, so a background fetch in progress may stop early, and
	 * cancelled tasks go to onCancelled instead of onPostExecute. Unlike startRouteBuild, this
	 * cancels whatever the task's status. Only routeTasks is emptied; the other fields keep their
	 * cancelled tasks.
	 */
	private void cancelRouteTasks() {
	    try {
	        if (routeTasks != null) {
	            for (AsyncTask<Void, Void, List<PolylineOptions>> routeTask : routeTasks) {
	                routeTask.cancel(true);
	            }
	            routeTasks.clear();
	        }
	        if (routeLegsTask != null) {
	            routeLegsTask.cancel(true);
	        }
	        if (initTask != null) {
	            initTask.cancel(true);
	        }
	        if (optimalRouteTask != null) {
	            optimalRouteTask.cancel(true);
	        }
	    } catch (Exception e) {
	        log.error(e.getMessage(), e);
	    }
	}

    /**
     * One marker for the cluster manager. number is the visit card's number and color its route
     * colour, both set in onPostExecute; a Travel event with a located destination gives two
     * markers with the same event id, number and colour.
     */
    public final class ClusterMarker implements com.google.maps.android.clustering.ClusterItem {
		private final String id;
		private final LatLng position;
		private final String title;
		private final String snippet;
		private final int number;
		private final int color;

		public ClusterMarker(String id, LatLng position, String title, String snippet, int number,
				int color) {
			this.id = id;
			this.position = position;
			this.title = title;
			this.number = number;
			this.color = color;
			this.snippet = snippet;
		}

		@Override
		public final LatLng getPosition() {
			return position;
		}

		public final String getEventId() {
			return id;
		}

		public final String getTitle() {
			return title;
		}

		public final int getNumber() {
			return number;
		}

		public final int getColor() {
			return color;
		}

		public final String getSnippet() {
			return snippet;
		}
	}

	/**
	 * Draws each leg with its own AsyncTask: n route items start n - 1 tasks, leg i going from
	 * item i to item i + 1 in routeColors[i % 6]. Four items give three tasks in the first three
	 * colours, and zero or one item gives none. The day is read once, so fetchRouteOptions can
	 * drop a leg when the shared day has moved on by the time it is fetched.
	 */
	private void postRouteUpdate(final boolean useCachedLocation) {
	    try {
	        handler.post(new Runnable() {
	            @Override
	            public final void run() {
	                try {
	                    final ArrayList<MapItem> items = collectRouteItems(true);
	                    final Date today = SharedCalendar.getInstance().getDate();
	                    for (int i = 0; i < items.size() - 1; i++) {
	                        final MapItem from = items.get(i);
	                        final MapItem to = items.get(i + 1);
	                        final int color = routeColors[i % routeColors.length];
	                        AsyncTask<Void, Void, List<PolylineOptions>> routeTask =
	                                new AsyncTask<Void, Void, List<PolylineOptions>>() {
	                            @Override
	                            protected List<PolylineOptions> doInBackground(Void... params) {
	                                return fetchRouteOptions(from, to, color, today);
	                            }

	                            @Override
	                            protected void onPostExecute(List<PolylineOptions> lineOpts) {
	                                try {
	                                    for (PolylineOptions lineOptions : lineOpts) {
	                                        map.addPolyline(lineOptions);
	                                    }
	                                } catch (Exception e) {
	                                    log.error(e.getMessage(), e);
	                                }
	                            }
	                        };
	                        // Kept in routeTasks so cancelRouteTasks can cancel it on pause or on
	                        // the next rebuild.
	                        routeTasks.add(routeTask);
	                        routeTask.execute();
	                    }
	                    // With useCachedLocation false the camera is also recentred by centerMap,
	                    // right after the tasks start and before any leg has been drawn.
	                    if (!useCachedLocation) {
	                        centerMap(map);
	                    }
	                } catch (Exception e) {
	                    log.error(e.getMessage(), e);
	                }
	            }
	        });
	    } catch (Exception e) {
	        log.error(e.getMessage(), e);
	    }
	}

	/**
	 * The intent names the Google Maps app's activity explicitly, so the URL opens there and not
	 * through a chooser; if that app is missing, startActivity throws ActivityNotFoundException.
	 */
	private void openInGoogleMaps(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(intent);
	}

	/**
	 * Locale.US keeps a dot as the decimal separator whatever the device language, and each
	 * coordinate gets seven decimals. For a destination at 45.5, -73.25 labelled "Office" with no
	 * from, the URL ends with "daddr=45.5000000,-73.2500000 (Office)" and saddr stays empty;
	 * showNavigationOptions labels that choice with the from_your_location string.
	 */
	private String buildNavigationUrl(EvgenieUserLocation from, String fromLabel, EvgenieUserLocation to,
			String toLabel) {
		try {
			return from == null
					? String.format(Locale.US, "http://maps.google.com/maps?saddr=&daddr=%1$.7f,%2$.7f (%3$s)",
					to.getLatitude(), to.getLongitude(), toLabel)
					: String.format(Locale.US,
					"http://maps.google.com/maps?saddr=%1$.7f,%2$.7f (%3$s)&daddr=%4$.7f,%5$.7f (%6$s)",
					from.getLatitude(), from.getLongitude(), fromLabel, to.getLatitude(),
					to.getLongitude(), toLabel);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Returned when formatting throws, for instance when to is null; this URL carries no
			// coordinates.
			return "http://maps.google.com/maps?saddr=&daddr";
		}
	}

    /**
     * Builds the route items of the shared day. A start item comes first only for CURRENT_LOCATION
     * or CUSTOM_LOCATION with a location set; events follow in the order the repository's set
     * yields them, skipping those being deleted. A Travel event with a destination adds a
     * DESTINATION item right after its EVENT item, so a custom start, a meeting and such a Travel
     * event give start, meeting, travel, travel's destination.
     */
    ArrayList<MapItem> collectRouteItems(boolean acceptedEventsOnly) {
        final Set<EvEvent> events = EventRepositoryHolder.getInstance().getEventsOnDay(SharedCalendar.getInstance().getDate());
        ArrayList<MapItem> items = new ArrayList<>();
        if ((startOption == StartOption.CUSTOM_LOCATION || startOption == StartOption.CURRENT_LOCATION)
                && startLocation != null) {
            items.add(new MapItem(startLocation));
        }
        for (EvEvent evt : events) {
            if (evt.isDeletionInProgress()) {
                continue;
            }
            boolean accepted = false;
            // Events of type "Tel/webinar" are never accepted, whatever the invitation says;
            // others are accepted when there is no invitation or the response is PRESENT,
            // NO_RESPONSE or MAYBE. With acceptedEventsOnly true unaccepted events are left out;
            // with false they are kept, flagged, and onPostExecute gives them a card but no
            // marker.
            if (!"Tel/webinar".equals(evt.getType())) {
                EventInvitation p = EventInvitations.getEventInvitation(evt);
                if (p == null || p.getInvitationResponse() == EnumInvitationResponse.PRESENT
                        || p.getInvitationResponse() == EnumInvitationResponse.NO_RESPONSE
                        || p.getInvitationResponse() == EnumInvitationResponse.MAYBE) {
                    accepted = true;
                }
            }
            if (acceptedEventsOnly && !accepted) {
                continue;
            }
            // A destination item keeps the accepted flag of its event.
            items.add(new MapItem(evt, MapItem.ItemType.EVENT, accepted));
            if (evt.getType().equals("Travel") && evt.getDestination() != null) {
                items.add(new MapItem(evt, MapItem.ItemType.DESTINATION, accepted));
            } else if (evt.getType().equals("Travel")) {
                log.warn("Event " + evt.getId()
                        + " is of type travel but ther is no destination");
            }

        }
        return items;
    }

	/**
	 * A route point: an event's own location, the destination of a Travel event, or the start
	 * location. Event-based items hold the event and an accepted flag; the start item holds only
	 * its location.
	 */
	public static final class MapItem {
		private EvEvent event;
		private int type;
		private EvgenieUserLocation startLocation;
		boolean accepted;

		public final static class ItemType {
			public final static int EVENT = 0x00001;
			public final static int DESTINATION = 0x00002;
			public final static int START_LOCATION = 0x00003;
			private final static int[] VALUES = {EVENT, DESTINATION, START_LOCATION};
		}

        /**
         * The key routeKey joins into leg keys: the event id, the id prefixed with "DESTINATION_",
         * or "STARTLOCATION", which is the same for any start location.
         */
        public final String getKey() {
            return type == ItemType.EVENT ? event.getId()
                    : type == ItemType.DESTINATION ? "DESTINATION_" + event.getId() : "STARTLOCATION";
        }

		public MapItem(EvEvent event, int type, boolean accepted) {
			this.event = event;
			this.type = type;
            this.accepted = accepted;
		}

		/**
		 * The start item is always accepted, so it stays in the list that collectRouteItems(true)
		 * builds.
		 */
		public MapItem(EvgenieUserLocation startLocation) {
			this.startLocation = startLocation;
			this.type = ItemType.START_LOCATION;
			this.accepted = true;
		}

		public final EvEvent getEvent() {
			return event;
		}

		/**
		 * The start item returns startLocation, an EVENT item its event's location and a
		 * DESTINATION item the event's destination; a non-start item without an event returns
		 * null. The result may itself be null, and the callers check for that before reading
		 * coordinates.
		 */
		public final EvgenieUserLocation getLocation() {
			return type == MapItem.ItemType.START_LOCATION ? startLocation : event != null ?
					(type == MapItem.ItemType.EVENT ?
                            event.getLocation() : event.getDestination()) : null;
		}

		public final int getType() {
			return type;
		}

		/**
		 * The destination label is the event_destination string formatted with the event title,
		 * and the start item uses the start string; both come from the application context, so no
		 * fragment is needed.
		 */
		public final String getLabel() {
			String label = type == MapItem.ItemType.EVENT ? event.getTitle() : type == MapItem.ItemType.DESTINATION ?
                    EvgenieApplication.getAppContext().getResources()
                            .getString(R.string.event_destination, event.getTitle()) :
					EvgenieApplication.getAppContext().getResources().getString(R.string.start);

			return label;
		}
	}

    /**
     * Lists the legs of the current items: row k joins item k and item k + 1, so there is one row
     * fewer than items, below the header row from onViewCreated. Each row looks up its leg result
     * in the fragment's maps by routeKey and shows unknown until that leg's fetch has posted a
     * result.
     */
    final class RouteLegAdapter extends BaseAdapter {
        private ArrayList<MapItem> items;

        public RouteLegAdapter(ArrayList<MapItem> items) {
            this.items = items;
        }

        @Override
        public final int getCount() {
            return items.size() - 1;
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        /**
         * Replaces the list and redraws; rebuildRoute and clearRouteInfo call it from runnables
         * posted on the UI thread.
         */
        public final void setItems(ArrayList<MapItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup detailLayout = (ViewGroup) LayoutInflater.from(getActivity())
                    .inflate(R.layout.map_navigation_route_leg_list_item, null);
            TextView legEvent1TextView = (TextView) detailLayout.findViewById(R.id.textViewVisit1);
            TextView legEvent2TextView = (TextView) detailLayout.findViewById(R.id.textViewVisit2);
            TextView legDistanceTextView = (TextView) detailLayout.findViewById(R.id.textViewDistance);
            TextView legDurationTextView = (TextView) detailLayout.findViewById(R.id.textViewDuration);

            legEvent1TextView.setText(items.get(position).getLabel());
            legEvent2TextView.setText(items.get(position + 1).getLabel());
            // Distance is stored in metres and shown in kilometres: 12345 becomes "12.345"
            // followed by the kilometer string.
            Integer legDistance = distanceBetweenVisits.get(routeKey(items.get(position), items.get(position + 1)));
            if (legDistance != null) {
                legDistanceTextView.setText((float) legDistance / 1000.0 + " "
                        + MapNavigationViewFragment.this.getResources().getString(R.string.kilometer));
            } else {
                legDistanceTextView.setText(MapNavigationViewFragment.this.getResources().getString(
                        R.string.unknown));
            }
            // Duration is stored in seconds and handed to formatShortDuration in whole minutes, so
            // 150 seconds become 2.
            Integer durationSecs = timeBetweenVisits.get(routeKey(items.get(position), items.get(position + 1)));
            if (durationSecs != null) {
                legDurationTextView.setText(GeneralUtils.formatShortDuration(durationSecs / 60));
                // The colour compares the "from" event's own length with the leg's travel time. An
                // event of 3600 seconds before a 3000-second leg gives a ratio of 1.2, green;
                // before a 3600-second leg, 1.0, orange; below 1 is red and from 1.5 up blue. A
                // row starting at a start or destination item uses a ratio of 2, blue, and a
                // travel time of 0 is shown red.
                if (durationSecs != 0) {
                    double ratio;
                    if (items.get(position).getType() == MapItem.ItemType.EVENT) {
                        ratio = (items.get(position).getEvent().getEnd().getTime() -
                                items.get(position).getEvent().getStart().getTime()) / 1000.0 / durationSecs;
                    } else {
                        ratio = 2;
                    }
                    if (ratio < 1) {
                        legDurationTextView.setBackgroundColor(getResources().getColor(R.color.colorDurationRed));
                    } else if (ratio >= 1 && ratio < 1.2) {
                        legDurationTextView.setBackgroundColor(getResources().getColor(R.color.colorDurationOrange));
                    } else if (ratio >= 1.2 && ratio < 1.5) {
                        legDurationTextView.setBackgroundColor(getResources().getColor(R.color.colorDurationGreen));
                    } else if (ratio >= 1.5) {
                        legDurationTextView.setBackgroundColor(getResources().getColor(R.color.colorDurationBlue));
                    }
                } else {
                    legDurationTextView.setBackgroundColor(getResources().getColor(R.color.colorDurationRed));
                }
            } else {
                legDurationTextView.setText(MapNavigationViewFragment.this.getResources().getString(
                        R.string.unknown));
            }

            return detailLayout;
        }
    }

	/**
	 * The result type of routeLegsTask: the route items, total distance and duration, success and
	 * cancel flags, and dates.
	 */
	public final class RouteResult {
		ArrayList<MapItem> items;
		int totalDistance;
		int totalDuration;
        public boolean success;
        public boolean cancelled;
        public Date[] dates;
	}

    /* Decodes an encoded polyline string into a list of points. */
    private static List<GeoPoint> decodePolyline(String encoded) {
        // Reads the encoded polyline format of the Directions API. Each character minus 63 gives
        // five data bits plus a continuation bit (32); chunks are joined lowest first, the lowest
        // bit of the result marks a negative value, and each value is a change from the previous
        // point in 1e-5 degrees. "AA" gives one point stored as microdegrees 10, 10, and "@@" one
        // at -10, -10.
        List<GeoPoint> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // A string that ends in the middle of a value makes charAt throw
                // StringIndexOutOfBoundsException, which fetchRouteOptions catches and logs.
                b = encoded.charAt(index++) - 63;
                result |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);
            lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);
            lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            // Converts the running 1e-5 totals into the 1e-6 integers GeoPoint stores: a total of
            // 4850000 becomes 48500000, which is 48.5 degrees.
            poly.add(new GeoPoint((int) ((((double) lat) / 100000.0d) * 1000000.0d), (int) ((((double) lng) / 100000.0d) * 1000000.0d)));
        }
        return poly;
    }

    private void showNotYetImplemented() {
        try {
            Toast.makeText(getActivity(), getResources()
                    .getString(R.string.not_yet_implemented), Toast.LENGTH_LONG)
                    .show();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The output of one buildVisitRoute run: stops are the accepted items that define legs and
     * camera, destinations every item that gets a card, polylines one list per fetched leg, and
     * bounds or origin the camera target. polylines starts empty, so onPostExecute can loop over
     * it even when no leg was fetched.
     */
    final class OptimalRouteData {
        List<MapItem> destinations;
        List<MapItem> stops;
        LatLng origin;
        List<List<PolylineOptions>> polylines = new ArrayList<>();
        LatLngBounds bounds;
        Date date;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // Only non-null fields are written; startOption is always written.
        if (viewType != null) {
            outState.putInt("com.alnomex.evgenie.KEY_VIEW_TYPE", viewType);
        }
        if (distanceBetweenVisits != null) {
            outState.putSerializable("MapNavigationViewActivity.KEY_DISTANCE_BETWEEN_VISITS", distanceBetweenVisits);
        }
        if (timeBetweenVisits != null) {
            outState.putSerializable("MapNavigationViewActivity.KEY_TIME_BETWEEN_VISITS", timeBetweenVisits);
        }
        if (startLocation != null) {
            outState.putSerializable("com.alnomex.evgenie.KEY_START_LOCATION", startLocation);
        }
        // The value minus one is the option's index in VALUES, which onCreate uses to restore it.
        outState.putInt("com.alnomex.evgenie.KEY_START_LOCATION_OPTION", startOption - 1);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Wires every control of a freshly inflated view, each block in its own try so one missing
	 * view does not stop the rest, then asks for the map asynchronously and fills the leg list
	 * with the current items. The first route build waits for onMapReady.
	 */
	@Override
	protected final void onViewCreated(final View rootView) {
		try {
			this.rootView = rootView;
			visitsMainLayout = (ViewGroup) rootView.findViewById(R.id.layoutVisitsMain);
			visitsScrollView = (ScrollView) rootView.findViewById(R.id.scrollViewVisits);
			visitsLayout = (ViewGroup) rootView.findViewById(R.id.layoutVisits);
            animatedContentLayout = (ViewGroup) rootView.findViewById(R.id.layoutAnimatedContent);
			dateTextView = (TextView) rootView.findViewById(R.id.textViewDate);
			tooltipLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipframelayout_mapView);
			// A touch on the tooltip layer closes the mobility and start tooltips: the new
			// ToolTipView passed in matches neither, so both are removed. Returning false lets the
			// touch go on to the views below. The add menu later replaces this listener.
			tooltipLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					dismissTooltipsExcept(new com.nhaarman.supertooltips.ToolTipView(getActivity().getApplicationContext()));
					return false;
				}
			});

			try {
				mobilityButton = fragmentView.findViewById(R.id.viewMobility);
				// "driving" is the starting travel mode: buildDirectionsUrl appends this tag as
				// the mode parameter, and showTransportChooser changes it. transportOptions is
				// read once here for that chooser.
				mobilityButton.setTag("driving");
				transportOptions = LicenceOptions.getInstance().getMobilityModeOptions();
				mobilityButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
                        try {
				            MapNavigationViewFragment.this.showTransportChooser();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
					}
				});
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				rootView.findViewById(R.id.buttonPrevious).setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						showPreviousPeriod();
					}
				});
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				rootView.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						showNextPeriod();
                    }
				});
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				startButton = rootView.findViewById(R.id.buttonStart);
				startTextView = (TextView) startButton.findViewById(R.id.startTv);
				startImageView = (ImageView) startButton.findViewById(R.id.startImg);
				startButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						showStartChooser();
					}
				});
				// Makes the button match the startOption restored in onCreate.
				updateStartLabel();
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				rootView.findViewById(R.id.buttonSelectDate).setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// The picker opens on the shared day and the current viewType; the chosen
						// day comes back through onDatePicked.
						showDatePicker(SharedCalendar.getInstance().getDate(), viewType);
					}
				});
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				final View addButton = rootView.findViewById(R.id.buttonNewVisit);
				// Mail, MultiEventButton and AnimatingTooltip (a team/profile model) are in no file: the
				// map's own add menu (split-out MapNavigationViewFragment$14, as the calendar's) offers
				// the licence-gated natures and the templates, and creates the event on the shown day.
				addButton.setOnClickListener(new UnlimitedEventCreateClickListener(rootView) {
					@Override
					protected void onAllowedClick(View v) {
						// The menu is built only when no add tooltip is showing, so a tap while it
						// is open does nothing; dismissTooltips sets secondaryTooltip back to
						// null.
						if (secondaryTooltip == null) {
							View content = LayoutInflater.from(getActivity())
									.inflate(R.layout.events_fragment_tooltips_list_choice, null);
							ListView choiceList = (ListView) content.findViewById(R.id.tooltip_choice_list);
							final List<LicenceFeature> options = LicenceOptions.getInstance().getVisitNatureOptionsWithModel();
							choiceList.setAdapter(new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, options));
							secondaryTooltip = tooltipLayout.showToolTipForView(new com.nhaarman.supertooltips.ToolTip().withContentView(content).withShadow().withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_MASTER_VIEW), addButton);
							secondaryTooltip.setOnToolTipViewClickedListener(MapNavigationViewFragment.this);
							choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// The choice goes ahead only when checkOrShowUpgrade returns
									// true for the option's enabled flag and key; otherwise the
									// tooltip stays open.
									if (UpgradeSnackbar.checkOrShowUpgrade(rootView, options.get(position).isEnabled(),
											options.get(position).getKey())) {
										// The new visit starts on the map's day at the current
										// hour, with the current minute passed through
										// roundToNearest15; only the date part comes from the
										// shared calendar.
										Calendar cal = Calendar.getInstance();
										int hoursNow = cal.get(Calendar.HOUR_OF_DAY);
										int minutesNow = GeneralUtils.roundToNearest15(cal.get(Calendar.MINUTE));
										cal.setTime(SharedCalendar.getInstance().getDate());
										cal.set(Calendar.HOUR_OF_DAY, hoursNow);
										cal.set(Calendar.MINUTE, minutesNow);
										// List positions and the numbers passed to
										// openCreateVisitActivity differ: position 1 passes 2 and
										// position 2 passes 1. Position 3 opens the template
										// screen instead, and any other position only closes the
										// tooltips.
										switch (position) {
											case 0:
												UiHelper.openCreateVisitActivity(MapNavigationViewFragment.this, cal.getTime(), 0);
												break;
											case 1:
												UiHelper.openCreateVisitActivity(MapNavigationViewFragment.this, cal.getTime(), 2);
												break;
											case 2:
												UiHelper.openCreateVisitActivity(MapNavigationViewFragment.this, cal.getTime(), 1);
												break;
											case 3:
												startActivity(new Intent(getActivity(), EventTemplateActivity.class));
												break;
											default:
										}
										dismissTooltips();
									}
								}
							});
							// From the first add menu on, touches on the tooltip layer go to
							// dismissTooltips, which closes the start and add tooltips but not the
							// mobility one, and the touch is consumed only when something was
							// closed.
							tooltipLayout.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View view, MotionEvent event) {
									return dismissTooltips();
								}
							});
						}
					}
				});
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				// A non-zero result means Play services are not usable; the error dialog is shown,
				// but the map is still requested below.
				int resp = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
				if (resp != 0) {
					com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resp, getActivity(), 0).show();
				}
				SupportMapFragment frag = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
				// onMapReady is where map is first set, so the cluster manager, the camera and the
				// first route build all happen here, in this order; buildVisitRoute clears
				// clusterManager's items, so the manager must exist before a build runs.
				frag.getMapAsync(new OnMapReadyCallback() {
					@Override
					public final void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
						try {
							map = googleMap;
							setupClusterManager();
							centerMap(googleMap);
							updateRoute();
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				});
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				final ListView list = (ListView) rootView.findViewById(R.id.listViewRouteLegs);
				// The header row reuses the leg row layout with the column titles and the header
				// colour, and is added only when the list has none. It is added before setAdapter,
				// which older platform versions require for header views.
				if (list.getHeaderViewsCount() == 0) {
					ViewGroup detailLayout = (ViewGroup) LayoutInflater.from(getActivity()).
							inflate(R.layout.map_navigation_route_leg_list_item, null);
					TextView legEvent1TextView = (TextView) detailLayout.findViewById(R.id.textViewVisit1);
					TextView legEvent2TextView = (TextView) detailLayout.findViewById(R.id.textViewVisit2);
					TextView legDistanceTextView = (TextView) detailLayout.findViewById(R.id.textViewDistance);
					TextView legDurationTextView = (TextView) detailLayout.findViewById(R.id.textViewDuration);

					legEvent1TextView.setText(getResources().getString(R.string.map__navigation_from));
					legEvent1TextView.setBackgroundColor(getResources().getColor(R.color.colorMapNavigationListHeader));
					legEvent2TextView.setText(getResources().getString(R.string.map__navigation_to));
					legEvent2TextView.setBackgroundColor(getResources().getColor(R.color.colorMapNavigationListHeader));
					legDistanceTextView.setText(getResources().getString(R.string.map__navigation_distance));
					legDistanceTextView.setBackgroundColor(getResources().getColor(R.color.colorMapNavigationListHeader));
					legDurationTextView.setText(MapNavigationViewFragment.this.getResources().getString(
							R.string.map__navigation_duration));
					legDurationTextView.setBackgroundColor(getResources().getColor(R.color.colorMapNavigationListHeader));
					list.addHeaderView(detailLayout);
				}
				// The leg rows start with the accepted items known now; rebuildRoute later
				// replaces them through setItems.
				ArrayList<MapItem> items = collectRouteItems(true);
				BaseAdapter listAdapter = new RouteLegAdapter(items);
				list.setAdapter(listAdapter);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			try {
				// The button is shown only when no network is connected; a tap turns Wi-Fi on and
				// hides the button again.
				if (!AppUtils.isNetworkConnected()) {
					final View activateWifiButton = rootView.findViewById(R.id.buttonActivateWifi);
					activateWifiButton.setVisibility(View.VISIBLE);
					activateWifiButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							try {
								((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
								activateWifiButton
										.setVisibility(View.GONE);
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							}
						}
					});
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			try {
				toggleVisitsButton = (ImageButton) rootView.findViewById(R.id.imageButtonToggleVisits);
				toggleVisitsButton.setImageResource(R.drawable.next);
				// The opened state lives in the button's tag under key_visits_opened, starting
				// false with the next icon; closeVisitDetails and openVisitDetails keep tag and
				// icon in step.
				toggleVisitsButton.setTag(R.string.key_visits_opened, false);
				toggleVisitsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						try {
							boolean opened = (Boolean) toggleVisitsButton.
									getTag(R.string.key_visits_opened);
							if (opened) {
								closeVisitDetails();
							} else {
								openVisitDetails();
	                    	}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				});
			} catch (final Exception e) {
				log.error(e.getMessage(), e);
			}

            final SlidingDrawer slidingPanel = (SlidingDrawer) rootView.findViewById(R.id.slidingOptimalRoute);
			slidingPanel.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				@Override
				public final void onDrawerOpened() {
					try {
						// Opening the drawer shows the loading panel and tries an optimal route,
						// and the drawer is then invalidated on the UI thread so it redraws.
						showLoadingPanel();
						showOptimalRoute();
						// legs and totals of a route already built (a build still running fills them when done)
						if (optimalRouteTask != null && optimalRouteTask.getStatus() == AsyncTask.Status.FINISHED) {
							handler.post(new RouteLegsUiUpdater(MapNavigationViewFragment.this));
						}
						MapNavigationViewFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								rootView.findViewById(R.id.slidingOptimalRoute).invalidate();
							}
						});
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
            });

            // Each new view starts with viewType 0, the one-day period, before onResume runs.
            setViewType(0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

	/**
	 * After a camera animation ends, a zoom above 15 is animated back to 15, so fitting close
	 * stops or centring does not leave the map closer than that. A fit that ends at 18 is pulled
	 * back to 15; one that ends at 12 is left as it is.
	 */
	private com.google.android.gms.maps.GoogleMap.CancelableCallback createZoomLimitListener() {
		return new com.google.android.gms.maps.GoogleMap.CancelableCallback() {
			@Override
			public final void onFinish() {
				try {
					if (map.getCameraPosition().zoom > 15.0F) {
						map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(15.0F));
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		};
	}

	/**
	 * Runs on a background thread. It asks for directions from one item to the next, takes the
	 * first route in the response, sums distance and duration over its legs, and joins the points
	 * of all steps into one PolylineOptions in the given colour. The result is empty when the
	 * fetch fails, the response has no routes or the shared day has changed; otherwise it holds
	 * that one line.
	 */
	List<PolylineOptions> fetchRouteOptions(MapItem from,
			MapItem to, int color, Date day) {
		List<PolylineOptions> lineOpts = new ArrayList<>();
		try {
			String directionsUrl = buildDirectionsUrl(from, to);
			log.debug("URL=" + directionsUrl);
			String routeStr = fetchUrlContent(directionsUrl);
			if (routeStr != null) {
				List<GeoPoint> aux = new ArrayList<>();
				JSONObject json = new JSONObject(routeStr);
				JSONArray routeArray = json.getJSONArray("routes");
				// Only the first route is used, even when the response offers several.
				if (routeArray != null && routeArray.length() > 0) {
					PolylineOptions lineOptions = new PolylineOptions()
							.color(color);
					JSONObject arr = routeArray.getJSONObject(0);
					JSONArray legsArr = arr.getJSONArray("legs");
					int totalDist = 0;
					int totalTime = 0;

					for (int k = 0; k < legsArr.length(); k++) {
						JSONObject leg = legsArr.getJSONObject(k);
						// Directions distances are in metres and durations in seconds; two legs of
						// 1200 and 800 metres give totalDist 2000.
						totalDist += leg.getJSONObject("distance")
								.getInt("value");
						totalTime += leg.getJSONObject("duration")
								.getInt("value");
						JSONArray stepsArr = leg.getJSONArray("steps");
						for (int s = 0; s < stepsArr.length(); s++) {
							JSONObject step = stepsArr.getJSONObject(s);
							String polyline = step.getJSONObject("polyline")
									.getString("points");
							List<GeoPoint> steps = decodePolyline(polyline);
							aux.addAll(decodePolyline(polyline));
							for (GeoPoint geo : steps) {
								// Converts GeoPoint microdegrees back to degrees, so 48500000
								// becomes 48.5.
								LatLng point = new LatLng(
										geo.getLatitudeE6() / 1000000d, geo
												.getLongitudeE6() / 1000000d);
								lineOptions.add(point);
							}
						}
					}
					// The shared day is checked twice: here, on the background thread, to decide
					// whether the line is returned at all, and again in the posted runnable before
					// the maps are written, so results for a day that was left in between are
					// dropped. Date.equals compares exact millisecond values.
					if (SharedCalendar.getInstance().getDate().equals(day)) {
						lineOpts.add(lineOptions);
						final String legKey = routeKey(from, to);
						final int legDist = totalDist;
						final int legTime = totalTime;
						// Both maps are written here, on the UI thread, and not from the
						// background thread that fetched the leg.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								if (SharedCalendar.getInstance().getDate().equals(day)) {
									distanceBetweenVisits.put(legKey, legDist);
									timeBetweenVisits.put(legKey, legTime);
								}
							}
						});
					}
				} else if (routeArray.length() == 0) {
					// Posted because this method runs off the UI thread, where a toast cannot be
					// shown.
					handler.post(new Runnable() {
						@Override
						public final void run() {
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.toast_no_route_found),
                                    Toast.LENGTH_LONG).show();
                        }
					});
				}
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return lineOpts;
	}

	/**
	 * Joins the two item keys with "$": a leg from the start to an event with id 42 gets
	 * "STARTLOCATION$42", and from that event to its Travel destination "42$DESTINATION_42". The
	 * same key is built when a leg is stored and when it is read.
	 */
	private static String routeKey(MapItem from, MapItem to) {
		return from.getKey() + "$" + to.getKey();
	}

	/**
	 * Both items need a location with non-null coordinates, since a null Double throws on
	 * unboxing; buildVisitRoute checks this before fetching a leg, and fetchRouteOptions catches
	 * the exception otherwise. The result is the services base URL followed by, for example,
	 * "/maps/api/directions/json?origin=48.5,2.25&destination=48.6,2.3&sensor=true&mode=driving",
	 * the mode being the mobility button's tag.
	 */
	String buildDirectionsUrl(MapItem from, MapItem to) {
		Double oriLat = from.getLocation().getLatitude();
		Double oriLng = from.getLocation().getLongitude();
		Double desLat = to.getLocation().getLatitude();
		Double desLng = to.getLocation().getLongitude();

		StringBuilder urlString = new StringBuilder();
		urlString.append(AppUtils.getGoogleServicesUrl()).append("/maps/api/directions/json");
		urlString.append("?origin=");
		urlString.append(Double.toString(oriLat));
		urlString.append(",");
		urlString.append(Double.toString(oriLng));
		urlString.append("&destination=");
		urlString.append(Double.toString(desLat));
		urlString.append(",");
		urlString.append(Double.toString(desLng));
		urlString.append("&sensor=true");
		String mode = (String) mobilityButton.getTag();
		urlString.append("&mode=").append(mode);
		return urlString.toString();
	}

	/**
	 * Runs on a background thread and returns the whole body with each line ending in "\n", or
	 * null when anything fails. An HTTP error status makes getInputStream throw an IOException;
	 * that and any other exception also post the can't-read toast, while a malformed URL is only
	 * logged. Reader and connection are closed in the finally block either way.
	 */
	String fetchUrlContent(String url) {
		String data = "";
		HttpURLConnection con = null;
		BufferedReader br = null;
		try {
			con = (HttpURLConnection) new URL(url)
					.openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(false);
			con.setDoInput(true);
			con.connect();

			br = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			StringBuffer sb = new StringBuffer();

			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			data = sb.toString();
		} catch (MalformedURLException e) {
			log.error(e.getMessage(), e);
			data = null;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			data = null;
			showCantReadMapData();
		} catch (Exception e) {
            log.error(e.getMessage(), e);
            data = null;
            showCantReadMapData();
        } finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return data;
	}

	// Called from the route tasks' background threads: the toast is shown on the UI thread
	private void showCantReadMapData() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				Toast.makeText(getActivity(), getResources().getString(R.string.toast_cant_read_map_data),
						Toast.LENGTH_LONG).show();
			}
		});
	}

    /**
     * Empties the drawer's message area, the layout that showRouteMessage fills.
     */
    final void clearRouteLegs() {
        try {
            ViewGroup layout = (ViewGroup) fragmentView.findViewById(R.id.layoutOptimalRoute);
            layout.removeAllViews();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Replaces whatever the drawer area shows with a single coloured text, so only the latest
     * message is visible.
     */
    void showRouteMessage(String msg, int color) {
        try {
            ViewGroup layout = (ViewGroup) fragmentView.findViewById(R.id.layoutOptimalRoute);
            clearRouteLegs();
            TextView text = new TextView(getActivity());
            text.setText(msg);
            text.setTextColor(color);
            layout.addView(text);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Opens the transport list under the mobility button, only when it is not already open. An
     * allowed pick stores the option's name in the button's tag, which buildDirectionsUrl sends as
     * the mode, updates the button's text or icon, rebuilds the route and closes the list; a
     * refused pick leaves the list open.
     */
    final void showTransportChooser() {
        try {
            if (mobilityTooltip == null) {
                View colorOptions;
                colorOptions = LayoutInflater.from(getActivity())
                        .inflate(R.layout.events_fragment_tooltips_list_choice, null);
                ListView choiceList = (ListView) colorOptions.findViewById(R.id.tooltip_choice_list);
                choiceList.setAdapter(new ChoiceListAdapter(getActivity(),
                        R.layout.tooltip_list_item_layout,
                        transportOptions));
                mobilityTooltip = tooltipLayout.showToolTipForView(new com.nhaarman.supertooltips.ToolTip().withContentView(colorOptions).withShadow().withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_MASTER_VIEW),
                        fragmentView.findViewById(R.id.viewMobility));
                mobilityTooltip.setOnToolTipViewClickedListener(MapNavigationViewFragment.this);
                choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        if (UpgradeSnackbar.checkOrShowUpgrade(rootView,
                                transportOptions.get(position).isEnabled(),
                                transportOptions.get(position).getKey()))
                        {
                            mobilityButton.setTag(transportOptions.get(position).getName());
                            if (mobilityButton instanceof TextView) {
                                ((TextView) mobilityButton).setText(transportOptions.get(position).getName());
                            } else if (mobilityButton instanceof ImageView) {
                                // Icons follow list positions 0 to 3: car, walking, bike and
                                // transit; any other position keeps the current icon.
                                switch (position) {
                                    case 0: {
                                        ((ImageView) mobilityButton).setImageResource(R.drawable.ic_directions_car_black_24dp);
                                        break;
                                    }
                                    case 1: {
                                        ((ImageView) mobilityButton).setImageResource(R.drawable.ic_directions_walk_black_24dp);
                                        break;
                                    }
                                    case 2: {
                                        ((ImageView) mobilityButton).setImageResource(R.drawable.ic_directions_bike_black_24dp);
                                        break;
                                    }
                                    case 3: {
                                        ((ImageView) mobilityButton).setImageResource(R.drawable.ic_directions_transit_black_24dp);
                                        break;
                                    }
                                }
                            }
                            try {
                                rebuildRoute();
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                            mobilityTooltip.remove();
                            mobilityTooltip = null;
                        }
                    }
                });
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

	/**
	 * null and 0 both give 0, and 1 to 3 are kept as they are; any other value leaves viewType
	 * unchanged.
	 */
	private void setViewType(Integer type) {
		try {
			if (type == null || type == 0) {
				viewType = 0;
			} else if (type == 1) {
				viewType = 1;
			} else if (type == 2) {
				viewType = 2;
			} else if (type == 3) {
				viewType = 3;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * For the mobility view a second click closes an open transport list instead of opening
	 * another one.
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.viewMobility:
				if (mobilityTooltip == null) {
					showTransportChooser();
				} else {
					mobilityTooltip.remove();
					mobilityTooltip = null;
				}
				break;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

    /**
     * Either asks the user to enable GPS or waits for one GPS fix. When GPS is off, a dialog
     * offers the location settings screen and no location is requested, so the start option has to
     * be picked again later. When it is on, an earlier listener is removed first, so only one
     * waits at a time.
     */
    final void requestUserLocation() {
        try {
            final LocationManager locationManager = (LocationManager) getActivity().
                    getSystemService(Context.LOCATION_SERVICE);

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setMessage(R.string.ask_to_enable_gps)
                        .setCancelable(false)
                        .setPositiveButton(R.string.lang_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent settingsScreen = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                settingsScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startActivity(settingsScreen);
                            }
                        })
                        .setNegativeButton(R.string.lang_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                    builder.create().show();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            } else {
                if (gpsLocationListener != null) {
                    locationManager.removeUpdates(gpsLocationListener);
                }
                gpsLocationManager = locationManager;
                // A minimum time of 0 and a minimum distance of 0 ask for fixes as often as the
                // provider delivers them; the listener stops updates after the first one.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, gpsLocationListener = new LocationListener() {
                    public final void onLocationChanged(Location location) {
                        try {
                            // The first fix becomes a location labelled with the here string and
                            // is set as the CURRENT_LOCATION start, which rebuilds the route.
                            EvgenieUserLocation loc = EvgenieUserLocation.create(getResources().
                                    getString(R.string.here), location.getLongitude(),
                                    location.getLatitude());

                            locationManager.removeUpdates(this);
                            setStartLocation(loc, StartOption.CURRENT_LOCATION);
                            locationManager.removeUpdates(this);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }

                    public final void onProviderDisabled(String provider) {
                    }

                    public final void onProviderEnabled(String provider) {
                    }

                    public final void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                });
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

	/**
	 * Clicks on a tooltip's body are ignored; tooltips close through the touch listeners and the
	 * item clicks instead.
	 */
	@Override
	public final void onToolTipViewClicked(com.nhaarman.supertooltips.ToolTipView tooltip) {
	}

	/**
	 * Called with null and FIRST_EVENT to go back to the first event, or with a location and
	 * CURRENT_LOCATION or CUSTOM_LOCATION; the label and the route follow the new values at once.
	 */
	private void setStartLocation(EvgenieUserLocation location, int option) {
		try {
			startOption = option;
			startLocation = location;
			updateStartLabel();
			updateRoute();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void updateStartLabel() {
		try {
            // The text differs per option while the icon is the same for all three; an unknown
            // option leaves the button unchanged.
            switch (startOption) {
                case StartOption.FIRST_EVENT: {
                    startTextView.setText(getResources().getString(R.string.first_event));
                    startImageView.setImageResource(R.drawable.ic_location_on_blue_500_36dp);
                    break;
                }
                case StartOption.CURRENT_LOCATION: {
                    startTextView.setText(getResources().getString(R.string.location));
                    startImageView.setImageResource(R.drawable.ic_location_on_blue_500_36dp);
                    break;
                }
                case StartOption.CUSTOM_LOCATION: {
                    startTextView.setText(getResources().getString(R.string.custom));
                    startImageView.setImageResource(R.drawable.ic_location_on_blue_500_36dp);
                    break;
                }
                default:
                    break;
            }
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void setDate(Date date) {
	    try {
	        // The shared calendar holds the shown day: collectRouteItems, the route build and the
	        // date label all read it from there.
	        SharedCalendar.getInstance().setTime(date);
	    } catch (Exception e) {
	        log.error(e.getMessage(), e);
	    }
	}

	public final void forceRouteUpdate() {
	    updateRoute();
	}

	/**
	 * Writes the period label for the current viewType: 0 shows the medium date and 3 the month
	 * and year. For 1 and 2 the start is the first day of the current week and the end that start
	 * plus 7 days, or plus 14 for 2. When both fall in the same month only the start's day number
	 * is written, as in "13 - " followed by the medium end date; otherwise DAY_FORMAT adds the
	 * month.
	 */
	final void updateDateLabel() {
		try {
			if (dateTextView != null) {
				String date = "";
				if (viewType != null) {
					if (viewType == 1 || viewType == 2) {
						GregorianCalendar firstDayOfWeek = new GregorianCalendar();
						firstDayOfWeek.setTime(SharedCalendar.getInstance()
								.getDate());
						firstDayOfWeek.set(GregorianCalendar.DAY_OF_WEEK,
								firstDayOfWeek.getFirstDayOfWeek());
						GregorianCalendar lastDayOfWeek = new GregorianCalendar();
						lastDayOfWeek.setTime(SharedCalendar.getInstance()
								.getDate());
						lastDayOfWeek.set(GregorianCalendar.DAY_OF_WEEK,
								lastDayOfWeek.getFirstDayOfWeek());
						lastDayOfWeek.add(GregorianCalendar.DAY_OF_YEAR, 7);
						if (viewType == 2) {
							lastDayOfWeek.add(GregorianCalendar.DAY_OF_YEAR, 7);
						}
						if (firstDayOfWeek.get(GregorianCalendar.MONTH) == lastDayOfWeek
								.get(GregorianCalendar.MONTH)) {
							date = firstDayOfWeek.get(GregorianCalendar.DAY_OF_MONTH) + "";
						} else {
							date = DAY_FORMAT.format(firstDayOfWeek.getTime());
						}
						date = date + " - "
								+ DateFormats.formatMediumDate(lastDayOfWeek.getTime());
					} else if (viewType == 0) {
						date = DateFormats.formatMediumDate(SharedCalendar.getInstance()
								.getDate());
					} else if (viewType == 3) {
						date = MONTH_YEAR_FORMAT.format(SharedCalendar.getInstance().getDate());
					}
					dateTextView.setText(date);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public final void refresh() {
		try {
			// Rebuilds only once the map exists, and only when the shared calendar's date is not
			// selectedDate, the day of the last build.
			if (map != null && SharedCalendar.getInstance().getDate() != selectedDate) {
				updateRoute();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The label comes first, then the route, both for the day the callers have just put in the
	 * shared calendar.
	 */
	final void refreshAll() {
		updateDateLabel();
		updateRoute();
	}

	/**
	 * setStartLocation, refresh, reloadContent, refreshAll, forceRouteUpdate, onMapReady and the
	 * date-swap dialog all rebuild through here; showTransportChooser calls rebuildRoute directly.
	 */
	final void updateRoute() {
		try {
			rebuildRoute();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public final void reloadContent() {
		try {
			updateRoute();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Falls back to true when EventLifeCache throws, so a failed lookup counts as allowed.
	 */
	final boolean isEventAllowed(EvEvent event) {
		boolean eventIsAllowed = true;
		try {
			eventIsAllowed = EventLifeCache.isEventAllowed(event);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return eventIsAllowed;
	}

	/**
	 * Sums every stored leg in metres. The map is cleared on each rebuild, so the sum covers the
	 * legs fetched since then, and an empty map gives 0.
	 */
	final int getTotalDistance() {
		int total = 0;
		for (Integer distance : distanceBetweenVisits.values()) {
			total = distance + total;
		}
		return total;
	}

	/**
	 * Sums the stored leg times in seconds, on the same terms as getTotalDistance.
	 */
	final int getTotalDuration() {
		int total = 0;
		for (Integer duration : timeBetweenVisits.values()) {
			total = duration + total;
		}
		return total;
	}

	/**
	 * Closes the start and add tooltips but not the mobility one; the return value tells the touch
	 * listener whether to consume the touch.
	 */
	final boolean dismissTooltips() {
		boolean dismissed = false;
		if (startTooltip != null) {
			startTooltip.remove();
			startTooltip = null;
			dismissed = true;
		}
		if (secondaryTooltip != null) {
			secondaryTooltip.remove();
			secondaryTooltip = null;
			dismissed = true;
		}
		return dismissed;
	}

	/**
	 * When the host is a PermissionCheckerActivity, the location request waits for its permission
	 * callback; under any other host it goes ahead directly.
	 */
	final void requestLocationWithPermission() {
		FragmentActivity activity = getActivity();
		if (activity instanceof PermissionCheckerActivity) {
			((PermissionCheckerActivity) activity).checkPermission("android.permission.ACCESS_FINE_LOCATION",
					new PermissionCheckerActivity.PermissionCallback() {
						@Override
						public void onPermissionGranted() {
							requestUserLocation();
						}
					});
		} else {
			requestUserLocation();
		}
	}

	/**
	 * Clears what the previous build showed in the drawer: both total texts, the leg rows and any
	 * message. The map itself is cleared by VisitRouteTask.onPreExecute.
	 */
	final void clearRouteInfo() {
		try {
			((TextView) fragmentView.findViewById(R.id.textViewTotalDistance)).setText("");
			((TextView) fragmentView.findViewById(R.id.textViewTotalDuration)).setText("");
			ListView listView = (ListView) fragmentView.findViewById(R.id.listViewRouteLegs);
			((RouteLegAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter())
					.setItems(new ArrayList<MapItem>());
			clearRouteLegs();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Brings every card back to its R.id.empty face: each flipper showing another child is
	 * advanced once with showNext. openVisitDetails does the reverse.
	 */
	final void closeVisitDetails() {
		try {
			toggleVisitsButton.setImageResource(R.drawable.next);
			toggleVisitsButton.setTag(R.string.key_visits_opened, false);
			for (int i = 0; i < visitsLayout.getChildCount(); i++) {
				View view = visitsLayout.getChildAt(i).findViewById(R.id.flipperVisitDetails);
				if (view != null) {
					ViewFlipper flipper = (ViewFlipper) view;
					if (flipper.getCurrentView().getId() != R.id.empty) {
						flipper.showNext();
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Advances each flipper that currently shows R.id.empty, and records the opened state in the
	 * toggle button's tag.
	 */
	final void openVisitDetails() {
		try {
			toggleVisitsButton.setImageResource(R.drawable.previous);
			toggleVisitsButton.setTag(R.string.key_visits_opened, true);
			for (int i = 0; i < visitsLayout.getChildCount(); i++) {
				View view = visitsLayout.getChildAt(i).findViewById(R.id.flipperVisitDetails);
				if (view != null) {
					ViewFlipper flipper = (ViewFlipper) view;
					if (flipper.getCurrentView().getId() == R.id.empty) {
						flipper.showNext();
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The fade takes 500 ms, and the visibility change is posted 700 ms later, after the fade; a
	 * button already in the requested state is left alone.
	 */
	final void setMobilityButtonVisible(boolean visible) {
		try {
			if (visible && mobilityButton.getVisibility() != View.VISIBLE) {
				mobilityButton.animate().setDuration(500L).alpha(1.0F);
				handler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						mobilityButton.setVisibility(View.VISIBLE);
					}
				}, 700L);
			} else if (!visible && mobilityButton.getVisibility() != View.GONE) {
				mobilityButton.animate().setDuration(500L).alpha(0.0F);
				handler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						mobilityButton.setVisibility(View.GONE);
					}
				}, 700L);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Asks before exchanging the dates of two events; on yes EventNativeController swaps them and
	 * the route is rebuilt. The move-up button passes the card's event and the event before it.
	 */
	final void confirmSwitchStartEvent(EvEvent event, EvEvent otherEvent) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.dialog_confirmation))
					.setMessage(getResources().getString(R.string.dialog_map_switch_start_date_msg,
							event.getTitle(), otherEvent.getTitle()))
					.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// the two events exchange their dates (split-out MapNavigationViewFragment$28)
							EventNativeController.getInstance().swapEventDates(MapNavigationViewFragment.this, event, otherEvent);
							dialog.dismiss();
							updateRoute();
						}
					})
					.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * With no neighbour the Maps app opens straight away with only a destination. Otherwise the
	 * choices are built in order: from your location always, then previous to this item and this
	 * item to next, each only when that neighbour has both coordinates. If only the first choice
	 * remains it opens without a dialog; the first card with a located next item gives two
	 * choices.
	 */
	final void showNavigationOptions(MapItem item, MapItem previous, MapItem next) {
		try {
			if (previous == null && next == null) {
				openInGoogleMaps(buildNavigationUrl(null, null, item.getLocation(), item.getLabel()));
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final List<String> urls = new ArrayList<>();
				List<String> labels = new ArrayList<>();
				labels.add(getResources().getString(R.string.from_your_location));
				urls.add(buildNavigationUrl(null, null, item.getLocation(), item.getLabel()));
				if (previous != null && previous.getLocation() != null && previous.getLocation().getLatitude() != null
						&& previous.getLocation().getLongitude() != null) {
					labels.add(getResources().getString(R.string.from_event_to_event, previous.getLabel(),
							item.getLabel()));
					urls.add(buildNavigationUrl(previous.getLocation(), previous.getLabel(), item.getLocation(),
							item.getLabel()));
				}
				if (next != null && next.getLocation() != null && next.getLocation().getLatitude() != null
						&& next.getLocation().getLongitude() != null) {
					labels.add(getResources().getString(R.string.from_event_to_event, item.getLabel(),
							next.getLabel()));
					urls.add(buildNavigationUrl(item.getLocation(), item.getLabel(), next.getLocation(),
							next.getLabel()));
				}
				if (labels.size() == 1) {
					openInGoogleMaps(urls.get(0));
				} else {
					CharSequence[] choices = labels.toArray(new CharSequence[labels.size()]);
					builder.setTitle(getResources().getString(R.string.dialog_map_navigation_options))
							.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openInGoogleMaps(urls.get(which));
									dialog.dismiss();
								}
							})
							.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Does nothing while refreshing is true; otherwise, on the UI thread, it shows the loading
	 * panel, starts progressView and locks the route drawer.
	 */
	final void showLoadingPanel() {
		try {
			if (!refreshing) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						loadingPanel.setVisibility(View.VISIBLE);
						progressView.start();
						routeDrawer.lock();
					}
				});
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * A last known position is used only when neither coordinate is exactly 0.0; 0.0 in either
	 * counts as no position. Otherwise the my-location layer is turned on and its fix used, and
	 * with no fix the camera zooms out to level 2 unless it already sits at 15.
	 */
	final void centerMap(com.google.android.gms.maps.GoogleMap googleMap) {
		try {
			double[] position = AppUtils.getLastKnownLocation();
			if (position[0] != 0.0 && position[1] != 0.0) {
				googleMap.setMyLocationEnabled(false);
				googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(position[0], position[1]), 15.0F),
						createZoomLimitListener());
			} else {
				googleMap.setMyLocationEnabled(true);
				Location location = googleMap.getMyLocation();
				if (location != null) {
					googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
							location.getLongitude()), 15.0F), createZoomLimitListener());
				} else if (googleMap.getCameraPosition().zoom != 15.0F) {
					googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(2.0F));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Closes the mobility and start tooltips unless one of them is the tooltip passed in; the add
	 * tooltip is left alone.
	 */
	final void dismissTooltipsExcept(com.nhaarman.supertooltips.ToolTipView tooltip) {
		try {
			if (mobilityTooltip != null && mobilityTooltip != tooltip) {
				mobilityTooltip.remove();
				mobilityTooltip = null;
			}
			if (startTooltip != null && startTooltip != tooltip) {
				startTooltip.remove();
				startTooltip = null;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Needs at least three items and does nothing while an optimization runs. The loop stops at
	 * the first item without coordinates or the first Travel event, whichever comes first, so a
	 * stop missing coordinates before a Travel event gives the can't-find-route message, not the
	 * travel message. Only when every item has coordinates and none is a Travel event is
	 * OptimalRouteStarter posted with them.
	 */
	final void showOptimalRoute() {
		try {
			boolean pointsConnected = true;
			if (!optimizing) {
				final ArrayList<MapItem> items = collectRouteItems(true);
				// Fewer than three items only show the map__msg_optimal_route_for text.
				if (items.size() >= 3) {
					boolean containsTravelEvent = false;
					for (int i = 0; i < items.size(); i++) {
						MapItem item = items.get(i);
						if (item.getLocation() == null || item.getLocation().getLatitude() == null
								|| item.getLocation().getLongitude() == null) {
							pointsConnected = false;
							break;
						}
						if (item.getEvent() != null && "Travel".equals(item.getEvent().getType())) {
							containsTravelEvent = true;
							break;
						}
					}
					if (containsTravelEvent) {
						showRouteMessage(getResources().getString(
								R.string.map__msg_rout_optimization_disabled_for_travel_events),
								getResources().getColor(R.color.red_dark));
					} else if (pointsConnected) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								try {
									optimizing = true;
									showRouteMessage(getResources().getString(R.string.map__msg_optimizing_route),
											getResources().getColor(R.color.colorGreen));
									handler.post(new OptimalRouteStarter(MapNavigationViewFragment.this, items));
								} catch (Exception e) {
									log.error(e.getMessage(), e);
								}
							}
						});
					} else {
						showRouteMessage(
								getResources().getString(R.string.map__msg_cant_find_route_between_events),
								getResources().getColor(R.color.red_dark));
					}
				} else {
					showRouteMessage(
							getResources().getString(
									R.string.map__msg_optimal_route_for),
							getResources().getColor(R.color.colorGreen));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The renderer and the item click listener both receive this fragment. clusterManager also
	 * becomes the map's camera-idle and marker-click listener, so it reclusters when the camera
	 * stops and handles taps on its markers.
	 */
	final void setupClusterManager() {
		try {
			clusterManager = new com.google.maps.android.clustering.ClusterManager<>(getActivity(), map);
			clusterManager.setRenderer(new EventClusterRenderer<ClusterMarker>(this, map, clusterManager));
			// a marker's tap flips the visit card tagged with its id (key_marker_id)
			clusterManager.setOnClusterItemClickListener(new FlipVisitCardClusterItemClickListener(this));
			map.setOnCameraIdleListener((com.google.android.gms.maps.GoogleMap.OnCameraIdleListener) clusterManager);
			map.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) clusterManager);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	// Chosen in the date button's picker (as the split-out MapNavigationViewFragment$21): the map
	// moves to that day; nothing is redrawn when the day stays the same.
	@Override
	public final void onDatePicked(Date day, int type) {
		if (!SharedCalendar.getInstance().getDate().equals(day)) {
			setDate(day);
			refreshAll();
		}
	}

	final void setVisitsVisible(boolean visible) {
		visitsMainLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/*
	 * Starts a fresh route build for the current date (joined from the split-out
	 * MapNavigationViewFragment$23). The date is also stored as selectedDate. A previous build that
	 * is still running is cancelled, and the new task is kept in optimalRouteTask. visible is read by
	 * the task's onPreExecute.
	 */
	final void startRouteBuild(boolean visible) {
		try {
			VisitRouteTask task = new VisitRouteTask(visible);
			Date date = SharedCalendar.getInstance().getDate();
			selectedDate = date;
			// Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
			// cancel(true) sends that task to onCancelled instead of onPostExecute, so its stale
			// results never reach the views.
			if (optimalRouteTask != null && optimalRouteTask.getStatus() == AsyncTask.Status.RUNNING) {
				optimalRouteTask.cancel(true);
			}
			task.execute(date);
			// Stored after execute, so the next run can find and cancel this task.
			optimalRouteTask = task;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/*
	 * Builds the day's route on a background thread, then rebuilds the visits panel and the map
	 * overlays on the UI thread (joined from the split-out MapNavigationViewFragment$23$1 and its
	 * click listeners $23$1$1-6). onPreExecute runs first and always empties visitsLayout.
	 * buildVisitRoute gathers stops and destinations from the fragment. Only while DeviceManager
	 * reports active does it fetch one list of polylines per leg and work out either bounds or a
	 * single origin. onPostExecute then inflates one card per event item, wires its buttons, passes
	 * ClusterMarker objects to clusterManager, adds the polylines and moves the camera. onCancelled
	 * replaces onPostExecute when the task is cancelled, so after a cancel only progressView is
	 * touched.
	 */
	final class VisitRouteTask extends AsyncTask<Date, Void, OptimalRouteData> {
		final boolean visible;

		VisitRouteTask(boolean visible) {
			this.visible = visible;
		}

		@Override
		protected final OptimalRouteData doInBackground(Date... dates) {
			return buildVisitRoute(dates);
		}

		@Override
		protected final void onPostExecute(final OptimalRouteData routeData) {
			// buildVisitRoute never returns null, but stops can still be null if an exception ended it
			// before that field was assigned; the checks below cover both cases.
			try {
				// The inner try only guards the card and marker work. The outer finally means
				// polylines, camera and progressView are still handled when that work throws.
				try {
					super.onPostExecute(routeData);
					if (routeData != null && routeData.stops != null) {
						// An empty stops list hides the panel. Otherwise the panel is shown and sized
						// to VISIT_BUTTON_WIDTH.
						if (routeData.stops.size() == 0) {
							setVisitsVisible(false);
						} else {
							setVisitsVisible(true);
							visitsMainLayout.setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(VISIT_BUTTON_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
							panelParams.topMargin = VISITS_TOP_MARGIN;
							visitsMainLayout.setLayoutParams(panelParams);
							LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(VISIT_BUTTON_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
							visitsScrollView.setLayoutParams(scrollParams);
							FrameLayout.LayoutParams visitsParams = new FrameLayout.LayoutParams(VISIT_BUTTON_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
							visitsLayout.setLayoutParams(visitsParams);
						}
						// Counts the events drawn on the map, used to pick their route colour
						int i = 0;
						// Cards and markers come from destinations, the list built with
						// collectRouteItems(false). The panel visibility above depends on stops
						// instead.
						for (int j = 0; j < routeData.destinations.size(); j++) {
							final MapItem mapItem = routeData.destinations.get(j);
							Double latitude;
							Double longitude;
							// A missing location leaves both coordinates null, which skips the marker
							// code for this item but still builds its card.
							if (mapItem.getLocation() != null) {
								latitude = mapItem.getLocation().getLatitude();
								longitude = mapItem.getLocation().getLongitude();
							} else {
								latitude = null;
								longitude = null;
							}
							LatLng markerLatLng;
							if (mapItem.getType() == MapItem.ItemType.EVENT) {
								// Inflated with no parent; the layout params are supplied later, when
								// the card is added to visitsLayout.
								ViewGroup card = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.map_navigation_event_view, null);
								final EvEvent event = mapItem.getEvent();
								final MapNavigationViewFlipper flipper = (MapNavigationViewFlipper) card.findViewById(R.id.flipperVisitDetails);
								flipper.setup(MapNavigationViewFragment.this, visitsMainLayout, visitsLayout, visitsScrollView, toggleVisitsButton, mapItem);
								// onPreExecute reads this key_visit_id tag on the next run to look at
								// each card's state.
								flipper.setTag(R.string.key_visit_id, event.getId());
								View.OnClickListener flip = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										flipper.showNext();
									}
								};
								flipper.findViewById(R.id.viewVisitTitle).setOnClickListener(flip);
								LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								cardParams.bottomMargin = (int) getResources().getDimension(R.dimen.default_margin);
								visitsLayout.addView(card, cardParams);
								View moveUpButton = flipper.findViewById(R.id.buttonMoveUp);
								// indexOf returns the first equal item, so this matches j unless the
								// list holds duplicates. The first item gets INVISIBLE rather than
								// GONE, so the move-up button's space is kept and the cards stay
								// aligned.
								final int destinationIndex = routeData.destinations.indexOf(mapItem);
								if (destinationIndex == 0) {
									moveUpButton.setVisibility(View.INVISIBLE);
								} else {
									moveUpButton.setVisibility(View.VISIBLE);
									moveUpButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											MapItem actualProgression = routeData.destinations.get(destinationIndex - 1);
											// Swap with the previous event, after confirmation
											if (actualProgression.getType() == MapItem.ItemType.EVENT) {
												confirmSwitchStartEvent(event, actualProgression.getEvent());
											}
										}
									});
								}
								View visitMenuButton = flipper.findViewById(R.id.buttonVisitMenu);
								visitMenuButton.setOnCreateContextMenuListener(MapNavigationViewFragment.this);
								visitMenuButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Start event action consult with "MAP" tag
										routeTag = event.getId();
										ConsultEventAction action = new ConsultEventAction(MapNavigationViewFragment.this, event, -1, getResources().getString(R.string.map));
										action.enableSnackbar();
										action.requestUnlock();
									}
								});
								View streetViewButton = flipper.findViewById(R.id.buttonStreetView);
								View navigateButton = flipper.findViewById(R.id.buttonNavigate);
								// Street view and navigate both need a full coordinate pair. The
								// navigate button may be absent from the inflated layout, so it is
								// null-checked each time.
								if (mapItem.getLocation() == null || mapItem.getLocation().getLatitude() == null || mapItem.getLocation().getLongitude() == null) {
									streetViewButton.setEnabled(false);
									if (navigateButton != null) {
										navigateButton.setEnabled(false);
									}
								} else {
									streetViewButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											showStreetView(mapItem);
										}
									});
									if (navigateButton != null) {
										navigateButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												MapItem prevItem = destinationIndex > 0 ? routeData.destinations.get(destinationIndex - 1) : null;
												MapItem nextItem = destinationIndex < routeData.destinations.size() - 1 ? routeData.destinations.get(destinationIndex + 1) : null;
												showNavigationOptions(mapItem, prevItem, nextItem);
											}
										});
									}
								}
								Button button = (Button) card.findViewById(R.id.buttonFlipVisitDetails);
								// Cards are numbered from one. For a CUSTOM_LOCATION or
								// CURRENT_LOCATION start the number drops by one; for example j=2
								// gives "3" with FIRST_EVENT but "2" with CURRENT_LOCATION.
								int cardNumber = j + 1;
								if (startOption == StartOption.CUSTOM_LOCATION || startOption == StartOption.CURRENT_LOCATION) {
									cardNumber--;
								}
								button.setText(String.valueOf(cardNumber));
								button.setTag(event.getId());
								button.setBackgroundResource(R.color.colorFolderListBackground);
								button.setOnClickListener(flip);
								// Only accepted items with both coordinates get a marker, and -1 in
								// either coordinate is treated as no position.
								if (latitude != null && longitude != null && mapItem.accepted) {
									if (latitude.doubleValue() == -1D || longitude.doubleValue() == -1D) {
										markerLatLng = null;
									} else {
										markerLatLng = new LatLng(latitude, longitude);
									}
									if (markerLatLng != null) {
										// The index comes from drawn events, not from j, so items
										// skipped above do not shift colours; the button text takes
										// the same colour.
										int routeColor = routeColors[i % routeColors.length];
										int nextDrawnIndex = i + 1;
										button.setTextColor(routeColor);
										String markerSnippet = null;
										// Only "Travel" events get the start string as the marker's
										// extra label; other events pass null.
										if (event.getType().equals("Travel")) {
											markerSnippet = getResources().getString(R.string.start);
										}
										ClusterMarker marker = new ClusterMarker(event.getId(), markerLatLng, mapItem.getLabel(), markerSnippet, cardNumber, routeColor);
										// key_marker_id is set only on cards that got a marker.
										flipper.setTag(R.string.key_marker_id, event.getId());
										clusterManager.addItem(marker);
										// A Travel event whose destination has both coordinates gets a
										// second marker. It reuses the same id, number and colour.
										if (event.getType().equals("Travel") && event.getDestination() != null) {
											EvgenieUserLocation destination = event.getDestination();
											if (destination.getLatitude() != null && destination.getLongitude() != null) {
												LatLng destinationLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());
												ClusterMarker destinationMarker = new ClusterMarker(event.getId(), destinationLatLng, mapItem.getLabel(), getResources().getString(R.string.destination), cardNumber, routeColor);
												clusterManager.addItem(destinationMarker);
											}
										}
										i = nextDrawnIndex;
									}
								}
							} else if (mapItem.getType() == MapItem.ItemType.START_LOCATION && latitude != null && longitude != null) {
								// The start location is handled apart from the cluster markers. It
								// uses the same -1 rule and is passed straight to map with the start
								// string.
								if (latitude.doubleValue() == -1D || longitude.doubleValue() == -1D) {
									markerLatLng = null;
								} else {
									markerLatLng = new LatLng(latitude, longitude);
								}
								if (markerLatLng != null) {
									map.addMarker(new MarkerOptions().position(markerLatLng).title(getResources().getString(R.string.start)));
								}
							}
						}
						// The markers of the added items are drawn by a new clustering
						clusterManager.cluster();
					}
					// The route drawer is refreshed only while it is open.
					if (routeDrawer.isOpened()) {
						new RouteLegsUiUpdater(MapNavigationViewFragment.this).run();
					}
				} catch (Exception exception) {
					// Only the message is logged here, without the stack trace.
					log.error(exception.getMessage());
				}
			} finally {
				try {
					// polylines holds one inner list per leg, as returned by fetchRouteOptions; every
					// PolylineOptions in every leg is passed to map in order.
					if (routeData != null && routeData.polylines != null) {
						for (List<PolylineOptions> leg : routeData.polylines) {
							for (PolylineOptions line : leg) {
								map.addPolyline(line);
							}
						}
					}
				} catch (Exception exception1) {
					log.error(exception1.getMessage(), exception1);
				}
				try {
					// Camera choice, in priority order: bounds when two or more stop points were
					// found, then origin at zoom 15, and otherwise the default location.
					if (routeData == null) {
						centerMap(map);
					} else if (routeData.bounds != null) {
						map.animateCamera(CameraUpdateFactory.newLatLngBounds(routeData.bounds, 0), createZoomLimitListener());
					} else if (routeData.origin != null) {
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(routeData.origin, 15.0F), createZoomLimitListener());
					} else {
						centerMap(map);
					}
				} catch (Exception exception2) {
					log.error(exception2.getMessage(), exception2);
				}
				// progressView is reached last, inside the finally, so it is handled whether the card
				// work succeeded or threw; onCancelled makes the same call when the task is cancelled.
				if (progressView != null) {
					progressView.stop();
				}
			}
		}

		@Override
		protected final void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the views changed here are in this state
			// before the background work starts.
			super.onPreExecute();
			HashMap<String, Boolean> detailsShown;
			try {
				if (progressView != null) {
					progressView.start();
				}
				// map.clear removes the old polylines and every marker added straight to the map,
				// including the start marker; the cluster items are cleared later, in
				// buildVisitRoute.
				map.clear();
				detailsShown = new HashMap<>();
				if (visible) {
					for (int i = 0; i < visitsLayout.getChildCount(); i++) {
						View view = visitsLayout.getChildAt(i).findViewById(R.id.flipperVisitDetails);
						if (view != null) {
							ViewFlipper flipper = (ViewFlipper) view;
							String visitId = (String) flipper.getTag(R.string.key_visit_id);
							detailsShown.put(visitId, flipper.getCurrentView().getId() != R.id.empty);
						}
					}
				}
			} catch (Exception exception) {
				log.error(exception.getMessage(), exception);
			}
			// Kept outside the try so the old cards are removed even when the steps above throw;
			// onPostExecute adds the new set.
			if (visitsLayout != null) {
				visitsLayout.removeAllViews();
			}
		}

		@Override
		protected final void onCancelled() {
			// Reached instead of onPostExecute after startRouteBuild cancels a running task, so that
			// run's polylines, markers and camera move are never applied.
			super.onCancelled();
			try {
				if (progressView != null) {
					progressView.stop();
				}
			} catch (Exception exception) {
				log.error(exception.getMessage());
			}
		}

		/**
		 * Runs off the UI thread. It always returns a non-null OptimalRouteData; when an exception
		 * stops it part way, the fields keep whatever was set before the failure.
		 */
		private OptimalRouteData buildVisitRoute(Date... dates) {
			OptimalRouteData routeData = new OptimalRouteData();
			try {
				// Only the first date is used; startRouteBuild passes exactly one.
				routeData.date = dates[0];
				// Read once for the whole build. When inactive, no polylines are fetched and no bounds
				// or origin is set, so the camera falls back to the default location.
				boolean deviceActive = DeviceManager.isActive();
				clusterManager.clearItems();
				// stops, the accepted items, decide the legs and the camera, while destinations,
				// with every item, decide the cards.
				routeData.stops = collectRouteItems(true);
				routeData.destinations = collectRouteItems(false);
				// Given stops A, B and C, legs A-B and B-C are fetched with routeColors[0] and
				// routeColors[1]. A leg is skipped when either end lacks a coordinate. Leg colours
				// follow the stop index, not the marker counter used in onPostExecute.
				if (routeData.stops.size() > 1) {
					ArrayList<LatLng> stopPoints = new ArrayList<>();
					if (deviceActive) {
						for (int i = 0; i < routeData.stops.size(); i++) {
							MapItem stop = routeData.stops.get(i);
							EvgenieUserLocation stopLocation = stop.getLocation();
							Double stopLat = stopLocation != null ? stopLocation.getLatitude() : null;
							Double stopLng = stopLocation != null ? stopLocation.getLongitude() : null;
							if (stopLat != null && stopLng != null) {
								stopPoints.add(new LatLng(stopLat.doubleValue(), stopLng.doubleValue()));
							}
							if (i < routeData.stops.size() - 1) {
								EvgenieUserLocation nextLocation = routeData.stops.get(i + 1).getLocation();
								Double nextLat = nextLocation != null ? nextLocation.getLatitude() : null;
								Double nextLng = nextLocation != null ? nextLocation.getLongitude() : null;
								if (stopLat != null && stopLng != null && nextLat != null && nextLng != null) {
									// The leg colour is passed through GeneralUtils.withAlpha with 187
									// before being handed to fetchRouteOptions.
									int legColor = GeneralUtils.withAlpha(routeColors[i % routeColors.length], 187);
									// Legs are requested with the current date at this moment, not
									// with routeData.date.
									Date date = SharedCalendar.getInstance().getDate();
									routeData.polylines.add(fetchRouteOptions(routeData.stops.get(i), routeData.stops.get(i + 1), legColor, date));
								}
							}
						}
					}
					// Two or more collected points produce bounds, exactly one produces origin, and
					// none leaves both unset.
					if (stopPoints.size() > 1) {
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						for (LatLng latlng : stopPoints) {
							boundsBuilder.include(latlng);
						}
						routeData.bounds = boundsBuilder.build();
					} else if (stopPoints.size() == 1) {
						routeData.origin = stopPoints.get(0);
					}
				} else if (routeData.stops.size() == 1 && routeData.stops.get(0).getLocation() != null && routeData.stops.get(0).getLocation().getLatitude() != null && routeData.stops.get(0).getLocation().getLongitude() != null) {
					// With exactly one stop, origin is set only while the device is active.
					Double onlyLat = routeData.stops.get(0).getLocation().getLatitude();
					Double onlyLng = routeData.stops.get(0).getLocation().getLongitude();
					if (onlyLat != null && onlyLng != null && deviceActive) {
						routeData.origin = new LatLng(onlyLat, onlyLng);
					}
				}
			} catch (Exception exception) {
				log.error(exception.getMessage(), exception);
			}
			return routeData;
		}
	}

	// Street-view check of a visit card (split-out MapNavigationViewFragment$23$1$4): a HEAD request
	// on the street view image; more than 7000 bytes is taken as imagery, which a street view
	// intent shows, otherwise a dialog says there is none.
	final void showStreetView(final MapItem item) {
		// The URL is built from the item's coordinates when this task starts; the street view
		// button gets its listener only for items with both coordinates.
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Boolean isExisting = false;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(params[0]).openConnection();
					conn.setRequestMethod("HEAD");
					// A response larger than 7000 bytes is taken as available street view imagery
					String length = conn.getHeaderField("Content-Length");
					// A missing Content-Length makes parseInt throw; the exception is logged and
					// the result stays false, so the no-data dialog is shown.
					isExisting = Integer.parseInt(length) > 7000;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				} finally {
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
					// doInBackground returns a Boolean in every case, so the unboxing here does
					// not meet null.
					if (isStreetView) {
						String uri = "google.streetview:cbll=" + item.getLocation().getLatitude() + "," + item.getLocation().getLongitude() + "&cbp=1,99.56,,1,-5.27&mz=21";
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.no_street_view_data_title);
						builder.setMessage(R.string.no_street_view_data_msg);
						builder.create().show();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}.execute(AppUtils.getGoogleServicesUrl() + "/maps/api/streetview?size=400x400&location=" + item.getLocation().getLatitude() + "," + item.getLocation().getLongitude() + "&fov=90&heading=235&pitch=10&sensor=false");
	}

	final void showDatePicker(Date date, int type) {
		try {
			DatePickers.show(this, date, type);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Offers the start options under the start button, only when that list is not already open.
	 * Position 0 clears the location for FIRST_EVENT at once; 1 asks for a GPS fix, which arrives
	 * later through requestUserLocation; 2 opens SelectLocationActivity with request code 5,
	 * answered in onActivityResult. The list closes after any allowed pick, before a location has
	 * arrived.
	 */
	final void showStartChooser() {
		try {
			if (startTooltip == null) {
				View content = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.events_fragment_tooltips_list_choice, null);
				ListView choiceList = (ListView) content.findViewById(R.id.tooltip_choice_list);
				final List<LicenceFeature> options = LicenceOptions.getInstance().getStartOptions();
				choiceList.setAdapter(new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout,
						options));
				startTooltip = tooltipLayout.showToolTipForView(new com.nhaarman.supertooltips.ToolTip().withContentView(content).withShadow().withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_MASTER_VIEW), startButton);
				startTooltip.setOnToolTipViewClickedListener(this);
				choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (UpgradeSnackbar.checkOrShowUpgrade(rootView, options.get(position).isEnabled(),
								options.get(position).getKey())) {
							switch (position) {
								case 0:
									setStartLocation(null, StartOption.FIRST_EVENT);
									break;
								case 1:
									requestLocationWithPermission();
									break;
								case 2:
									startActivityForResult(new Intent(getActivity(), SelectLocationActivity.class), 5);
									break;
								default:
									break;
							}
							startTooltip.remove();
							startTooltip = null;
						}
					}
				});
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Moves the shared day forward by the current period, one day, 7 days, 14 days or one month
	 * for viewType 0, 1, 2 and 3, then redraws label and route. Calendar.add keeps the day within
	 * the month, so one month after a 31st lands on the last day of a shorter month.
	 */
	final void showNextPeriod() {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(SharedCalendar.getInstance().getDate());
			if (viewType == 1) {
				calendar.add(Calendar.DAY_OF_YEAR, 7);
			} else if (viewType == 0) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			} else if (viewType == 3) {
				calendar.add(Calendar.MONTH, 1);
			} else if (viewType == 2) {
				calendar.add(Calendar.DAY_OF_YEAR, 14);
			}
			setDate(calendar.getTime());
			refreshAll();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Mirrors showNextPeriod, with each step taken backwards.
	 */
	final void showPreviousPeriod() {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(SharedCalendar.getInstance().getDate());
			if (viewType == 1) {
				calendar.add(Calendar.DAY_OF_YEAR, -7);
			} else if (viewType == 0) {
				calendar.add(Calendar.DAY_OF_YEAR, -1);
			} else if (viewType == 3) {
				calendar.add(Calendar.MONTH, -1);
			} else if (viewType == 2) {
				calendar.add(Calendar.DAY_OF_YEAR, -14);
			}
			setDate(calendar.getTime());
			refreshAll();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
