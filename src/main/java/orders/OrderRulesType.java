/*
 * Kinds of order-rules response stored in OrderRulesResponse.type, with static predicates that
 * group them; for null, every predicate but secondary returns false.
 */
package orders;

public enum OrderRulesType {

    INITIAL, INITIAL_LIMIT, ORDER_TYPE_CHANGE, ATTACH_PROFIT_TAKER, ATTACH_STOP_LOSS, ATTACH_BRACKET,
    SIDE_CHANGE, PRICE_CAP_CHANGE, PRICE_CAP_CHANGE_AND_SAVE, ON_RESUME;

    /**
     * ATTACH_BRACKET is not counted as attached.
     */
    public static boolean attached(OrderRulesType type) {
        return type == ATTACH_PROFIT_TAKER || type == ATTACH_STOP_LOSS;
    }

    public static boolean initial(OrderRulesType type) {
        return type == INITIAL || type == INITIAL_LIMIT;
    }

    public static boolean priceCapChange(OrderRulesType type) {
        return (type == PRICE_CAP_CHANGE) || (type == PRICE_CAP_CHANGE_AND_SAVE);
    }

    /**
     * Every kind except the two initial ones and SIDE_CHANGE counts as secondary, ON_RESUME
     * included.
     */
    public static boolean secondary(OrderRulesType type) {
        return type != INITIAL && type != INITIAL_LIMIT && type != SIDE_CHANGE;
    }

}
