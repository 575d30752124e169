/*
 * Stand-in for the trading back end (not the real service): the parts of the order replies
 * (order rules, preview, order rows) that the client's order screens read, computed from the
 * order book and price model (Market). Session dispatches to it.
 */
package backend;

final class OrderDesk {

    /** Order-rule tags the client reads (orders.OrderRulesResponse). */
    static final int PRICE_INCREMENTS = 10459;
    static final int PRICE_THRESHOLDS = 10462;
    static final int PRICE_TICK_ROUNDED = 10463;

    private OrderDesk() {
    }

    /** The contract's price increment rule: one threshold (from 0) with the contract's tick. */
    static void addPriceRules(Wire.Msg r, Market.Contract c) {
        r.add(PRICE_THRESHOLDS, "0");
        r.add(PRICE_INCREMENTS, Market.price(c, c.tick()));
        r.add(PRICE_TICK_ROUNDED, "1");
    }
}
