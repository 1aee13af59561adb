/*
 * Built with the dialog it closes and the text field it reads. The geocoding result arrives
 * through AppUtils.GeocodeCallback, and forLocation decides whether the location, with a map
 * reload, or the destination is set.
 */
package com.alnomex.evgenie.edition;

import android.app.Dialog;
import android.location.Address;
import android.view.View;
import android.widget.EditText;

import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.List;

/**
 * The typed address of the place dialog: it is geocoded and becomes the event's location (or
 * destination), with the coordinates of the first match when there is one.
 */
final class LocationTextClickListener implements View.OnClickListener {
    final EventEditFragment fragment;
    final EditText locationEdit;
    final boolean forLocation;
    final Dialog dialog;

    LocationTextClickListener(EventEditFragment fragment, EditText locationEdit, boolean forLocation, Dialog dialog) {
        this.fragment = fragment;
        this.locationEdit = locationEdit;
        this.forLocation = forLocation;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The text is trimmed and the dialog closed before the check, so blank input just closes
        // the dialog and changes nothing.
        final String text = this.locationEdit.getText().toString().trim();
        this.dialog.dismiss();
        if (text.length() == 0) {
            return;
        }
        // text is final so that the anonymous callback can read it; the fields used inside the
        // callback are the listener's own.
        AppUtils.geocodeAddress(text, new AppUtils.GeocodeCallback() {
            @Override
            public void onGeocoded(List<Address> addresses) {
                EvgenieUserLocation location;
                if (addresses != null && !addresses.isEmpty()) {
                    // Only the first match counts. Its formatted address becomes the address,
                    // while the typed text stays the name.
                    Address address = addresses.get(0);
                    // the factory takes the longitude first
                    location = EvgenieUserLocation.create(text, AppUtils.formatAddress(address), address.getLongitude(), address.getLatitude());
                } else {
                    // With no match, the typed text serves as both name and address and the
                    // coordinates stay null, so the place is still kept, just without a position.
                    location = EvgenieUserLocation.create(text, text, null, null);
                }
                if (forLocation) {
                    EventEditFragment.setEventLocation(fragment, location);
                    fragment.loadMapAsync();
                } else {
                    EventEditFragment.setEventDestination(fragment, location);
                }
            }
        });
    }
}
