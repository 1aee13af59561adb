/*
 * Lazily decodes three drawable resources into square bitmaps, each side AppUtils.scaleByDensity
 * of 18, and caches each bitmap in a static field. Later calls return the same Bitmap object.
 * Every getter needs EvgenieApplication.getAppContext() to be usable on its first call.
 */
package com.alnomex.evgenie.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconResources {

    private static final Logger logger = LoggerFactory.getLogger(IconResources.class);

    private static Bitmap locationIcon;
    private static Bitmap groupIcon;
    private static Bitmap visitNoteIcon;

    public static Bitmap getLocationIcon() {
        if (locationIcon == null) {
            int width = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 18);
            locationIcon = BitmapFactory.decodeResource(EvgenieApplication.getAppContext().getResources(), R.drawable.location_place);
            // The decoded bitmap is replaced by its scaled copy. With filtering off, the scaling
            // samples pixels without smoothing.
            locationIcon = Bitmap.createScaledBitmap(locationIcon, width, width, false);
        }
        return locationIcon;
    }

    public static Bitmap getGroupIcon() {
        // Unlike the other two getters, a failure here is only logged. The method then returns the
        // cached field, which stays null if the first decode failed.
        try {
            if (groupIcon == null) {
                int width = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 18);
                groupIcon = BitmapFactory.decodeResource(EvgenieApplication.getAppContext().getResources(), R.drawable.ic_group_grey_500_36dp);
                groupIcon = Bitmap.createScaledBitmap(groupIcon, width, width, false);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return groupIcon;
    }

    public static Bitmap getVisitNoteIcon() {
        if (visitNoteIcon == null) {
            int width = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 18);
            visitNoteIcon = BitmapFactory.decodeResource(EvgenieApplication.getAppContext().getResources(), R.drawable.visit_note);
            visitNoteIcon = Bitmap.createScaledBitmap(visitNoteIcon, width, width, false);
        }
        return visitNoteIcon;
    }

}
