// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart, not served): holds the data
// and settings it is given; it draws no chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    public float lineWidth;
    public int circleColor;
    public float circleRadius;
    public int fillColor;
    public boolean drawCircles = true;
    public boolean drawCubic;
    public boolean drawCircleHole = true;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setDrawCircles(boolean draw) {
        drawCircles = draw;
    }

    public void setDrawCubic(boolean cubic) {
        drawCubic = cubic;
    }

    public void setDrawCircleHole(boolean hole) {
        drawCircleHole = hole;
    }
}
