package atws.shared.activity.orders;

/**
 * The parameters of the order an order screen works on: contract, side, account, order id and
 * type, and the prices seen so far.
 */
public interface OrderParams {
    String conid();

    Character side();

    String account();

    /** Null for a new order. */
    Long orderId();

    String orderType();

    boolean isOrderModification();

    String lastPrice();

    String initialPrice();

    void setInitialPrice(String price);

    String timeInForce();

    /** The order size, without sign; null when unknown. */
    Number size();
}
