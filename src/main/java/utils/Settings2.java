package utils;

/**
 * How a timed-out order submission may be retried.
 */
public interface Settings2 {
    /**
     * The user may retry the submission.
     */
    boolean isRetryAvailable();

    /**
     * The submission is retried without asking.
     */
    boolean isAutoRetry();

    boolean isTradesActivityEnabled();

    boolean isUnlimitedTradesVisible();

    boolean keepsClosedOrders();

    boolean isActive();
}
