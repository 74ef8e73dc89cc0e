// Stand-in for AChartEngine's GraphicalView (org.achartengine), which is not served here.
// A View that draws a plain line chart: margins, horizontal grid, axis labels, then each series
// as a line with its point marks, styled by its XYSeriesRenderer.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * This view draws no legend or titles and ignores touch, while AChartEngine's view draws a legend
 * and titles and pans and zooms on touch.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() { return dataset; }

    public XYMultipleSeriesRenderer getRenderer() { return renderer; }

    /** Redraws with the current data and settings; callable from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        canvas.drawColor(r.getMarginsColor());
        int[] m = r.getMargins();
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        if (right <= left || bottom <= top) return;
        // Axis ranges left unset (NaN) fit the data.
        double xMin = r.getXAxisMin(), xMax = r.getXAxisMax(), yMin = r.getYAxisMin(), yMax = r.getYAxisMax();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                if (Double.isNaN(r.getXAxisMin())) xMin = Double.isNaN(xMin) ? series.getX(i) : Math.min(xMin, series.getX(i));
                if (Double.isNaN(r.getXAxisMax())) xMax = Double.isNaN(xMax) ? series.getX(i) : Math.max(xMax, series.getX(i));
                if (Double.isNaN(r.getYAxisMin())) yMin = Double.isNaN(yMin) ? series.getY(i) : Math.min(yMin, series.getY(i));
                if (Double.isNaN(r.getYAxisMax())) yMax = Double.isNaN(yMax) ? series.getY(i) : Math.max(yMax, series.getY(i));
            }
        }
        if (Double.isNaN(xMin) || Double.isNaN(yMin)) return;
        double xSpan = xMax > xMin ? xMax - xMin : 1, ySpan = yMax > yMin ? yMax - yMin : 1;

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(r.getLabelsTextSize());
        for (int i = 0; i <= r.getYLabels(); i++) {
            float y = bottom - (bottom - top) * i / Math.max(1, r.getYLabels());
            if (r.isShowGridX()) {
                paint.setColor(r.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(r.getYLabelsColor());
            paint.setTextAlign(r.getYLabelsAlign());
            canvas.drawText(label(yMin + ySpan * i / Math.max(1, r.getYLabels())), left - r.getYLabelsPadding(), y, paint);
        }
        paint.setColor(r.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i <= r.getXLabels(); i++) {
            float x = left + (right - left) * i / Math.max(1, r.getXLabels());
            canvas.drawText(label(xMin + xSpan * i / Math.max(1, r.getXLabels())), x, bottom + r.getLabelsTextSize(), paint);
        }

        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            // A series without a renderer gets a default one here, while AChartEngine rejects such
            // a chart when it is created.
            XYSeriesRenderer sr = r.getSeriesRendererCount() > s ? r.getSeriesRendererAt(s) : new XYSeriesRenderer();
            Path line = new Path();
            paint.setColor(sr.getColor());
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (series.getX(i) - xMin) / xSpan * (right - left));
                float y = (float) (bottom - (series.getY(i) - yMin) / ySpan * (bottom - top));
                if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
                if (sr.getPointStyle() != null) {
                    paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, y, r.getPointSize(), paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sr.getLineWidth());
            canvas.drawPath(line, paint);
            paint.setStrokeWidth(0);
        }
    }

    private static String label(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
