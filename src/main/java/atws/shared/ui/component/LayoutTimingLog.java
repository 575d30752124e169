/*
 * Collects layout, bind and draw timings from several table and chart classes into one debug
 * report, and resets them together. logAndReset writes the report before clearing, so each report
 * covers the span since the previous reset.
 */
package atws.shared.ui.component;

import atws.shared.chart.ChartView;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.TableCellTextView;

import utils.CommonUtils2;

/**
 * Class for collecting performance measurements for debug
 */
public abstract class LayoutTimingLog {

    public static boolean enabled = false;

    /**
     * Set when the class loads and again by every resetStats call; the report measures its elapsed
     * milliseconds from here.
     */
    public static long m_lastResetNanos = System.nanoTime();

    /**
     * Elapsed time is nanoseconds divided by 1000000 as a float, so 2500000 ns prints as 2.5 ms.
     * The report is written through the error log call.
     */
    public static void logMeasureStats(String message) {
        CommonUtils2.logError(message + ": (" + ((System.nanoTime() - m_lastResetNanos) / 1000000f) + " ms) " +
                "\n TableRowCellContainerLayout.measure" + TableRowCellContainerLayout.measureTimer.summary() +
                "\n TableRowCellContainerLayout.superMeasure" + TableRowCellContainerLayout.superMeasureTimer.summary() +
                "\n TableRowCellContainerLayout.sameMesuredDim=" + TableRowCellContainerLayout.sameMeasuredDimCount +
                "\n TableRowCellContainerLayout.diffMesuredDim=" + TableRowCellContainerLayout.diffMeasuredDimCount +
                "\n TableRowCellContainerLayout.measureSkipped=" + TableRowCellContainerLayout.measureSkippedCount +
                "\n TableCellTextView.measure" + TableCellTextView.measureTimer.summary() +
                "\n TableCellTextView.measureSkipped=" + TableCellTextView.cacheHits +
                "\n BaseQuotesAdapter.notifyChange=" + BaseFixedColumnTableRowAdapter.layoutTimer.summary() +
                "\n BaseQuotesAdapter.notifyChangeUi=" + BaseFixedColumnTableRowAdapter.bindTimer.summary() +
                "\n BaseQuotesAdapter.invisibleRowUpdate=" + BaseFixedColumnTableRowAdapter.updateCounter +
                "\n ChartView.draw=" + ChartView.drawTimer.summary() +
                "\n");
    }

    public static void logAndReset(String message) {
        logMeasureStats(message);
        resetStats();
    }

    /**
     * The timestamp is taken after the counters are cleared, so the next interval starts only once
     * every source has been reset.
     */
    public static void resetStats() {
        TableRowCellContainerLayout.resetStats();
        TableCellTextView.resetStats();
        BaseFixedColumnTableRowAdapter.resetTimers();
        ChartView.resetStats();
        m_lastResetNanos = System.nanoTime();
    }
}
