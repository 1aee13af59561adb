/*
 * Lets the user pick a place on a Google map or by typing an address, and hands it back to the
 * calling activity as a result, optionally tagged and stored through DataAccess. The starting
 * intent supplies an optional initial location and a locked flag. Locked mode only shows the
 * place: map taps, typing, the position button and saving are all turned off. Map taps and the
 * position button go through lookupAddress, whose reverse geocoding ends in setAddress. Typing
 * goes through forward geocoding into a suggestion list. Both routes set selectedLocation and move
 * the map with showLocationOnMap. Saving writes the result extras into the activity's own intent,
 * and saveAndFinish records the camera target as the last used location before closing.
 */
package com.alnomex.evgenie.edition;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.model.LastUsedLocation;
import com.alnomex.evgenie.permissions.LocationPermissions;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectLocationFragment extends Fragment {

  final Logger logger = LoggerFactory.getLogger(SelectLocationFragment.class);
  /**
   * Makes only the first showLocationOnMap call zoom to level 16; later calls just pan, so any
   * zoom the user chose is kept.
   */
  private boolean cameraZoomed;
  View rootView;

  LocationListener locationListener;

  GoogleMap googleMap;
  /**
   * The place the user has confirmed, by a map tap, a suggestion click or the position button. Any
   * edit of the place field resets it to null, and the save action only opens the tag dialog while
   * it is non-null.
   */
  EvgenieUserLocation selectedLocation;
  /**
   * The newest device fix. It is seeded from the last known location of the enabled providers and
   * refreshed by the GPS listener through updateLastLocation. While it is null the position button
   * stays disabled.
   */
  Location lastLocation;
  /**
   * A clone of the location passed in EXTRA_ADDRESS. A non-null id on it makes saving update that
   * stored entry instead of adding a new one, and its tag pre-fills the tag dialog.
   */
  EvgenieUserLocation initialLocation;
  ImageView myPositionButton;
  /**
   * Read from EXTRA_LOCKED. When true, the fragment only displays initialLocation and offers no
   * way to change it.
   */
  boolean locked;

  /**
   * Read on entry as either a Map or an EvgenieUserLocation. On a successful save it is
   * overwritten with selectedLocation.
   */
  public final static String EXTRA_ADDRESS = "com.alnomex.evgenie.EXTRA_ADDRESS";
  /**
   * Set on a successful save to the location that was received, so the caller can compare it with
   * the new one.
   */
  public final static String EXTRA_ADDRESS_RECEIVED = "com.alnomex.evgenie.EXTRA_ADDRESS_RECEIVED";
  public final static String EXTRA_LOCKED = "com.alnomex.evgenie.edition.EXTRA_LOCKED";

  
  public SelectLocationFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    setHasOptionsMenu(true);

    rootView = inflater.inflate(R.layout.select_location_fragment, container, false);

    selectedLocation = null;
    initialLocation = null;
    cameraZoomed = false;

    // locked is read before the map callback and setupPlaceField run, because both use it to
    // decide which listeners to install.
    locked = getActivity().getIntent().getBooleanExtra(EXTRA_LOCKED, false);

    Serializable address;
    try {
      address = getActivity().getIntent().getSerializableExtra(EXTRA_ADDRESS);
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      address = null;
    }

    EvgenieUserLocation location = null;
    // A Map extra is turned into an EvgenieUserLocation through its Map constructor. Any other
    // type, or a read that threw, leaves location null, so the fragment starts with no initial
    // place.
    if (address instanceof Map) {
      location = new EvgenieUserLocation((Map) address);
    } else if (address instanceof EvgenieUserLocation) {
      location = (EvgenieUserLocation) address;
    }

    if (location != null) {
      initialLocation = (EvgenieUserLocation) location.clone();
    }

    // Toolbar
    Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    final android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    // If actionBar is null, the exception from these calls is caught here and the toolbar simply
    // stays without subtitle or up arrow.
    try {
      assert actionBar != null;
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.show();
      actionBar.setSubtitle(R.string.select_location_activity_title);
    } catch (Exception e) {
      // TODO find out if this executes in any case and why
    }
    TextView titleTextView = UiHelper.getToolbarTitleView(toolbar);
    if (titleTextView != null) {
      titleTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the toolbar title leaves with RESULT_CANCELED and the unchanged intent.
          // saveAndFinish still stores the camera target as the last used location.
          getActivity().setResult(Activity.RESULT_CANCELED, getActivity().getIntent());
          saveAndFinish();
        }
      });
    }

    try {

      int checkAvailability = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

      // A missing or outdated Play services install only shows the library's error dialog. The map
      // request below still runs, and any exception it throws is logged by the outer catch.
      if (checkAvailability != ConnectionResult.SUCCESS) {
        com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(checkAvailability, getActivity(), 0).show();
      }
      ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          SelectLocationFragment.this.googleMap = googleMap;

          if (!locked) {
            // Each tap reverse-geocodes the tapped point, and setAddress then fills the field and
            // moves the marker.
            SelectLocationFragment.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
              @Override
              public void onMapClick(LatLng latLng) {
                lookupAddress(latLng);
              }
            });
          }

          boolean hasPermission = false;

          LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
          if (!locked) {
            hasPermission = LocationPermissions.hasLocationPermission();
            if (hasPermission) {
              // Only enabled providers are tried, in the order returned. The first non-null last
              // known fix becomes lastLocation, and a provider that throws is logged and skipped.
              List<String> providers = locationManager.getProviders(true);
              for (String provider : providers) {
                try {
                  lastLocation = locationManager.getLastKnownLocation(provider);
                } catch (Exception e) {
                  logger.error(e.getMessage(), e);
                }
                if (lastLocation != null) {
                  break;
                }
              }
            }
          }

          // An initial location with both coordinates wins over every other source. It is shown at
          // zoom 16 and reverse-geocoded so the field shows its current address. cameraZoomed
          // stays false here, so the delayed move in setAddress zooms to 16 once more.
          if ((initialLocation != null) && (initialLocation.getLatitude() != null) && (initialLocation.getLongitude() != null)) {
            LatLng latLng = new LatLng(initialLocation.getLatitude(), initialLocation.getLongitude());

            CameraUpdate position = CameraUpdateFactory.newLatLngZoom(latLng, 16);
            SelectLocationFragment.this.googleMap.moveCamera(position);

            SelectLocationFragment.this.googleMap.addMarker(
                    new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker()));
            lookupAddress(latLng);

          } else if (!locked) {

            try {
              LatLng latLng = null;
              if (hasPermission) {
                Criteria criteria = new Criteria();
                // Passing false lets a disabled provider be returned as best; its cached fix may
                // still be usable.
                String bestProvider = locationManager.getBestProvider(criteria, false);
                if (bestProvider != null) {
                  Location location = locationManager.getLastKnownLocation(bestProvider);
                  if (location != null) {
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                  } else {
                    List<String> providers = locationManager.getAllProviders();
                    for (String alternateProvider : providers) {
                      location = locationManager.getLastKnownLocation(alternateProvider);
                      if (location != null) {
                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        break;
                      }
                    }
                  }
                }
              }
              if (latLng == null) {

                DataAccess.getInstance();
                LastUsedLocation lastUsed = DataAccess.getLastUsedLocation();
                if ((lastUsed != null) && (lastUsed.getLatitude() != null) && (lastUsed.getLongitude() != null)) {
                  latLng = new LatLng(lastUsed.getLatitude(), lastUsed.getLongitude());
                }
              }

              showLocationOnMap(latLng);

              if (hasPermission) {
                // The listener only feeds updateLastLocation. It never moves the map, so the
                // position button stays the user's way to jump to the new fix.
                locationListener = new LocationListener() {
                  @Override
                  public void onLocationChanged(Location location) {
                    SelectLocationFragment.this.updateLastLocation(location);
                  }

                  @Override
                  public void onStatusChanged(String provider, int status, Bundle extras) {
                  }

                  @Override
                  public void onProviderEnabled(String provider) {
                  }

                  @Override
                  public void onProviderDisabled(String provider) {
                  }
                };
                // Updates come from GPS only, with zero minimum time and distance, so every fix
                // refreshes lastLocation. The listener is removed in onDestroyView().
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
              }
            } catch (Exception e) {
              logger.error(e.getMessage(), e);
            }
          }

          myPositionButton = (ImageView) rootView.findViewById(R.id.buttonMyPosition);
          // The button stays disabled until a fix exists; updateLastLocation enables it later once
          // a fix arrives.
          if (lastLocation == null) {
            myPositionButton.setEnabled(false);
          }
          if (locked) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            myPositionButton.setVisibility(View.INVISIBLE);
          } else {
            myPositionButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                centerOnLastLocation();
              }
            });
          }
        }
      });
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    try {
      // When offline, a button appears that turns Wi‑Fi on and hides itself. If that fails, a
      // toast is shown and the button stays.
      if (!AppUtils.isNetworkConnected()) {
        final View buttonActivateWifi = rootView.findViewById(R.id.buttonActivateWifi);
        buttonActivateWifi.setVisibility(View.VISIBLE);
        buttonActivateWifi.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
              wifiManager.setWifiEnabled(true);
              buttonActivateWifi.setVisibility(View.GONE);
            } catch (Exception e) {
              logger.error(e.getMessage(), e);
              Toast.makeText(getActivity(), getResources().getString(R.string.toast_no_route), Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    } catch (Exception e1) {
      logger.error(e1.getMessage(), e1);
    }

    setupPlaceField(rootView);

    return rootView;
  }

  /**
   * Create our own return intent.
   * EXTRA_ADDRESS the location
   * EXTRA_ADDRESS_RECEIVED the initial location
   */
  private void createOurResultIntent() {

    // The result travels in the same intent the activity was started with. It is passed to
    // setResult right after this call, which overwrites the incoming EXTRA_ADDRESS.
    getActivity().getIntent().putExtra(EXTRA_ADDRESS, selectedLocation);
    getActivity().getIntent().putExtra(EXTRA_ADDRESS_RECEIVED, initialLocation);
  }

  /**
   * Reads the camera target on the calling thread; if googleMap is still null, the exception is
   * logged and the activity finishes anyway. The background task only overwrites the last used
   * location when one is already stored, so a missing entry is never created here. finish() runs
   * at once, without waiting for the task.
   */
  final void saveAndFinish() {
    try {
      final LatLng position = googleMap.getCameraPosition().target;
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {

          DataAccess.getInstance();
          LastUsedLocation lastUsedLocation = DataAccess.getLastUsedLocation();
          if (lastUsedLocation != null) {
            DataAccess.saveLastUsedLocation(position.latitude, position.longitude);
          }
          return null;
        }
      }.execute();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    getActivity().finish();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_select_location, menu);
    // In locked mode the save item is hidden, leaving only the up arrow to leave the screen.
    if (locked) {
      MenuItem action_save = menu.findItem(R.id.action_save);
      if (action_save != null) {
        action_save.setVisible(false);
      }
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled;

    switch (item.getItemId()) {
      case R.id.action_save:
        if (selectedLocation != null) {
          View textEntryView = View.inflate(getActivity(), R.layout.location_tag_dialog, null);
          final EditText editTextTag = (EditText) textEntryView.findViewById(R.id.editTextTag);
          final EditText editTextAddress = (EditText) textEntryView.findViewById(R.id.editTextAddress);
          View imageViewEditAddress = textEntryView.findViewById(R.id.imageViewEditAddress);
          // The pencil icon turns on editing of the address field so the stored name can differ
          // from the geocoded text.
          imageViewEditAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              editTextAddress.setEnabled(true);
            }
          });
          // With no initial location the tag field starts empty and the address field shows the
          // geocoded name.
          if (initialLocation != null) {
            editTextTag.setText(initialLocation.getTag());
          }
          editTextAddress.setText(selectedLocation.getName());

          DataAccess.getInstance();

          new AlertDialog.Builder(getActivity())
              .setTitle(getResources().getString(R.string.dialog_title_tag_location))
              .setMessage(getResources().getString(R.string.dialog_msg_tag_location))
              .setView(textEntryView, AppUtils.dpToPx(19), AppUtils.dpToPx(5), AppUtils.dpToPx(14), AppUtils.dpToPx(5))
              .setPositiveButton(getResources().getString(R.string.dialog_tag_it), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                  // Both values are trimmed before storing. For example, a tag typed as "  Home "
                  // is saved as "Home".
                  selectedLocation.setTag(editTextTag.getText().toString().trim());
                  selectedLocation.setName(editTextAddress.getText().toString().trim());
                  // Copying the id makes the update below target the entry the caller passed in.
                  if (initialLocation != null && initialLocation.getId() != null) {
                    selectedLocation.setId(initialLocation.getId());
                  }

                  try {
                    // Persisting runs in the background. The result intent is built and the
                    // activity finishes without waiting for it.
                    new AsyncTask<Void, Void, Void>() {
                      @Override
                      protected Void doInBackground(Void... params) {

                        // With a stored initial location (one with an id) that entry is updated
                        // under its id; otherwise, e.g. an event's empty place, a new entry is saved.
                        if (initialLocation != null && initialLocation.getId() != null) {
                          try {
                            DataAccess.updateUserLocation(selectedLocation);
                          } catch (Exception e) {
                            logger.error("SelectLocationActivity.askForTagAndLeave(): " + e.getMessage(), e);
                          }
                        } else {
                          DataAccess.saveUserLocation(selectedLocation);
                        }
                        return null;
                      }
                    }.execute();
                  } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                  }

                  createOurResultIntent();
                  getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                  saveAndFinish();
                }
              })
              .setNegativeButton(getResources().getString(R.string.dialog_no_tag), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  // The negative button keeps whatever tag selectedLocation already had and
                  // persists directly in the click handler, not in an AsyncTask. It updates under
                  // the initial id when one exists and otherwise saves a new entry.
                  if ((initialLocation != null) && (initialLocation.getId() != null) && (selectedLocation != null)) {
                    try {
                      selectedLocation.setId(initialLocation.getId());
                      DataAccess.updateUserLocation(selectedLocation);
                    } catch (Exception e) {
                      logger.error("SelectLocationActivity.askForTagAndLeave(): " + e.getMessage(), e);
                    }

                  } else {
                    DataAccess.saveUserLocation(selectedLocation);
                  }

                  createOurResultIntent();
                  getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                  saveAndFinish();
                }
              }).create().show();
        } else {
          getActivity().finish();
        }
        handled = true;
        break;
      case android.R.id.home:
        saveAndFinish();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    try {
      // The listener is removed only while the permission is still held; without it the calls
      // below are skipped.
      if (LocationPermissions.hasLocationPermission()) {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null) {
          locationManager.removeUpdates(locationListener);
        }
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Suggestion adapter whose rows are maps holding one "name" key, shown in text_name of
   * list_one_line_row. getItem returns the name string itself, so a picked suggestion puts the
   * plain name into the field. The filter passes every current item through unchanged, because the
   * rows come from geocoding the typed text rather than from matching against a fixed list.
   */
  public static final class PlaceAdapter extends SimpleAdapter {

    /**
     * The list handed to the constructor; clear and addItem edit it in place.
     */
    private ArrayList<HashMap<String, String>> items;

    @Override
    public Object getItem(int position) {
      return items.get(position).get("name");
    }

    public void clear() {
      items.clear();
    }

    public void addItem(String item) {
      HashMap<String, String> map = new HashMap<>();
      map.put("name", item);
      items.add(map);
    }

    public PlaceAdapter(Context context, ArrayList<HashMap<String, String>> data, String[] from,
                        int[] to) {
      super(context, data, R.layout.list_one_line_row, from, to);
      items = data;
    }

    @Override
    public Filter getFilter() {
      return new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          FilterResults filterResults = new FilterResults();
          filterResults.values = items;
          // Every item is reported as a match, whatever the constraint is.
          filterResults.count = items.size();
          return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
          notifyDataSetChanged();
        }

      };
    }

  }

  /**
   * Two parallel lists back the suggestions: locations holds the places, and the adapter holds
   * their names in the same order. Row i therefore belongs to locations.get(i). Both start empty,
   * because the loop below runs over an empty list, and are filled only by geocoding results. In
   * locked mode the field just shows the initial name and is disabled.
   */
  private void setupPlaceField(final View rootView) {

    final AutoCompleteTextView placeField = (AutoCompleteTextView) rootView.findViewById(R.id.editTextPlace);

    if (initialLocation != null) {
      // The initial name is set before the TextWatcher is attached, so it neither clears
      // selectedLocation nor starts a geocoding request.
      placeField.setText(initialLocation.getName());
    }

    if (locked) {
      placeField.setEnabled(false);

    } else {

      final ArrayList<EvgenieUserLocation> locations = new ArrayList<>();

      final ArrayList<HashMap<String, String>> adapterData = new ArrayList<>();
      for (final EvgenieUserLocation location : locations) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", location.getName());
        adapterData.add(map);
      }
      final PlaceAdapter adapter = new PlaceAdapter(getActivity(), adapterData, new String[]{"name"},
          new int[]{R.id.text_name});
      placeField.setAdapter(adapter);
      placeField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {

          try {
            // itemIndex matches locations because both lists are filled in the same loop in
            // onGeocoded. An index that does not fit is logged, and selectedLocation stays as it
            // was.
            selectedLocation = locations.get(itemIndex);
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }

          // The tint marks the field as holding a confirmed place; beforeTextChanged removes it
          // again.
          Drawable background = placeField.getBackground();
          background.setColorFilter(getResources().getColor(R.color.colorEditTextSelected),
              PorterDuff.Mode.MULTIPLY);

          LatLng latLng = new LatLng(selectedLocation.getLatitude(), selectedLocation.getLongitude());

          SelectLocationFragment.this.showLocationOnMap(latLng);

          InputMethodManager imm = (InputMethodManager)
              getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                  .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          // Moving focus to the dummy view takes it off the place field, together with hiding the
          // keyboard.
          rootView.findViewById(R.id.editTextDummy).requestFocus();
        }
      });

      placeField.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          // Any edit, including the setText in setAddress, drops the confirmed place. Multiplying
          // by -1, which is opaque white 0xFFFFFFFF, leaves the background colours as they are and
          // so undoes the selection tint.
          Drawable background = placeField.getBackground();
          background.setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
          selectedLocation = null;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

          // Lookups start from two characters, and every later change sends a new request. For
          // example, typing "P" does nothing, while "Pa" geocodes "Pa".
          if (s.length() > 1) {

            AppUtils.geocodeAddress(s.toString(), new AppUtils.GeocodeCallback() {
              @Override
              public void onGeocoded(List<Address> addresses) {
                try {
                  if (addresses != null) {
                    // Each non-null result replaces the earlier suggestions. A null result leaves
                    // the old ones in place, and the adapter is notified either way.
                    locations.clear();
                    adapter.clear();
                    for (Address address : addresses) {
                      // The formatted address becomes the name, and the coordinates are passed as
                      // longitude then latitude, the order create takes here.
                      EvgenieUserLocation location = EvgenieUserLocation.create(AppUtils.formatAddress(address), address.getLongitude(), address.getLatitude());
                      locations.add(location);
                      adapter.addItem(location.getName());
                    }
                  }
                  adapter.notifyDataSetChanged();
                } catch (Exception e) {
                  logger.error(e.getMessage(), e);
                }
              }
            });
          }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

      });
    }
  }

  /**
   * A fix that arrives before onMapReady has assigned myPositionButton is dropped, so lastLocation
   * is only refreshed once the button exists.
   */
  protected void updateLastLocation(Location location) {
    try {
      if (location != null) {
        if (myPositionButton != null) {
          myPositionButton.setEnabled(true);
          lastLocation = location;
        }
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Reverse-geocodes the last fix, which fills the field and sets selectedLocation, and also moves
   * the map at once. The button icon then changes to the blue variant. Nothing happens while
   * lastLocation is null.
   */
  public void centerOnLastLocation() {
    try {
      if (lastLocation != null) {

        LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        lookupAddress(latLng);
        SelectLocationFragment.this.showLocationOnMap(latLng);
        myPositionButton.setImageResource(R.drawable.ic_location_on_blue_500_36dp);
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Removes every marker, places one at latLng and moves the camera there. A null latLng leaves
   * the map untouched. googleMap must already be set by onMapReady.
   */
  public void showLocationOnMap(LatLng latLng) {

    if (latLng != null) {
      SelectLocationFragment.this.googleMap.clear();

      SelectLocationFragment.this.googleMap.addMarker(
              new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker()));

      CameraUpdate position;
      if (cameraZoomed) {
        position = CameraUpdateFactory.newLatLng(latLng);
      } else {
        position = CameraUpdateFactory.newLatLngZoom(latLng, 16);
        cameraZoomed = true;
      }

      SelectLocationFragment.this.googleMap.moveCamera(position);
    }
  }

  /**
   * The text is set first because the TextWatcher clears selectedLocation on every change. Only
   * then is selectedLocation assigned, so it survives. The setText also starts a forward geocoding
   * of the new text, which refills the suggestions.
   */
  public void setAddress(Address address, final LatLng latLng) {

    try {
      String text = AppUtils.formatAddress(address);

      final EditText editText = (EditText) rootView.findViewById(R.id.editTextPlace);
      editText.setText(text);

      selectedLocation = EvgenieUserLocation.create(AppUtils.formatAddress(address), latLng.longitude, latLng.latitude);
      Drawable background = editText.getBackground();
      background.setColorFilter(getResources().getColor(R.color.colorEditTextSelected),
          PorterDuff.Mode.MULTIPLY);

      // The map move is posted on a Handler with a 1000 ms delay, on the thread that runs
      // setAddress.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          SelectLocationFragment.this.showLocationOnMap(latLng);
        }
      }, 1000);

      InputMethodManager imm = (InputMethodManager)
          getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is hidden only when some view has focus; without that check getWindowToken
      // would be called on null.
      if (imm != null) {
        if (getActivity().getCurrentFocus() != null) {
          imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                  .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
      rootView.findViewById(R.id.editTextDummy).requestFocus();

    } catch (Exception e) {
      logger.error("SelectLocationActivity.setAddress(): " + e.getMessage(), e);
    }
  }

  /**
   * Returns false, after a toast, when there is no network. Returns true as soon as the reverse
   * geocoding request has been attempted, even if that call threw. The address only arrives later
   * in the callback, where the first result goes to setAddress and an empty or null list shows a
   * toast.
   */
  public boolean lookupAddress(final LatLng latLng) {
    boolean success = false;
    try {
      if (!AppUtils.isNetworkConnected()) {
        Toast.makeText(getActivity(), getResources().getString(R.string.toast_activate_internet),
            Toast.LENGTH_LONG).show();
      } else {
        try {
          AppUtils.reverseGeocode(latLng.latitude, latLng.longitude, new AppUtils.GeocodeCallback() {
            @Override
            public void onGeocoded(List<Address> addresses) {
              try {
                if ((addresses != null) && (addresses.size() > 0)) {
                  // Only the first address is used; any further candidates are ignored.
                  Address address = addresses.get(0);
                  setAddress(address, latLng);
                } else {
                  Toast.makeText(getActivity(), getResources().getString(R.string.toast_cant_find_address),
                      Toast.LENGTH_LONG).show();
                }
              } catch (Exception e) {
                logger.error(e.getMessage(), e);
              }
            }
          });
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
        }
        success = true;
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    return success;
  }

}
