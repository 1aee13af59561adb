/*
 * A LinearLayout that acts as Checkable by passing each call to a RadioButton with id radioButton
 * inside it, so the row's checked state is the button's state.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.alnomex.evgenie.app.R;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs attrs
     */
    public CheckableLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(final boolean isChecked) {
        // The button is looked up on every call instead of being cached. The layout must contain
        // it, or this method and the other two hit a null reference.
        final RadioButton radioButton = (RadioButton) findViewById(R.id.radioButton);
        radioButton.setChecked(isChecked);
    }

    @Override
    public boolean isChecked() {
        final RadioButton radioButton = (RadioButton) findViewById(R.id.radioButton);
        return radioButton.isChecked();
    }

    @Override
    public void toggle() {
        final RadioButton radioButton = (RadioButton) findViewById(R.id.radioButton);
        radioButton.toggle();
    }
}
