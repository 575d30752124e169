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

    static final int ORDER_PRESETS = 10407;
    /** Preview-reply tag the client reads (order.state.OrderPreviewSession.ImpactPreviewResponse). */
    static final int SUCCESS = 10604;

    /** A preview reply computed for a valid order: the client reads its outcome flag first. */
    static void addPreviewOutcome(Wire.Msg r, boolean computed) {
        r.add(SUCCESS, computed ? "1" : "0");
    }

    /** The order type of an order as the stand-in books it: the client names it by code (MARKET, LIMIT) or abbreviation. */
    static String orderType(String sent) {
        String t = sent != null ? sent.trim().toUpperCase(java.util.Locale.ROOT) : "MKT";
        return "MARKET".equals(t) ? "MKT" : "LIMIT".equals(t) ? "LMT" : t;
    }

    private OrderDesk() {
    }

    /**
     * The ticket's presets (a JSON object): the default order type ("DV", keyed by its
     * abbreviation) is a market order while the contract's market is open, else a limit order at
     * the rules' price; "D" holds the time in force.
     */
    static void addPresets(Wire.Msg r, Market.Contract c, double limit, boolean open) {
        r.add(ORDER_PRESETS, "{\"D\":{\"TIF\":\"DAY\"},\"DV\":{" + (open ? "\"MKT\":{}"
                : "\"LMT\":{\"LP\":\"" + Market.price(c, limit) + "\"}") + "}}");
    }

    /** The contract's price increment rule: one threshold (from 0) with the contract's tick. */
    static void addPriceRules(Wire.Msg r, Market.Contract c) {
        r.add(PRICE_THRESHOLDS, "0");
        r.add(PRICE_INCREMENTS, Market.price(c, c.tick()));
        r.add(PRICE_TICK_ROUNDED, "1");
    }
}
