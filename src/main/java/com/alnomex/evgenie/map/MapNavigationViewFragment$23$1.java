/*
 * Builds the day's route on a background thread, then rebuilds the visits panel and the map
 * overlays on the UI thread. onPreExecute runs first and always empties visitsLayout.
 * buildVisitRoute gathers stops and destinations from the fragment. Only while DeviceManager
 * reports active does it fetch one list of polylines per leg and work out either bounds or a
 * single origin. onPostExecute then inflates one card per event item, wires its buttons, passes
 * ClusterMarker objects to clusterManager, adds the polylines and moves the camera. onCancelled
 * replaces onPostExecute when the task is cancelled, so after a cancel only progressView is
 * touched.
 */
package com.alnomex.evgenie.map;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

final class MapNavigationViewFragment$23$1 extends AsyncTask
{
    /**
     * Enclosing Runnable; the fragment and the visible flag read in onPreExecute come from here.
     */
    final MapNavigationViewFragment$23 owner;

    MapNavigationViewFragment$23$1(MapNavigationViewFragment$23 mapnavigationviewfragment$23)
    {
        owner = mapnavigationviewfragment$23;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        // The cast relies on the caller passing a Date[]; $23 always passes an array of length one
        // holding the selected date.
        return buildVisitRoute((Date[])aobj);
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // buildVisitRoute never returns null, but stops can still be null if an exception ended it
        // before that field was assigned; the checks below cover both cases.
        MapNavigationViewFragment.OptimalRouteData optimalroutedata = (MapNavigationViewFragment.OptimalRouteData)obj;
        try
        {
            // The inner try only guards the card and marker work. The outer finally means
            // polylines, camera and progressView are still handled when that work throws.
            try
            {
                super.onPostExecute(optimalroutedata);
                if (optimalroutedata != null && optimalroutedata.stops != null)
                {
                    // An empty stops list hides the panel. Otherwise the panel is shown and sized
                    // to VISIT_BUTTON_WIDTH; -2 and -1 are the Android WRAP_CONTENT and
                    // MATCH_PARENT values.
                    if (optimalroutedata.stops.size() == 0)
                    {
                        MapNavigationViewFragment.setVisitsVisible(owner.fragment, false);
                    } else
                    {
                        optimalroutedata.stops.size();
                        MapNavigationViewFragment.setVisitsVisible(owner.fragment, true);
                        owner.fragment.visitsMainLayout.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(MapNavigationViewFragment.VISIT_BUTTON_WIDTH, -2);
                        layoutparams.topMargin = MapNavigationViewFragment.VISITS_TOP_MARGIN;
                        owner.fragment.visitsMainLayout.setLayoutParams(layoutparams);
                        LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(MapNavigationViewFragment.VISIT_BUTTON_WIDTH, -1);
                        owner.fragment.visitsScrollView.setLayoutParams(layoutparams1);
                        FrameLayout.LayoutParams layoutparams2 = new FrameLayout.LayoutParams(MapNavigationViewFragment.VISIT_BUTTON_WIDTH, -1);
                        owner.fragment.visitsLayout.setLayoutParams(layoutparams2);
                    }
                    // Counts the events drawn on the map, used to pick their route colour
                    int i = 0;
                    // Cards and markers come from destinations, the list built with
                    // collectRouteItems(false). The panel visibility above depends on stops
                    // instead.
                    for (int j = 0; j < optimalroutedata.destinations.size(); j++)
                    {
                        MapNavigationViewFragment.MapItem mapitem = optimalroutedata.destinations.get(j);
                        Double double1;
                        Double double2;
                        // A missing location leaves both coordinates null, which skips the marker
                        // code for this item but still builds its card.
                        if (mapitem.getLocation() != null)
                        {
                            double1 = mapitem.getLocation().getLatitude();
                            double2 = mapitem.getLocation().getLongitude();
                        } else
                        {
                            double1 = null;
                            double2 = null;
                        }
                        LatLng latlng;
                        if (mapitem.getItemType() == MapNavigationViewFragment.MapItem.ItemType.EVENT)
                        {
                            // Inflated with no parent; the layout params are supplied later, when
                            // the card is added to visitsLayout.
                            ViewGroup viewgroup = (ViewGroup)LayoutInflater.from(owner.fragment.j()).inflate(R.layout.map_navigation_event_view, null);
                            EvEvent evevent = mapitem.getEvent();
                            final MapNavigationViewFlipper flipper = (MapNavigationViewFlipper)viewgroup.findViewById(R.id.flipperVisitDetails);
                            flipper.setup(owner.fragment, owner.fragment.visitsMainLayout, owner.fragment.visitsLayout, owner.fragment.visitsScrollView, owner.fragment.toggleVisitsButton, mapitem);
                            // onPreExecute reads this key_visit_id tag on the next run to look at
                            // each card's state.
                            flipper.setTag(R.string.key_visit_id, evevent.getId());
                            flipper.findViewById(R.id.viewVisitTitle).setOnClickListener(new MapNavigationViewFragment$23$1$1(this, flipper));
                            LinearLayout.LayoutParams layoutparams3 = new LinearLayout.LayoutParams(-1, -2);
                            layoutparams3.bottomMargin = (int)owner.fragment.k().getDimension(R.dimen.default_margin);
                            owner.fragment.visitsLayout.addView(viewgroup, layoutparams3);
                            View view = flipper.findViewById(R.id.buttonMoveUp);
                            // indexOf returns the first equal item, so this matches j unless the
                            // list holds duplicates. The first item gets INVISIBLE rather than
                            // GONE, so the move-up button's space is kept and the cards stay
                            // aligned.
                            int k1 = optimalroutedata.destinations.indexOf(mapitem);
                            if (k1 == 0)
                            {
                                view.setVisibility(View.INVISIBLE);
                            } else
                            {
                                view.setVisibility(View.VISIBLE);
                                view.setOnClickListener(new MapNavigationViewFragment$23$1$2(this, optimalroutedata, k1, evevent));
                            }
                            View view1 = flipper.findViewById(R.id.buttonVisitMenu);
                            view1.setOnCreateContextMenuListener(owner.fragment);
                            view1.setOnClickListener(new MapNavigationViewFragment$23$1$3(this, evevent));
                            View view2 = flipper.findViewById(R.id.buttonStreetView);
                            View view3 = flipper.findViewById(R.id.buttonNavigate);
                            // Street view and navigate both need a full coordinate pair. The
                            // navigate button may be absent from the inflated layout, so it is
                            // null-checked each time.
                            if (mapitem.getLocation() == null || mapitem.getLocation().getLatitude() == null || mapitem.getLocation().getLongitude() == null)
                            {
                                view2.setEnabled(false);
                                if (view3 != null)
                                {
                                    view3.setEnabled(false);
                                }
                            } else
                            {
                                view2.setOnClickListener(new MapNavigationViewFragment$23$1$4(this, mapitem));
                                if (view3 != null)
                                {
                                    view3.setOnClickListener(new MapNavigationViewFragment$23$1$5(this, k1, optimalroutedata, mapitem));
                                }
                            }
                            Button button = (Button)viewgroup.findViewById(R.id.buttonFlipVisitDetails);
                            // Cards are numbered from one. For a CUSTOM_LOCATION or
                            // CURRENT_LOCATION start the number drops by one; for example j=2
                            // gives "3" with FIRST_EVENT but "2" with CURRENT_LOCATION.
                            int j1 = j + 1;
                            if (owner.fragment.startOption == MapNavigationViewFragment.StartOption.CUSTOM_LOCATION || owner.fragment.startOption == MapNavigationViewFragment.StartOption.CURRENT_LOCATION)
                            {
                                j1--;
                            }
                            button.setText(String.valueOf(j1));
                            button.setTag(evevent.getId());
                            button.setBackgroundResource(R.color.colorFolderListBackground);
                            button.setOnClickListener(new MapNavigationViewFragment$23$1$6(this, flipper));
                            // Only accepted items with both coordinates get a marker, and -1 in
                            // either coordinate is treated as no position.
                            if (double1 != null && double2 != null && mapitem.accepted)
                            {
                                if (double1.doubleValue() == -1D || double2.doubleValue() == -1D)
                                {
                                    latlng = null;
                                } else
                                {
                                    latlng = new LatLng(double1, double2);
                                }
                                if (latlng != null)
                                {
                                    // The index comes from drawn events, not from j, so items
                                    // skipped above do not shift colours. With four route colours,
                                    // the fifth drawn event wraps back to routeColors[0], and the
                                    // button text takes the same colour.
                                    int k = owner.fragment.routeColors[i % owner.fragment.routeColors.length];
                                    int i1 = i + 1;
                                    button.setTextColor(k);
                                    String s1 = null;
                                    // Only "Travel" events get the start string as the marker's
                                    // extra label; other events pass null.
                                    if (evevent.getType().equals("Travel"))
                                    {
                                        s1 = owner.fragment.k().getString(R.string.start);
                                    }
                                    MapNavigationViewFragment.ClusterMarker clustermarker = owner.fragment.new ClusterMarker(evevent.getId(), latlng, mapitem.getLabel(), s1, j1, k);
                                    // key_marker_id is set only on cards that got a marker; $25
                                    // matches marker clicks against this tag, so cards without it
                                    // never flip from the map.
                                    flipper.setTag(R.string.key_marker_id, evevent.getId());
                                    owner.fragment.clusterManager.a(clustermarker);
                                    // A Travel event whose destination has both coordinates gets a
                                    // second marker. It reuses the same id, number and colour, so
                                    // either marker opens the same card.
                                    if (evevent.getType().equals("Travel") && evevent.getDestination() != null)
                                    {
                                        EvgenieUserLocation evgenieuserlocation = evevent.getDestination();
                                        if (evgenieuserlocation.getLatitude() != null && evgenieuserlocation.getLongitude() != null)
                                        {
                                            LatLng latlng1 = new LatLng(evgenieuserlocation.getLatitude(), evgenieuserlocation.getLongitude());
                                            MapNavigationViewFragment.ClusterMarker clustermarker1 = owner.fragment.new ClusterMarker(evevent.getId(), latlng1, mapitem.getLabel(), owner.fragment.k().getString(R.string.destination), j1, k);
                                            owner.fragment.clusterManager.a(clustermarker1);
                                        }
                                    }
                                    i = i1;
                                }
                            }
                        } else
                        if (mapitem.getItemType() == MapNavigationViewFragment.MapItem.ItemType.START_LOCATION && double1 != null && double2 != null)
                        {
                            // The start location is handled apart from the cluster markers. It
                            // uses the same -1 rule and is passed straight to map with the start
                            // string.
                            if (double1.doubleValue() == -1D || double2.doubleValue() == -1D)
                            {
                                latlng = null;
                            } else
                            {
                                latlng = new LatLng(double1, double2);
                            }
                            if (latlng != null)
                            {
                                String s = owner.fragment.k().getString(R.string.start);
                                owner.fragment.map.a((new MarkerOptions()).position(latlng).a(s));
                            }
                        }
                    }
                }
                // The route drawer is refreshed only while it is open.
                if (owner.fragment.routeDrawer.isOpened())
                {
                    MapNavigationViewFragment.refreshRouteDrawer(owner.fragment);
                }
            }
            catch (Exception exception)
            {
                // Only the message is logged here, without the stack trace.
                owner.fragment.log.error(exception.getMessage());
            }
        }
        finally
        {
            try
            {
                // polylines holds one inner list per leg, as returned by fetchRouteOptions; every
                // PolylineOptions in every leg is passed to map in order.
                if (optimalroutedata != null && optimalroutedata.polylines != null)
                {
                    Iterator iterator = optimalroutedata.polylines.iterator();
                    do
                    {
                        if (!iterator.hasNext())
                        {
                            break;
                        }
                        Iterator iterator1 = ((List)iterator.next()).iterator();
                        while (iterator1.hasNext())
                        {
                            owner.fragment.map.a((PolylineOptions)iterator1.next());
                        }
                    } while (true);
                }
            }
            catch (Exception exception1)
            {
                owner.fragment.log.error(exception1.getMessage(), exception1);
            }
            try
            {
                // Camera choice, in priority order: bounds when two or more stop points were
                // found, then origin at zoom 15, and otherwise the default location. The null
                // branch is kept even though buildVisitRoute does not return null.
                if (optimalroutedata == null)
                {
                    MapNavigationViewFragment.centerOnDefaultLocation(owner.fragment, owner.fragment.map);
                } else
                if (optimalroutedata.bounds != null)
                {
                    owner.fragment.map.a(b_2.a(optimalroutedata.bounds), owner.fragment.getCameraAnimation());
                } else
                if (optimalroutedata.origin != null)
                {
                    com.google.android.gms.maps.a_2 cameraupdate = b_2.a(optimalroutedata.origin, 15.0F);
                    owner.fragment.map.a(cameraupdate, owner.fragment.getCameraAnimation());
                } else
                {
                    MapNavigationViewFragment.centerOnDefaultLocation(owner.fragment, owner.fragment.map);
                }
            }
            catch (Exception exception2)
            {
                owner.fragment.log.error(exception2.getMessage(), exception2);
            }
            // progressView is reached last, inside the finally, so it is handled whether the card
            // work succeeded or threw; onCancelled makes the same call when the task is cancelled.
            if (owner.fragment.progressView != null)
            {
                owner.fragment.progressView.b();
            }
        }
    }

