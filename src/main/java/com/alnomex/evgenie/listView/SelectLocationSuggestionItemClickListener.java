/*
 * Handles a pick from the location autocomplete. It replaces the fragment's searchLocation with
 * the chosen entry's latitude and longitude, shows the radius control, and puts a done icon at the
 * start of the location field. The clicked index is used directly on locations, so that list must
 * be in the same order as the suggestions shown.
 */
package com.alnomex.evgenie.listView;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvgenieUserLocation;

import java.util.ArrayList;

final class SelectLocationSuggestionItemClickListener implements AdapterView.OnItemClickListener {
    final EventsMaterialFragment fragment;
    /**
     * Entries are cast to EvgenieUserLocation and read by the clicked row's index.
     */
    final ArrayList locations;
    final View rootView;
    final AutoCompleteTextView locationField;

    SelectLocationSuggestionItemClickListener(EventsMaterialFragment fragment, ArrayList locations, View rootView, AutoCompleteTextView locationField) {
        this.fragment = fragment;
        this.locations = locations;
        this.rootView = rootView;
        this.locationField = locationField;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        try {
            // A new Location is built on each pick, so an earlier choice is replaced, not changed
            // in place.
            this.fragment.searchLocation = new Location("");
            this.fragment.searchLocation.setLatitude(((EvgenieUserLocation) this.locations.get(index)).getLatitude());
            this.fragment.searchLocation.setLongitude(((EvgenieUserLocation) this.locations.get(index)).getLongitude());
            View radiusView = this.rootView.findViewById(R.id.events_fragment_search_content_location_radius);
            // The radius view may be missing from the layout, so it is shown only if found.
            if (radiusView != null) {
                radiusView.setVisibility(View.VISIBLE);
            }
            Drawable d = this.fragment.getContext().getResources().getDrawable(R.drawable.ic_done_blue_500_36dp);
            int size = (int) this.fragment.getResources().getDimension(R.dimen.events_fragment_tooltips_search_layout__location_drawable_size);
            // setCompoundDrawables draws only with bounds set, so the icon is made a square of the
            // dimension's size.
            d.setBounds(0, 0, size, size);
            this.locationField.setCompoundDrawables(d, null, null, null);
        } catch (Exception e) {
            // An out-of-range index or failed lookup is logged. searchLocation may already have
            // been replaced by then.
            EventsMaterialFragment.LOG.error(e.getMessage(), e);
        }
    }
}
