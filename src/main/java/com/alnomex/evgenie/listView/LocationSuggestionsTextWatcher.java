/*
 * Keeps the location search field's suggestions in step with typing. Any edit first drops the
 * fragment's chosen place, hides the radius row and clears the field's icons. From the third
 * character on, the text is geocoded, and the callback refills the shared locations list and the
 * adapter's names in the same order, so suggestion i is location i. The locations list is the same
 * instance given to the suggestion click listener.
 */
package com.alnomex.evgenie.listView;

import android.location.Address;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.edition.SelectLocationFragment;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

final class LocationSuggestionsTextWatcher implements TextWatcher {
    final EventsMaterialFragment fragment;
    final View rootView;
    final AutoCompleteTextView locationField;
    final ArrayList locations;
    final SelectLocationFragment.PlaceAdapter placeAdapter;

    LocationSuggestionsTextWatcher(EventsMaterialFragment fragment, View rootView, AutoCompleteTextView locationField, ArrayList locations, SelectLocationFragment.PlaceAdapter placeAdapter) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.locationField = locationField;
        this.locations = locations;
        this.placeAdapter = placeAdapter;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs on every change, including clearSearch's setText(""), so editing the field always
        // removes the place filter until a place is set again.
        this.fragment.searchLocation = null;
        View radiusView = this.rootView.findViewById(R.id.events_fragment_search_content_location_radius);
        if (radiusView != null) {
            radiusView.setVisibility(View.GONE);
        }
        // Removes every compound drawable from the field.
        this.locationField.setCompoundDrawables(null, null, null, null);
    }

    @Override
    public final void onTextChanged(CharSequence input, int start, int before, int count) {
        // Three or more characters are needed: "Par" is geocoded, "Pa" is not.
        if (input.length() > 2) {
            // fill the suggestions with the addresses matching the typed text
            AppUtils.geocodeAddress(input.toString(), new AppUtils.GeocodeCallback() {
                @Override
                public final void onGeocoded(List<Address> addresses) {
                    try {
                        // A null answer keeps the previous suggestions, though the adapter is
                        // still notified.
                        if (addresses != null) {
                            locations.clear();
                            placeAdapter.clear();
                            for (Address addr : addresses) {
                                // create takes the longitude before the latitude; the name shown
                                // is the formatted address.
                                EvgenieUserLocation loc = EvgenieUserLocation.create(AppUtils.formatAddress(addr), addr.getLongitude(), addr.getLatitude());
                                locations.add(loc);
                                placeAdapter.addItem(loc.getName());
                            }
                        }
                        placeAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        EventsMaterialFragment.LOG.error(e.getMessage(), e);
                    }
                }
            });
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
