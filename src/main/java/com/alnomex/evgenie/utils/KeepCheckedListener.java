/*
 * Re-checks the stored checkbox whenever an unchecked state is reported, so the user cannot leave
 * it unticked.
 */
package com.alnomex.evgenie.utils;

import android.widget.CompoundButton;

import com.rey.material.widget.CheckBox;

final class KeepCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final CheckBox checkBox;

    KeepCheckedListener(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Acts on the stored checkbox, not on the button that fired.
        if (!checked) {
            checkBox.setChecked(true);
        }
    }
}
