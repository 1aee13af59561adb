// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), not served: the slices of a pie
// and their colours.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<Entry> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private float yValueSum;

    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
        notifyDataSetChanged();
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** Recomputes the sum of the values after the entries changed. */
    public void notifyDataSetChanged() {
        yValueSum = 0;
        for (Entry entry : entries) {
            yValueSum += Math.abs(entry.getVal());
        }
    }

    public float getYValueSum() {
        return yValueSum;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public int getColor(int index) {
        return colors.isEmpty() ? 0xff888888 : colors.get(index % colors.size());
    }

    public String getLabel() {
        return label;
    }
}
