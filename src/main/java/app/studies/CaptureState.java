package app.studies;

/**
 * The y scale of a chart pane: maps series values between min and max onto the pixels between
 * bottomY and topY, so the highest value sits at the top.
 */
public class CaptureState {
    private final long m_min;
    private final long m_max;
    private final long m_topY;
    private final long m_bottomY;
    private final boolean m_linear;

    /**
     * @param linear true for a plain linear scale; false maps the logarithm of the values, for
     *               series that span orders of magnitude.
     */
    public CaptureState(long min, long max, long topY, long bottomY, boolean linear) {
        m_min = Math.min(min, max);
        m_max = Math.max(min, max);
        m_topY = topY;
        m_bottomY = bottomY;
        m_linear = linear || m_min <= 0;
    }

    public long getMin() {
        return m_min;
    }

    public long getMax() {
        return m_max;
    }

    private double scaled(double value) {
        return m_linear ? value : Math.log(value);
    }

    private double unscaled(double value) {
        return m_linear ? value : Math.exp(value);
    }

    public int toY(Long value) {
        return toY(value.longValue());
    }

    /**
     * The pixel row of the value.
     */
    public int toY(long value) {
        double lo = scaled(m_min);
        double hi = scaled(m_max);
        if (hi == lo) {
            return (int) ((m_topY + m_bottomY) / 2);
        }
        double fraction = (scaled(value) - lo) / (hi - lo);
        return (int) Math.round(m_bottomY - fraction * (m_bottomY - m_topY));
    }

    /**
     * The value at the pixel row.
     */
    public long toValue(float y) {
        double lo = scaled(m_min);
        double hi = scaled(m_max);
        if (m_bottomY == m_topY) {
            return m_min;
        }
        double fraction = (m_bottomY - y) / (double) (m_bottomY - m_topY);
        return Math.round(unscaled(lo + fraction * (hi - lo)));
    }

    @Override
    public String toString() {
        return "CaptureState[" + m_min + ".." + m_max + " -> " + m_bottomY + ".." + m_topY + "]";
    }
}
