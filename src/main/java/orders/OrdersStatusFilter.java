/*
 * Lists the order status filters, each with a value string and a flag telling whether it should be
 * sent. buildSpecificFilter chooses LIVE for one application type, as AppType reports it, and ALL
 * otherwise. showAll is true only for ALL.
 */
package orders;

import control.AppType;

public enum OrdersStatusFilter {

    /**
     * The only filter whose flag says it should not be sent.
     */
    NONE("NONE", false),
    ALL("ALL", true),
    LIVE("LIVE", true);

    private final String m_value;
    private final boolean m_shouldSend;

    OrdersStatusFilter(String value, boolean shouldSend) {
        m_value = value;
        m_shouldSend = shouldSend;
    }

    public static OrdersStatusFilter buildSpecificFilter() {
        if (AppType.hsbc())
            return OrdersStatusFilter.LIVE;
        else
            return OrdersStatusFilter.ALL;
    }

    public static boolean showAll(OrdersStatusFilter ordersStatusFilter) {
        // LIVE counts as not showing all, though it is also sent.
        return ordersStatusFilter == ALL;
    }

    public boolean shouldSend() {
        return m_shouldSend;
    }

    public String value() {
        return m_value;
    }
}
