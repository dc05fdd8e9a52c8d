// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, not served): holds the data
// it is given and drops display settings; it draws no chart.
package com.github.mikephil.charting.highlight;

/** Named by OnChartValueSelectedListener and Chart.highlightValues only; the stand-in never makes one. */
public class Highlight {
}
