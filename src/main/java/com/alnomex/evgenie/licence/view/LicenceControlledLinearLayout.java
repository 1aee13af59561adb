/*
 * Turns a LinearLayout into a licence-gated view: after inflation it reads its licence key from
 * the LicenceControlled attributes and hides itself with GONE when ActionLicenceRules does not
 * allow that key. Click and long-click listeners are wrapped in gated listeners built with the key
 * held when they are set. State sits in one mutable ControlState that LicenceViewHelper reads and
 * writes through getState and setState.
 */
package com.alnomex.evgenie.licence.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alnomex.evgenie.AttributeStyles;
import com.alnomex.evgenie.licence.gate.LicenceGatedClickListener;
import com.alnomex.evgenie.licence.gate.LicenceGatedLongClickListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LicenceControlledLinearLayout.java - LinearLayout which is openly Licence-aware
 */
public class LicenceControlledLinearLayout extends LinearLayout implements LicenceControlled {

    // == Class Variables ================================================
    private static final Logger logger = LoggerFactory.getLogger(LicenceControlledLinearLayout.class);

    /**
     * Private data structure to hold the LicenceControl state for this view (particularly
     * the licenceKey).
     */
    private ControlState state;


    /* ====================================================================
     * Constructors
     * ================================================================= */

    public LicenceControlledLinearLayout(Context context) {
        // Built in code with no attributes, so the key stays at ControlState's default "0" and no
        // visibility check runs.
        super(context);
        state = new ControlState();
    }

    public LicenceControlledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = new ControlState();

        applyAttributes(context, attrs);
    }

    public LicenceControlledLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state = new ControlState();

        applyAttributes(context, attrs);
    }


    /* ====================================================================
     * Sub-Class Methods
     * ================================================================= */


    private void applyAttributes(Context context, AttributeSet attrs){
        // Exceptions are logged, not thrown, so inflation goes on; attributes are read before the
        // visibility check because applyVisibility tests getLicenceKey, which would otherwise
        // still be the default.
        try{
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                    AttributeStyles.Styleable.LicenceControlled, 0, 0);

            // Apply the attribs
            LicenceViewHelper.applyAttributes(this, ta);

            // Check RESTRICTIONS
            LicenceViewHelper.applyVisibility(this);

        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }


    /* ====================================================================
     * Overrides
     * ================================================================= */

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // A null listener goes straight to super to clear it; wrapping null would give a gated
        // listener that calls onClick on null.
        if(listener == null)
            super.setOnClickListener(listener);
        else{
            // Add LicenceGatedClickListener to gatekeep any LicenceControlled
            super.setOnClickListener(
                    new LicenceGatedClickListener(this, state.licenceKey) {
                        @Override
                        protected final void onAllowedClick(View v) {
                            // Runs only through the gate; the key handed to the gate is a String
                            // read at set time, so a later setState leaves this listener's key
                            // unchanged.
                            listener.onClick(v);
                        }
                    });
        }
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        if(listener == null)
            super.setOnLongClickListener(listener);
        else{
            // Add LicenceGatedLongClickListener to gatekeep any LicenceControlled
            super.setOnLongClickListener(
                    new LicenceGatedLongClickListener(this, state.licenceKey) {
                        @Override
                        protected final void onAllowedLongClick(View v) {
                            // The boolean returned by the caller's listener is discarded here,
                            // since onAllowedLongClick is void.
                            listener.onLongClick(v);
                        }
                    });
        }
    }


    /* ====================================================================
     * Getters + Setters
     * ================================================================= */

    @Override
    public final String getLicenceKey() {
        return state.licenceKey;
    }

    @Override
    public final ControlState getState() {
        return state;
    }

    @Override
    public final void setState(ControlState state) {
        // Replaces the whole object; listeners already set keep their captured key, and a null
        // state makes getLicenceKey and later listener setup throw NullPointerException.
        this.state = state;
    }

}
