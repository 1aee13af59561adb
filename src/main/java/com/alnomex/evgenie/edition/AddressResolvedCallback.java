package com.alnomex.evgenie.edition;

import android.location.Address;
import android.location.Location;

import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.List;

/**
 * The GPS position, named by its reverse-geocoded address (or its coordinates when none is
 * found), becomes the event's location.
 */
final class AddressResolvedCallback implements AppUtils.GeocodeCallback {
    final EventEditFragment fragment;
    final Location location;

    AddressResolvedCallback(EventEditFragment fragment, Location location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    public final void onGeocoded(List<Address> addresses) {
        String address = addresses != null && !addresses.isEmpty() ? AppUtils.formatAddress(addresses.get(0))
                : this.location.getLatitude() + ", " + this.location.getLongitude();
        // the factory takes the longitude first
        EventEditFragment.setEventLocation(this.fragment, EvgenieUserLocation.create(address, address,
                this.location.getLongitude(), this.location.getLatitude()));
        this.fragment.loadMapAsync();
    }
}
