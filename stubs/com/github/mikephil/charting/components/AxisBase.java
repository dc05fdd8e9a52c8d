// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, not served): holds the data
// it is given and drops display settings; it draws no chart.
package com.github.mikephil.charting.components;

public class AxisBase {
    public void setTextColor(int color) {
    }
}
