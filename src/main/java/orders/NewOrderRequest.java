package orders;

/**
 * A new order as an order screen hands it on for preview or submit; the screen notes where the
 * order was started from (its order origin).
 */
public class NewOrderRequest {

    private String m_orderOrigin;

    public void setOrderOrigin(String orderOrigin) {
        m_orderOrigin = orderOrigin;
    }
}
