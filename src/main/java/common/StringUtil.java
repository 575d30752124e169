package common;

import app.logging.StringUtils;
import orders.OrderDestination;

/**
 * The app.logging.StringUtils checks, and the comparison of order destinations by time in
 * force.
 */
public abstract class StringUtil extends StringUtils {

    /**
     * Both destinations have the same time in force (OrderDestination.equals); two nulls are the
     * same.
     */
    public static boolean isSameTif(OrderDestination first, OrderDestination second) {
        return first == null ? second == null : first.equals(second);
    }
}
