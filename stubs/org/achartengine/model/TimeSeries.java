// Stand-in for AChartEngine's TimeSeries (org.achartengine.model), which is not served here.
// An XYSeries whose x values are dates, stored as epoch milliseconds.
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }

    public synchronized void add(Date x, double y) {
        add(x.getTime(), y);
    }
}
