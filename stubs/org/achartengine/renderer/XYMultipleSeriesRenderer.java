// Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine.renderer), which is not
// served here. Chart-wide settings: axis ranges (NaN = fit the data), margins, grid and labels,
// plus one XYSeriesRenderer per series. Pan, zoom and scroll settings are kept but the stand-in
// chart does not react to touches.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    private int[] margins = {20, 30, 10, 20};
    private int marginsColor = Color.TRANSPARENT, gridColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY;
    private int xLabels = 5, yLabels = 5;
    private float pointSize = 3, labelsTextSize = 10, yLabelsPadding;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private boolean showGridX, showLegend = true, panEnabledX = true, panEnabledY = true;
    private boolean zoomEnabledX = true, zoomEnabledY = true, inScroll;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public void setXAxisMin(double min) { xMin = min; }
    public void setXAxisMax(double max) { xMax = max; }
    public void setYAxisMin(double min) { yMin = min; }
    public void setYAxisMax(double max) { yMax = max; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }

    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setShowGridX(boolean show) { showGridX = show; }
    public boolean isShowGridX() { return showGridX; }

    public void setXLabels(int count) { xLabels = count; }
    public int getXLabels() { return xLabels; }
    public void setYLabels(int count) { yLabels = count; }
    public int getYLabels() { return yLabels; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    /** Only one y scale exists here, so the scale index is not used. */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
    /**
     * AChartEngine's getter takes a scale index and keeps one colour per scale; here a single
     * colour is returned whatever scale was set.
     */
    public int getYLabelsColor() { return yLabelsColor; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public void setPointSize(float size) { pointSize = size; }
    public float getPointSize() { return pointSize; }

    public void setShowLegend(boolean show) { showLegend = show; }
    public boolean isShowLegend() { return showLegend; }
    public void setPanEnabled(boolean enabled) { setPanEnabled(enabled, enabled); }
    public void setPanEnabled(boolean x, boolean y) { panEnabledX = x; panEnabledY = y; }
    public boolean isPanEnabled() { return panEnabledX || panEnabledY; }
    public void setZoomEnabled(boolean x, boolean y) { zoomEnabledX = x; zoomEnabledY = y; }
    public boolean isZoomEnabled() { return zoomEnabledX || zoomEnabledY; }
    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }
    public boolean isInScroll() { return inScroll; }
}
