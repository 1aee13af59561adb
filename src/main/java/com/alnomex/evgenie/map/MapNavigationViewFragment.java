package com.alnomex.evgenie.map;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.Refreshable;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.gate.LicenceOptions;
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
        com.nhaarman.supertooltips.ToolTipView.OnToolTipViewClickedListener, Refreshable, com.alnomex.evgenie.mainView.Refreshable {
    private final static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd MMM", Locale.getDefault());
    private final static SimpleDateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    static final class StartOption {
        public final static int FIRST_EVENT = 0x00001;
        public final static int CURRENT_LOCATION = 0x00002;
        public final static int CUSTOM_LOCATION = 0x00003;
        private final static int[] VALUES = {FIRST_EVENT, CURRENT_LOCATION, CUSTOM_LOCATION};

        public static int[] values() {
            return VALUES.clone();
        }
    }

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
    com.google.maps.android.clustering.ClusterManager<ClusterMarker> clusterManager;
    Handler handler;
    ProgressView progressView;
    private View loadingPanel;
    private EvgenieUserLocation startLocation;
    int startOption;
    Date selectedDate;
    SlidingDrawer routeDrawer;
    Integer viewType;
    View rootView;
    View fragmentView;
    String routeTag;
    com.google.android.gms.maps.GoogleMap map;
    final Logger log = LoggerFactory.getLogger(MapNavigationViewFragment.class);
    AsyncTask<Void, Void, Void> initTask;
    AsyncTask<Date, Void, OptimalRouteData> optimalRouteTask;
    AsyncTask<ArrayList<MapItem>, Void, RouteResult> routeLegsTask;
    int[] routeColors;
    private ArrayList<AsyncTask<Void, Void, List<PolylineOptions>>> routeTasks;
    boolean optimizing;
    boolean refreshing;
    HashMap<String, Integer> distanceBetweenVisits, timeBetweenVisits;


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

			if (savedInstanceState == null) {
				distanceBetweenVisits = new HashMap<>();
				timeBetweenVisits = new HashMap<>();
				this.startOption = StartOption.FIRST_EVENT;
			} else {
				distanceBetweenVisits = (HashMap<String, Integer>) savedInstanceState.
						getSerializable("MapNavigationViewActivity.KEY_DISTANCE_BETWEEN_VISITS");
				timeBetweenVisits = (HashMap<String, Integer>) savedInstanceState
						.getSerializable("MapNavigationViewActivity.KEY_TIME_BETWEEN_VISITS");
				savedInstanceState.getParcelableArray("com.alnomex.evgenie.KEY_NAVIGATION_HISTORY");
				Object val = savedInstanceState.getSerializable("com.alnomex.evgenie.KEY_START_LOCATION");
				if (val instanceof EvgenieUserLocation) {
					startLocation = (EvgenieUserLocation) val;
				} else if (val instanceof Map) {
					startLocation = new EvgenieUserLocation((Map<String, Object>) val);
				}
				if (startLocation != null) {
					int ord = savedInstanceState.getInt("com.alnomex.evgenie.KEY_START_LOCATION_OPTION", 0);
					startOption = StartOption.values()[ord];
				} else {
					startOption = StartOption.FIRST_EVENT;
				}
			}
	    } catch (Exception e) {
	        log.error(e.getMessage(), e);
	    }
        try {
	        final FragmentActivity activity = getActivity();
	        if (activity instanceof MainViewMaterialActivity) {
	            ((MainViewMaterialActivity) activity).registerRefreshable(this);
	        }
        } catch (Exception e) {
            log.error("MapNavigationViewFragment.onCreate(): " + e.getMessage(), e);
        }
	}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        try {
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
        onViewCreated(fragmentView);
        return fragmentView;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.map_navigation_view_fragment;
    }

    @Override
	public final void onResume() {
		super.onResume();

		setViewType(viewType);
		updateDateLabel();
	}

	@Override
	public final void onPause() {
		cancelRouteTasks();

		super.onPause();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5: {
			if (resultCode == Activity.RESULT_OK) {
                Object o = data.getExtras().get("com.alnomex.evgenie.EXTRA_ADDRESS");
                if (o instanceof Map) {
                    o = new EvgenieUserLocation((Map<String, Object>) o);
                }
                if (o != null && (o instanceof EvgenieUserLocation)) {
                    EvgenieUserLocation value = (EvgenieUserLocation) o;
                    if (value != null) {
                        setStartLocation(value, StartOption.CUSTOM_LOCATION);
                    }
                }
			}
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void rebuildRoute() {
		try {
			handler.post(new Thread() {
				@Override
				public final void run() {
					try {
						clearRouteInfo();
						float z = map.getCameraPosition().zoom;
						if (z == 15.0F) {
							map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(z - 1.0F));
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});
	        try {
				cancelRouteTasks();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
	        handler.post(new Runnable() {
				@Override
				public final void run() {
					try {
						ListView listView = (ListView) fragmentView.findViewById(R.id.listViewRouteLegs);
						((RouteLegAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter())
								.setItems(collectRouteItems(true));
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});
			try {
				if (viewType != null) {
					if (viewType == 3) {
						try {
							Toast.makeText(getActivity(), getResources().getString(
									R.string.not_yet_implemented), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					} else if (viewType == 0) {
						postRouteUpdate(false);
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

    public final class ClusterMarker implements com.google.maps.android.clustering.ClusterItem {
		private final String id;
		private final LatLng position;
		private final String title;
		private final String snippet;
		private final int iconRes;
		private final int color;

		public ClusterMarker(String id, LatLng position, String title, String snippet, int iconRes,
				int color) {
			this.id = id;
			this.position = position;
			this.title = title;
			this.iconRes = iconRes;
			this.color = color;
			this.snippet = snippet;
		}

		@Override
		public final LatLng getPosition() {
			return position;
		}

		public final String getId2() {
			return id;
		}

		public final String getTitle() {
			return title;
		}

		public final int getIconRes() {
			return iconRes;
		}

		public final int getColor2() {
			return color;
		}

		public final String getSnippet() {
			return snippet;
		}
	}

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
	                        routeTasks.add(routeTask);
	                        routeTask.execute();
	                    }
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

	private void openInGoogleMaps(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(intent);
	}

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
			return "http://maps.google.com/maps?saddr=&daddr";
		}
	}

    private ArrayList<MapItem> collectRouteItems(boolean acceptedEventsOnly) {
        final Set<EvEvent> events = EventRepositoryHolder.getInstance().getEventsForDate(SharedCalendar.getInstance().getDate());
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

        public final String getKey() {
            return type == ItemType.EVENT ? event.getId()
                    : type == ItemType.DESTINATION ? "DESTINATION_" + event.getId() : "STARTLOCATION";
        }

		public MapItem(EvEvent event, int type, boolean accepted) {
			this.event = event;
			this.type = type;
            this.accepted = accepted;
		}

		public MapItem(EvgenieUserLocation startLocation) {
			this.startLocation = startLocation;
			this.type = ItemType.START_LOCATION;
			this.accepted = true;
		}

		public final EvEvent getEvent() {
			return event;
		}

		public final EvgenieUserLocation getLocation() {
			return type == MapItem.ItemType.START_LOCATION ? startLocation : event != null ?
					(type == MapItem.ItemType.EVENT ?
                            event.getLocation() : event.getDestination()) : null;
		}

		public final int getType2() {
			return type;
		}

		public final String getLabel() {
			String s = type == MapItem.ItemType.EVENT ? event.getTitle() : type == MapItem.ItemType.DESTINATION ?
                    EvgenieApplication.getAppContext().getResources()
                            .getString(R.string.event_destination, event.getTitle()) :
					EvgenieApplication.getAppContext().getResources().getString(R.string.start);

			return s;
		}
	}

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
            Integer legDistance = distanceBetweenVisits.get(routeKey(items.get(position), items.get(position + 1)));
            if (legDistance != null) {
                legDistanceTextView.setText((float) legDistance / 1000.0 + " "
                        + MapNavigationViewFragment.this.getResources().getString(R.string.kilometer));
            } else {
                legDistanceTextView.setText(MapNavigationViewFragment.this.getResources().getString(
                        R.string.unknown));
            }
            Integer durationSecs = timeBetweenVisits.get(routeKey(items.get(position), items.get(position + 1)));
            if (durationSecs != null) {
                legDurationTextView.setText(GeneralUtils.formatShortDuration(durationSecs / 60));
                if (durationSecs != 0) {
                    double ratio;
                    if (items.get(position).getType2() == MapItem.ItemType.EVENT) {
                        ratio = (items.get(position).getEvent().getEnd().getTime() -
                                items.get(position).getEvent().getStart().getTime()) / 1000 / durationSecs;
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
        outState.putInt("com.alnomex.evgenie.KEY_START_LOCATION_OPTION", startOption - 1);
        super.onSaveInstanceState(outState);
    }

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
			tooltipLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public final boolean onTouch(View arg0, MotionEvent arg1) {
					dismissTooltipsExcept(new com.nhaarman.supertooltips.ToolTipView(getActivity().getApplicationContext()));
					return false;
				}
			});

			try {
				mobilityButton = fragmentView.findViewById(R.id.viewMobility);
				mobilityButton.setTag("driving");
				transportOptions = LicenceOptions.getInstance().getMobilityModeOptions();
				mobilityButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View arg0) {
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
					public final void onClick(View arg0) {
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
				updateStartLabel();
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				rootView.findViewById(R.id.buttonSelectDate).setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						showDatePicker(SharedCalendar.getInstance().getDate(), viewType);
					}
				});
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				final View addButton = rootView.findViewById(R.id.buttonNewVisit);
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
                        try {
                            final Date originalDate = SharedCalendar.getInstance().getDate();

                            MultiEventButton multiEventButton = null;
                            if (Mail.getInstance().isEditEventsPermission() || !Mail.getInstance().isLoggedIn2()
                                    || EvEvent.PERSONAL.equals(Mail.getInstance().getProfile().getId())) {
                                multiEventButton = new MultiEventButton(addButton, AnimatingTooltip.POSITION_TOP, false,
                                        originalDate);
                            }
                            if (multiEventButton != null) {
                                multiEventButton.showColorsAndCompose();
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
				});
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				int resp = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
				if (resp != 0) {
					com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(resp, getActivity(), 0).show();
				}
				SupportMapFragment frag = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
				frag.getMapAsync(new OnMapReadyCallback() {
					@Override
					public final void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
						try {
							map = googleMap;
							setupClusterManager();
							centerMap(googleMap);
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
				ArrayList<MapItem> items = collectRouteItems(true);
				BaseAdapter listAdapter = new RouteLegAdapter(items);
				list.setAdapter(listAdapter);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			try {
				if (!AppUtils.isNetworkConnected()) {
					final View activateWifiButton = rootView.findViewById(R.id.buttonActivateWifi);
					activateWifiButton.setVisibility(View.VISIBLE);
					activateWifiButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							try {
								AppUtils.getWifiManager().setWifiEnabled(true);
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
						showLoadingPanel();
						showOptimalRoute();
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

            setViewType(0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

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

	private List<PolylineOptions> fetchRouteOptions(MapItem visit1,
			MapItem visit2, int color, Date day) {
		List<PolylineOptions> lineOpts = new ArrayList<>();
		try {
			String directionsUrl = buildDirectionsUrl(visit1, visit2);
			log.debug("URL=" + directionsUrl);
			String routeStr = fetchUrlContent(directionsUrl);
			if (routeStr != null) {
				List<GeoPoint> aux = new ArrayList<>();
				JSONObject json = new JSONObject(routeStr);
				JSONArray routeArray = json.getJSONArray("routes");
				if (routeArray != null && routeArray.length() > 0) {
					PolylineOptions lineOptions = new PolylineOptions()
							.color(color);
					JSONObject arr = routeArray.getJSONObject(0);
					JSONArray legsArr = arr.getJSONArray("legs");
					int totalDist = 0;
					int totalTime = 0;

					for (int k = 0; k < legsArr.length(); k++) {
						JSONObject leg = legsArr.getJSONObject(k);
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
								LatLng point = new LatLng(
										geo.getLatitudeE6() / 1000000d, geo
												.getLongitudeE6() / 1000000d);
								lineOptions.add(point);
							}
						}
					}
					if (SharedCalendar.getInstance().getDate().equals(day)) {
						lineOpts.add(lineOptions);
						distanceBetweenVisits.put(
								routeKey(visit1, visit2), totalDist);
						timeBetweenVisits.put(
								routeKey(visit1, visit2), totalTime);
					}
				} else if (routeArray.length() == 0) {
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

	private static String routeKey(MapItem visit1, MapItem visit2) {
		return visit1.getKey() + "$" + visit2.getKey();
	}

	private String buildDirectionsUrl(MapItem visit1, MapItem visit2) {
		Double oriLat = visit1.getLocation().getLatitude();
		Double oriLng = visit1.getLocation().getLongitude();
		Double desLat = visit2.getLocation().getLatitude();
		Double desLng = visit2.getLocation().getLongitude();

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

	private String fetchUrlContent(String url) {
		String data = "";
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url)
					.openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(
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
			Toast.makeText(getActivity(), getResources().getString(R.string.toast_cant_read_map_data),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
            log.error(e.getMessage(), e);
            data = null;
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_cant_read_map_data),
                    Toast.LENGTH_LONG).show();
        }
		return data;
	}

    final void clearRouteLegs() {
        try {
            ViewGroup layout = (ViewGroup) fragmentView.findViewById(R.id.layoutOptimalRoute);
            layout.removeAllViews();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void showRouteMessage(String msg, int color) {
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

    final void requestUserLocation() {
        try {
            final LocationManager locationManager = (LocationManager) getActivity().
                    getSystemService(Context.LOCATION_SERVICE);

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(getActivity());
                builder
                        .b(R.string.ask_to_enable_gps)
                        .a(false)
                        .a(R.string.lang_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent settingsScreen = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                settingsScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startActivity(settingsScreen);
                            }
                        })
                        .b(R.string.lang_no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                    builder.b().show();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, new LocationListener() {
                    public final void onLocationChanged(Location location) {
                        try {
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

	@Override
	public final void onToolTipViewClicked(com.nhaarman.supertooltips.ToolTipView tooltip) {
	}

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
	        SharedCalendar.getInstance().setTime(date);
	    } catch (Exception e) {
	        log.error(e.getMessage(), e);
	    }
	}

	public final void refresh3() {
	    updateRoute();
	}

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
			if (map != null && SharedCalendar.getInstance().getDate() != selectedDate) {
				updateRoute();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	final void refreshAll() {
		updateDateLabel();
		updateRoute();
	}

	final void updateRoute() {
		try {
			rebuildRoute();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public final void refresh2() {
		try {
			updateRoute();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	final boolean isEventAllowed(EvEvent event) {
		boolean eventIsAllowed = true;
		try {
			eventIsAllowed = EventLifeCache.isEventAllowed(event);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return eventIsAllowed;
	}

	final int getTotalDistance() {
		int total = 0;
		for (Integer distance : distanceBetweenVisits.values()) {
			total = distance + total;
		}
		return total;
	}

	final int getTotalDuration() {
		int total = 0;
		for (Integer duration : timeBetweenVisits.values()) {
			total = duration + total;
		}
		return total;
	}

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

	final void confirmSwitchStartEvent(EvEvent event, EvEvent otherEvent) {
		try {
			android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(getActivity());
			builder.a(getResources().getString(R.string.dialog_confirmation))
					.b(getResources().getString(R.string.dialog_map_switch_start_date_msg,
							event.getTitle(), otherEvent.getTitle()))
					.a(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							updateRoute();
						}
					})
					.b(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.c();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	final void showNavigationOptions(MapItem item, MapItem previous, MapItem next) {
		try {
			if (previous == null && next == null) {
				openInGoogleMaps(buildNavigationUrl(null, null, item.getLocation(), item.getLabel()));
			} else {
				android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(getActivity());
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
					builder.a(getResources().getString(R.string.dialog_map_navigation_options))
							.a(choices, -1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openInGoogleMaps(urls.get(which));
									dialog.dismiss();
								}
							})
							.b(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.b().show();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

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

	final void centerMap(com.google.android.gms.maps.GoogleMap googleMap) {
		try {
			double[] position = AppUtils.getLastKnownPosition();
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

	final void showOptimalRoute() {
		try {
			boolean pointsConnected = true;
			if (!optimizing) {
				final ArrayList<MapItem> items = collectRouteItems(true);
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

	final void setupClusterManager() {
		try {
			clusterManager = new com.google.maps.android.clustering.ClusterManager<>(getActivity(), map);
			clusterManager.setRenderer(new VisitClusterRenderer(this, map, clusterManager));
			clusterManager.setOnClusterItemClickListener(new com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener<ClusterMarker>() {
				@Override
				public boolean onClusterItemClick(ClusterMarker item) {
					return false;
				}
			});
			map.setOnCameraIdleListener((com.google.android.gms.maps.GoogleMap.OnCameraIdleListener) clusterManager);
			map.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) clusterManager);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	final void showDatePicker(Date date, int type) {
		try {
			DatePickers.show(this, date, type);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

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
