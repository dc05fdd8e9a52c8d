// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, not served): holds the data
// it is given and drops display settings; it draws no chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
