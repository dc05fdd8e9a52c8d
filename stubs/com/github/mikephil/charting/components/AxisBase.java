// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, not served): holds the data
// and settings it is given; it draws no chart.
package com.github.mikephil.charting.components;

public class AxisBase {
    public int textColor;

    public void setTextColor(int color) {
        textColor = color;
    }
}
