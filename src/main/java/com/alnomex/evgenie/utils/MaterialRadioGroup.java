package com.alnomex.evgenie.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Group of material radio buttons laid out as a LinearLayout; the screen that fills it unchecks
 * the other buttons when one is checked (see ConflictFragment.buildRevisionRadios).
 */
public class MaterialRadioGroup extends LinearLayout {

    public MaterialRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
