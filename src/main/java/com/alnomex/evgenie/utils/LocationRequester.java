/*
 * Asks for fine-location permission and, once it is granted, shows a single-choice dialog listing
 * a map option followed by the user's saved places. Picking a saved place hands it to the callback
 * and closes the dialog. Picking the map option starts SelectLocationActivity for a result with
 * request code 5 from the given fragment, so that choice arrives through the fragment's
 * onActivityResult and not through the callback. Denial, temporary or permanent, does nothing.
 */
package com.alnomex.evgenie.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.SelectLocationActivity;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;

import java.util.List;

public final class LocationRequester {

    public static void pickLocation(final PermissionCheckerActivity activity, final android.support.v4.app.Fragment fragment, final LocationCallback callback) {


        activity.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,

                new PermissionCheckerActivity.PermissionCallback() {
                    @Override
                    public void onPermissionDenied() {
                        // nothing to do
                    }

                    @Override
                    public void onPermissionGranted() {
                        // Request code that the fragment's onActivityResult must match to
                        // recognise the map-picker result.
                        final int OPEN_PLACE = 5;

                        LayoutInflater inflater = activity.getLayoutInflater();

                        DataAccess.getInstance();
                        final List<EvgenieUserLocation> myPlaces = DataAccess.getUserLocations();
                        // Index 0 holds the map option, so saved place k sits at index k+1. With
                        // two places the array has three entries, and a click on row 2 maps back
                        // to myPlaces.get(1).
                        String[] placeNames = new String[1 + myPlaces.size()];
                        placeNames[0] = EvgenieApplication.getAppContext().getResources().getString((R.string.dialog_place__option_open_googlemap));
                        int idx = 1;
                        for (EvgenieUserLocation place : myPlaces) {
                            placeNames[idx++] = place.buildTaggedName();
                        }

                        View view = inflater.inflate(R.layout.dialog_select_location_extra_view, null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(EvgenieApplication.getAppContext().getResources().getString(R.string.dialog_place_title));
                        builder.setView(view);

                        // A checked index of -1 preselects nothing, so the user's first click on
                        // any row fires onClick.
                        builder.setSingleChoiceItems(placeNames, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Object curParent = fragment;
                                    Intent intent = new Intent().setClass(activity, SelectLocationActivity.class);
                                    // With CLEAR_TOP, if SelectLocationActivity is already in the
                                    // task, the activities above it are cleared instead of
                                    // stacking another copy.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // If fragment is null, neither branch starts the activity, but
                                    // the dialog is still dismissed below.
                                    if (curParent instanceof Activity) {
                                        ((Activity) curParent).startActivityForResult(intent, OPEN_PLACE);

                                    } else if (curParent instanceof android.support.v4.app.Fragment) {
                                        ((android.support.v4.app.Fragment) curParent).startActivityForResult(intent, OPEN_PLACE);
                                    }

                                } else {
                                    callback.onLocationSelected(myPlaces.get(which - 1));
                                }
                                // The dialog is closed in both branches, after the launch or the
                                // callback has run.
                                dialog.dismiss();
                            }

                        });
                        AlertDialog locationDialog = builder.create();
                        locationDialog.show();
                    }

                    @Override
                    public void onPermissionPermanentlyDenied() {
                        // nothing to do
                    }
                });

    }

    public interface LocationCallback {
        public void onLocationSelected(EvgenieUserLocation place);
    }

}
