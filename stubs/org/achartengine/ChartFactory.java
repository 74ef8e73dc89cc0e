// Stand-in for AChartEngine's ChartFactory (org.achartengine), which is not served here.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    /** A line chart view of the dataset; later changes to dataset or renderer show on repaint. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        // Unlike AChartEngine, the series and renderer counts may differ here.
        if (dataset == null || renderer == null) throw new IllegalArgumentException("dataset and renderer are required");
        return new GraphicalView(context, dataset, renderer);
    }
}
