// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, not served): holds the data
// it is given and drops display settings; it draws no chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
