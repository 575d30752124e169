/*
 * Merging a panned series of earlier bars into a chart keeps every bar: 3 bars plus 2 bars gives
 * 5.
 */
package app.studies;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import history.TimeSeriesManager;

public class TimeSeriesBaseTest {

    /**
     * Builds a series with one row per time, each closing at 100 + time, then completes its rows.
     * Its key and its status are null.
     */
    private static TimeSeriesBase series(long... times) {
        TimeSeriesBase series = new TimeSeriesBase() {
            @Override
            public ChartData getKey() {
                return null;
            }

            @Override
            public TimeSeriesManager.RequestStatus getStatus() {
                return null;
            }
        };
        for (long time : times) {
            ValueRow row = new ValueRow();
            row.put(ValueRow.TIME, time);
            row.put(ValueRow.CLOSE, 100 + time);
            series.addRow(row);
        }
        series.completeRows();
        return series;
    }

    @Test
    public void panOfAnUnlimitedChartKeepsEveryBar() {
        TimeSeriesBase chart = series(10, 11, 12);
        // The second argument is passed as null.
        chart.mergePan(series(5, 6), null);
        assertEquals(5, chart.getBarCount());
    }
}
