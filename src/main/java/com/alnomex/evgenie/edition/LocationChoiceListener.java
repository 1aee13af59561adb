/*
 * Serves the place dialog for both the event's location and its destination, as chosen by
 * forLocation. A saved place sets the field directly, while the map picker's answer comes back
 * through the fragment's activity result.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.content.Intent;

import com.alnomex.evgenie.model.EvgenieUserLocation;

import java.util.List;

/**
 * Choice in the place dialog: item 0 opens the map picker (SelectLocationActivity, result under
 * request 3 for the location, 6 for the destination), item n the n-th saved place.
 */
final class LocationChoiceListener implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;
    final boolean forLocation;
    final List<EvgenieUserLocation> locations;

    LocationChoiceListener(EventEditFragment fragment, boolean forLocation, List<EvgenieUserLocation> locations) {
        this.fragment = fragment;
        this.forLocation = forLocation;
        this.locations = locations;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            Intent intent = new Intent(this.fragment.getActivity(), SelectLocationActivity.class);
            // The current value, when it is set, is passed along as the address extra.
            EvgenieUserLocation current = this.forLocation ? this.fragment.event.getLocation() : this.fragment.event.getDestination();
            if (current != null) {
                intent.putExtra("com.alnomex.evgenie.EXTRA_ADDRESS", current);
            }
            this.fragment.startActivityForResult(intent, this.forLocation ? 3 : 6);
        } else if (this.forLocation) {
            // which - 1 skips the picker entry. For example, which 2 reads locations.get(1), so
            // the list must follow the dialog's item order after the first item.
            EventEditFragment.setEventLocation(this.fragment, this.locations.get(which - 1));
            // Only a location choice reloads the map; a destination choice does not.
            this.fragment.loadMapAsync();
        } else {
            EventEditFragment.setEventDestination(this.fragment, this.locations.get(which - 1));
        }
    }
}
