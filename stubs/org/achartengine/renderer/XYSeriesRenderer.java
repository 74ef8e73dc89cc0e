// Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine.renderer), which is not served
// here. How one series is drawn: line colour and width, and its points.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private boolean fillPoints;
    /**
     * Starts null here, so lines get no marks; AChartEngine's XYSeriesRenderer defaults to
     * PointStyle.POINT.
     */
    private PointStyle pointStyle;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public boolean isFillPoints() { return fillPoints; }
    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
    /** Null draws the line without point marks. */
    public PointStyle getPointStyle() { return pointStyle; }
    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
}
