package studies;

/**
 * Tells whether the data a series waits for has all arrived: the count of parts still pending.
 * Painting waits until it is zero.
 */
public class AccountRelatedDataListener {
    private volatile int m_pendingCount;

    public int getPendingCount() {
        return m_pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        m_pendingCount = Math.max(0, pendingCount);
    }
}