    @Override
    protected final void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so the views changed here are in this state
        // before the background work starts.
        super.onPreExecute();
        HashMap hashmap;
        try
        {
            if (owner.fragment.progressView != null)
            {
                owner.fragment.progressView.a();
            }
            owner.fragment.map.b();
            hashmap = new HashMap();
            if (owner.visible)
            {
                for (int i = 0; i < owner.fragment.visitsLayout.getChildCount(); i++)
                {
                    View view = owner.fragment.visitsLayout.getChildAt(i).findViewById(R.id.flipperVisitDetails);
                    if (view != null)
                    {
                        ViewFlipper viewflipper = (ViewFlipper)view;
                        String s = (String)viewflipper.getTag(R.string.key_visit_id);
                        if (viewflipper.getCurrentView().getId() == R.id.empty)
                        {
                            hashmap.put(s, Boolean.valueOf(false));
                        } else
                        {
                            hashmap.put(s, Boolean.valueOf(true));
                        }
                    }
                }

            }
        }
        catch (Exception exception)
        {
            owner.fragment.log.error(exception.getMessage(), exception);
        }
        // Kept outside the try so the old cards are removed even when the steps above throw;
        // onPostExecute adds the new set.
        if (owner.fragment.visitsLayout != null)
        {
            owner.fragment.visitsLayout.removeAllViews();
        }
    }

    @Override
    protected final void onCancelled()
    {
        // Reached instead of onPostExecute after $23 cancels a running task, so that run's
        // polylines, markers and camera move are never applied.
        super.onCancelled();
        try
        {
            if (owner.fragment.progressView != null)
            {
                owner.fragment.progressView.b();
            }
        }
        catch (Exception exception)
        {
            owner.fragment.log.error(exception.getMessage());
        }
    }

    /**
     * Runs off the UI thread. It always returns a non-null OptimalRouteData; when an exception
     * stops it part way, the fields keep whatever was set before the failure.
     */
    private MapNavigationViewFragment.OptimalRouteData buildVisitRoute(Date... dates)
    {
        MapNavigationViewFragment.OptimalRouteData optimalroutedata = owner.fragment.new OptimalRouteData();
        try
        {
            // Only the first date is used; $23 passes exactly one.
            optimalroutedata.date = dates[0];
            // Read once for the whole build. When inactive, no polylines are fetched and no bounds
            // or origin is set, so the camera falls back to the default location.
            boolean flag = DeviceManager.isActive();
            owner.fragment.clusterManager.d();
            optimalroutedata.stops = owner.fragment.collectRouteItems(true);
            optimalroutedata.destinations = owner.fragment.collectRouteItems(false);
            // Given stops A, B and C, legs A→B and B→C are fetched with routeColors[0] and
            // routeColors[1]. A leg is skipped when either end lacks a coordinate. Leg colours
            // follow the stop index, not the marker counter used in onPostExecute.
            if (optimalroutedata.stops.size() > 1)
            {
                ArrayList arraylist = new ArrayList();
                if (flag)
                {
                    for (int i = 0; i < optimalroutedata.stops.size(); i++)
                    {
                        MapNavigationViewFragment.MapItem mapitem = optimalroutedata.stops.get(i);
                        Double double1 = mapitem.getLocation() != null ? mapitem.getLocation().getLatitude() : null;
                        Double double2 = mapitem.getLocation() != null ? mapitem.getLocation().getLongitude() : null;
                        if (double1 != null && double2 != null)
                        {
                            arraylist.add(new LatLng(double1.doubleValue(), double2.doubleValue()));
                        }
                        if (i < optimalroutedata.stops.size() - 1)
                        {
                            Double double3 = optimalroutedata.stops.get(i + 1).getLocation() != null ? optimalroutedata.stops.get(i + 1).getLocation().getLatitude() : null;
                            Double double4 = optimalroutedata.stops.get(i + 1).getLocation() != null ? optimalroutedata.stops.get(i + 1).getLocation().getLongitude() : null;
                            if (double1 != null && double2 != null && double3 != null && double4 != null)
                            {
                                int j = owner.fragment.routeColors[i % owner.fragment.routeColors.length];
                                // The leg colour is passed through GeneralUtils.withAlpha with 187
                                // before being handed to fetchRouteOptions.
                                int k = GeneralUtils.withAlpha(j, 187);
                                // Legs are requested with currentDate() at this moment, not with
                                // optimalroutedata.date.
                                Date date = MapNavigationViewFragment.currentDate();
                                List list = owner.fragment.fetchRouteOptions(optimalroutedata.stops.get(i), optimalroutedata.stops.get(i + 1), k, date);
                                optimalroutedata.polylines.add(list);
                            }
                        }
                    }

                }
                // Two or more collected points produce bounds, exactly one produces origin, and
                // none leaves both unset.
                if (arraylist.size() > 1)
                {
                    LatLngBounds.Builder boundsbuilder = new LatLngBounds.Builder();
                    LatLng latlng;
                    for (Iterator iterator = arraylist.iterator(); iterator.hasNext(); boundsbuilder.include(latlng))
                    {
                        latlng = (LatLng)iterator.next();
                    }

                    optimalroutedata.bounds = boundsbuilder.build();
                } else
                if (arraylist.size() == 1)
                {
                    optimalroutedata.origin = (LatLng)arraylist.get(0);
                }
            } else
            if (optimalroutedata.stops.size() == 1 && optimalroutedata.stops.get(0).getLocation() != null && optimalroutedata.stops.get(0).getLocation().getLatitude() != null && optimalroutedata.stops.get(0).getLocation().getLongitude() != null)
            {
                // With exactly one stop, size() - 1 is 0, so this reads the same stop the
                // condition above checked. origin is set only while the device is active.
                Double double5 = optimalroutedata.stops.get(optimalroutedata.stops.size() - 1).getLocation().getLatitude();
                Double double6 = optimalroutedata.stops.get(optimalroutedata.stops.size() - 1).getLocation().getLongitude();
                if (double5 != null && double6 != null && flag)
                {
                    optimalroutedata.origin = new LatLng(double5, double6);
                }
            }
        }
        catch (Exception exception)
        {
            owner.fragment.log.error(exception.getMessage(), exception);
        }
        return optimalroutedata;
    }
}
