package atws.shared.chart;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.studies.SeriesMode;
import app.studies.TimeSeriesBase;
import app.studies.TradePageCounterItem;

import chart.ChartPaintSettings;

import studies.AccountRelatedDataListener;
import studies.PainterDataSet;

/**
 * The study lines of a chart, drawn over the price in the main pane and counted in its value range.
 */
public class StudyLineCollection {
    private final List<BarGraphPainter> m_lines;

    public StudyLineCollection(List<BarGraphPainter> lines) {
        m_lines = lines;
    }

    /**
     * One line painter for every study series of the chart.
     */
    public static StudyLineCollection create(TimeSeriesBase.StudyInfo info) {
        List<BarGraphPainter> lines = new ArrayList<>();
        for (TradePageCounterItem series : info.getLines()) {
            lines.add(new LinePathPainter(series, true, null));
        }
        return new StudyLineCollection(lines);
    }

    /**
     * The painters counted in the range of the main pane: all study lines.
     */
    public List<BarGraphPainter> getRangePainters() {
        return Collections.unmodifiableList(m_lines);
    }

    /**
     * The painters of a separate study pane; these study lines all overlay the price, so none.
     */
    public List<BarGraphPainter> getOverlayPainters() {
        return null;
    }

    public long getStartTime() {
        long start = Long.MAX_VALUE;
        for (BarGraphPainter line : m_lines) {
            if (line.hasData()) {
                start = Math.min(start, line.getSeries().getStartTime());
            }
        }
        return start;
    }

    public long getEndTime() {
        long end = Long.MIN_VALUE;
        for (BarGraphPainter line : m_lines) {
            if (line.hasData()) {
                end = Math.max(end, line.getSeries().getEndTime());
            }
        }
        return end;
    }

    /**
     * Start of the study pane's span; unset (Long.MIN_VALUE) without a study pane.
     */
    public long getOverlayStartTime() {
        return Long.MIN_VALUE;
    }

    public long getOverlayEndTime() {
        return Long.MIN_VALUE;
    }

    /**
     * The study lines share the price axis.
     */
    public boolean needsYAxis() {
        return false;
    }

    public void invalidate() {
        for (BarGraphPainter line : m_lines) {
            line.invalidate();
        }
    }

    /**
     * Whether a line still waits for its data.
     */
    public boolean isWaitingFor(PainterDataSet dataSet, SeriesMode mode, AccountRelatedDataListener pending) {
        for (BarGraphPainter line : m_lines) {
            if (line.hasData() && line.getSeries().getAccountListener().getPendingCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints every line with data into the main data set.
     *
     * @return false when a line failed to paint
     */
    public boolean paint(Canvas canvas, float animationProgress, ChartLookAndFeel theme, ChartPaintSettings settings, PainterDataSet dataSet) {
        boolean primary = dataSet.isPrimary();
        dataSet.setPrimary(false);
        try {
            for (BarGraphPainter line : m_lines) {
                if (line.hasData() && !line.paint(canvas, animationProgress, theme, settings, dataSet)) {
                    return false;
                }
            }
        } finally {
            dataSet.setPrimary(primary);
        }
        return true;
    }
}
