// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), not served: a pie data set with
// the labels of its x-indices.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class PieData {
    private final List<String> xVals;
    private final PieDataSet dataSet;
    private ValueFormatter valueFormatter;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }
}
