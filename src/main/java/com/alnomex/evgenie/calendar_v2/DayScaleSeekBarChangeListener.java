/*
 * Rescales the day view while the user drags the scale bar: each user-made progress change resets
 * the fragment's hour height and refreshes the pager's adapters so the tiles are sized again.
 */
package com.alnomex.evgenie.calendar_v2;

import android.widget.SeekBar;

final class DayScaleSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final NativeCalendarDayFragment fragment;

    DayScaleSeekBarChangeListener(NativeCalendarDayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
        // Changes set from code arrive with user false and are ignored, so setting the bar's
        // position programmatically does not trigger a rescale.
        if (user) {
            NativeCalendarDayFragment.resetHourHeight(fragment);
            fragment.pager.refreshAdapters();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
