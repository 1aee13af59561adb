// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), not served.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e);

    void onNothingSelected();
}
