package com.alnomex.evgenie.licence.view;

import android.content.res.TypedArray;
import android.view.View;

import com.alnomex.evgenie.licence.ActionLicenceRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper applying licence attributes and visibility to LicenceControlled views
 */
public class LicenceViewHelper {

    // == Class Variables ================================================
    private static final Logger logger = LoggerFactory.getLogger(LicenceViewHelper.class);



    /* ====================================================================
     * Other Static Methods
     * ================================================================= */

    public static void applyAttributes(LicenceControlled view, TypedArray ta){
        try{
            // Check this view's attributes from source XML file
            ControlState state = view.getState();
            // Index 0 of the styleable is read as the licence key and index 1 as the required
            // flag, so this order must match the attribute declaration.
            state.licenceKey = ta.getString(0);

            // A view without a key in XML is treated as allowed from the free tier.
            if(state.licenceKey == null)
                state.licenceKey = ActionLicenceRules.allowedSinceFreeId;

            state.required = ta.getBoolean(1, false);

            // The state is edited in place, so this call hands the same object back to the view.
            view.setState(state);
        } catch (Exception e){
            // Errors are logged and not rethrown, so a view with bad attributes keeps whatever
            // state was set before the failure.
            if(view instanceof View){
                View v = (View) view;
                v.isInEditMode();
            }

            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Apply the visibility control based on the LicenceKey (actual restriction) of this
     * LicenceControlled view
     */
    public static void applyVisibility(LicenceControlled view){
        // Only hides views; a view that is already gone is never made visible again here.
        try{
            // Apply visibility control
            if(!ActionLicenceRules.isAllowed(view.getLicenceKey()))
                ((View)view).setVisibility(View.GONE);

        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }
}
