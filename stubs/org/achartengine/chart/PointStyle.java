// Stand-in for AChartEngine's PointStyle (org.achartengine.chart), which is not served here.
package org.achartengine.chart;

/**
 * AChartEngine offers more styles.
 */
public enum PointStyle {
    CIRCLE
}
