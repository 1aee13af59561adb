// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), not served.
package com.github.mikephil.charting.formatter;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
