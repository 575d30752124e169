package orders;

/**
 * A new order as an order screen hands it on for preview or submit; the screen notes where the
 * order was started from (its order origin).
 */
public class NewOrderRequest {

    private final String m_conidEx;
    private final Long m_orderId;
    private final Long m_parentOrderId;
    private final boolean m_close;
    private final atws.shared.activity.orders.OrderDataParcelable m_order;
    private final atws.shared.activity.orders.OrderDataParcelable m_attachedOrder;
    private String m_orderOrigin;

    /**
     * The order (its data) for the contract conidEx; orderId is the order it modifies (null for a
     * new one), parentOrderId the order it is attached to, attachedOrder the order attached to it.
     */
    public NewOrderRequest(String conidEx, Long orderId, Long parentOrderId, boolean close,
                           atws.shared.activity.orders.OrderDataParcelable order, atws.shared.activity.orders.OrderDataParcelable attachedOrder) {
        m_conidEx = conidEx;
        m_orderId = orderId;
        m_parentOrderId = parentOrderId;
        m_close = close;
        m_order = order;
        m_attachedOrder = attachedOrder;
    }

    public void setOrderOrigin(String orderOrigin) {
        m_orderOrigin = orderOrigin;
    }
}
