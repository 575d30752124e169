package app.studies;

/**
 * A range of series values; empty until a value is included (min Long.MAX_VALUE, max
 * Long.MIN_VALUE).
 */
public class ValueRange {
    private long m_min = Long.MAX_VALUE;
    private long m_max = Long.MIN_VALUE;

    public long getMin() {
        return m_min;
    }

    public long getMax() {
        return m_max;
    }

    public void setMin(long min) {
        m_min = min;
    }

    public void setMax(long max) {
        m_max = max;
    }

    /**
     * Widens the range to the values; missing values (Long.MAX_VALUE) are skipped.
     */
    public void include(long low, long high) {
        if (low != Long.MAX_VALUE) {
            m_min = Math.min(m_min, low);
            m_max = Math.max(m_max, low);
        }
        if (high != Long.MAX_VALUE) {
            m_min = Math.min(m_min, high);
            m_max = Math.max(m_max, high);
        }
    }

    public boolean isEmpty() {
        return m_min > m_max;
    }

    @Override
    public String toString() {
        return "[" + m_min + ".." + m_max + "]";
    }
}
