package studies;

import app.studies.ChartPane;
import app.studies.SeriesMode;

import atws.shared.chart.BarGraphPainter;

/**
 * A pane laid out for one painter: its bounds and the time span it shows, so times map onto x from
 * the left padding to the right edge. It also carries the paint flags of the pane.
 */
public class PainterDataSet extends ChartPane {
    private int m_x;
    private int m_width;
    private int m_leftPadding;
    private long m_startTime;
    private long m_endTime;
    private int m_dataSize;
    private float m_scrollOffset;
    private int m_barOffset;
    private boolean m_primary = true;
    private boolean m_timeAxis;
    private boolean m_paintAxisLabels;

    public PainterDataSet(int x, int y, int width, int height, int leftPadding, long startTime, long endTime) {
        super(x + leftPadding, y, x + width, y + height);
        m_x = x;
        m_width = width;
        m_leftPadding = leftPadding;
        m_startTime = startTime;
        m_endTime = endTime;
    }

    /**
     * A copy of this data set moved to other bounds, with the same time span and scale mode.
     */
    public PainterDataSet copyWithBounds(int x, int y, int width, int height) {
        PainterDataSet copy = new PainterDataSet(x, y, width, height, m_leftPadding, m_startTime, m_endTime);
        copy.m_dataSize = m_dataSize;
        copy.m_scrollOffset = m_scrollOffset;
        copy.m_barOffset = m_barOffset;
        copy.m_primary = m_primary;
        copy.setBarWidth(getBarWidth());
        copy.setScaleMode(getScaleMode());
        return copy;
    }

    public int getX() {
        return m_x;
    }

    public int getWidth() {
        return m_width;
    }

    public int getTop() {
        return getTopY();
    }

    public int getBottom() {
        return getBottomY();
    }

    public int getMaxY() {
        return getBottomY();
    }

    public int getLeftPadding() {
        return m_leftPadding;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public long getEndTime() {
        return m_endTime;
    }

    /**
     * Takes the top and bottom of another pane, keeping the horizontal layout.
     */
    public void setVerticalBounds(int top, int bottom) {
        setBounds(getLeftX(), top, getRightX(), bottom);
    }

    /**
     * The x of a time: the data set's start time sits at the left padding, its end time at the
     * right edge, shifted by the scroll offset.
     */
    public float toX(long time) {
        float left = getLeftX();
        float right = getRightX() - getBarWidth() / 2;
        if (m_endTime <= m_startTime) {
            return left;
        }
        double fraction = (time - m_startTime) / (double) (m_endTime - m_startTime);
        return (float) (left + fraction * (right - left) - (m_scrollOffset > 0 ? m_scrollOffset : 0));
    }

    public int getDataSize() {
        return m_dataSize;
    }

    public void setDataSize(int dataSize) {
        m_dataSize = dataSize;
        if (dataSize > 0) {
            setBarWidth(Math.max(1f, (getRightX() - getLeftX()) / (float) dataSize));
        }
    }

    public float getScrollOffset() {
        return m_scrollOffset;
    }

    public void setScrollOffset(float scrollOffset) {
        m_scrollOffset = scrollOffset;
    }

    public int getBarOffset() {
        return m_barOffset;
    }

    public void setBarOffset(int barOffset) {
        m_barOffset = barOffset;
    }

    public boolean isPrimary() {
        return m_primary;
    }

    /**
     * Only the primary data set paints in its painter's own colours.
     */
    public void setPrimary(boolean primary) {
        m_primary = primary;
    }

    public boolean isTimeAxis() {
        return m_timeAxis;
    }

    public void setTimeAxis(boolean timeAxis) {
        m_timeAxis = timeAxis;
    }

    public boolean isPaintAxisLabels() {
        return m_paintAxisLabels;
    }

    public void setPaintAxisLabels(boolean paintAxisLabels) {
        m_paintAxisLabels = paintAxisLabels;
    }

    /**
     * Whether painting must wait: the painter has no data yet, or parts of it are still pending.
     */
    public boolean isWaitingFor(BarGraphPainter painter, SeriesMode mode, AccountRelatedDataListener pending) {
        return !painter.hasData() || (pending != null && pending.getPendingCount() > 0);
    }
}
