// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, not served): holds the data
// it is given and drops display settings; it draws no chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {
    public BarData() {
        super();
    }

    public BarData(List<String> xVals, List<BarDataSet> sets) {
        super(xVals, sets);
    }
}
