package orders;

/**
 * The kinds of stop order that can be attached to an order, with their order type.
 */
public enum AttachStopType {
    STOP(OrderTypeToken.STOP),
    STOP_LIMIT(OrderTypeToken.STOP_LIMIT),
    TRAILING_STOP(OrderTypeToken.TRAILING_STOP),
    TRAILING_STOP_LIMIT(OrderTypeToken.TRAILING_STOP_LIMIT);

    private final OrderTypeToken orderTypeToken;

    AttachStopType(OrderTypeToken orderTypeToken) {
        this.orderTypeToken = orderTypeToken;
    }

    public OrderTypeToken orderTypeToken() {
        return orderTypeToken;
    }
}
