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
    /** Preview tag: whether the stand-in could compute the order's preview. */
    static final int SUCCESS = 10604;
    /** Preview tags of what the order costs: its amount, commission and total (';' between), and the commission alone. */
    static final int AMOUNTS = 10039;
    static final int COMMISSION = 10086;
    /** Orders tag: the reply holds all the orders asked for (a snapshot), not a change. */
    static final int MATCHED = 10334;

    private OrderDesk() {
    }

    /** Order-rule tag of the presets the client's order entry starts from (orders.OrderPresets). */
    static final int ORDER_PRESETS = 10407;

    /**
     * The presets of the rules: the default order type ("DV", keyed by its abbreviation) is a
     * market order while the contract's market is open, else a limit order at the price; "D" holds
     * the time in force and the default size; "oca" the security types whose orders the stand-in
     * groups with one of this contract into a one-cancels-another group (its own).
     */
    static void addPresets(Wire.Msg r, Market.Contract c, double px, String size, boolean open) {
        r.add(ORDER_PRESETS, "{\"DV\":{" + (open ? "\"MKT\":{}" : "\"LMT\":{\"LP\":\"" + Market.price(c, px) + "\"}")
                + "},\"D\":{\"TIF\":\"DAY\",\"SIZE\":\"" + size + "\"},\"availableConditions\":[{\"c\":\"LAST\"}],\"oca\":{\"sc\":[\"" + c.secType + "\"]}}");
    }

    /** The short name of an order's type: the client submits the type's code (LIMIT, MARKET, STOP). */
    static String orderType(String wire) {
        return "LIMIT".equalsIgnoreCase(wire) ? "LMT" : "MARKET".equalsIgnoreCase(wire) ? "MKT" : "STOP".equalsIgnoreCase(wire) ? "STP" : wire;
    }

    /** The contract's price increment rule: one threshold (from 0) with the contract's tick. */
    static void addPriceRules(Wire.Msg r, Market.Contract c) {
        r.add(PRICE_THRESHOLDS, "0");
        r.add(PRICE_INCREMENTS, Market.price(c, c.tick()));
        r.add(PRICE_TICK_ROUNDED, "1");
    }

    /** The tags of a message that asks before an order is placed (orders.OrderData2 reads them): POSITION_ID marks it. */
    static final int MESSAGE_MARK = 10442;
    /** SYMBOLS: the message's key; the answer carries the option picked under it. */
    static final int MESSAGE_KEY = 10615;
    static final int MESSAGE_TEXT = 10006;
    /** LABEL: the options, ';' between them. */
    static final int MESSAGE_OPTIONS = 10287;
    static final int MESSAGE_LINK = 10203;
    /** The option that goes on with the order. */
    static final String GO_ON = "Accept";

    /**
     * The order rule that asks before a new order is placed: a buy worth more than the account's
     * buying power. The reply is then the warning, and the order waits for its answer under the id
     * the warning carries (QUANTITY, which the answer sends back, with the account as PRICE).
     * Returns whether it warned.
     */
    static boolean warns(Session s, Wire.Msg m, Wire.Msg r, Market.Contract c, double qty, Double limit) {
        Market market = s.server.market;
        Market.Account a = market.account(s.account);
        double value = market.preview(a.id, c, s.sideOf(m), qty, limit)[1];
        double power = market.buyingPower(a);
        if (!"BUY".equals(s.sideOf(m)) || value <= power) {
            return false;
        }
        String id = Long.toString(market.nextId());
        s.held.put(id, m);
        r.add(MESSAGE_MARK, id);
        r.add(StandInServer.T.QUANTITY, id);
        r.add(StandInServer.T.PRICE, a.id);
        r.add(MESSAGE_KEY, "buying_power");
        r.add(MESSAGE_TEXT, "This order is worth " + Market.fmt(value) + " " + c.currency + ", more than the buying power of account "
                + a.id + ", " + Market.fmt(power) + " " + a.currency + ".");
        r.add(MESSAGE_OPTIONS, GO_ON + ";Decline");
        r.add(MESSAGE_LINK, "http://127.0.0.1:" + s.server.getPort() + "/webapp/buying_power?account=" + a.id);
        s.send(r);
        return true;
    }

    /** Order-row tags the client's order rows read: the name shown, the order's description, the colour of its status. */
    static final int TRADE_ID = 10642;
    static final int DESCRIPTION = 10545;
    static final int STATUS_COLOR = 10381;
    /** The order as one line (the post-trade screens' description of the order, the second flavour's with the contract): side, size, symbol, type and price. */
    static final int ORDER_DESCRIPTION = 10392;
    /** The order's description as the client's order record reads it (a chart's cancel question names the order with it). */
    static final int ORDER_RECORD_DESCRIPTION = 480;
    static final int ORDER_DESCRIPTION_WITH_CONTRACT = 10393;
    /** The value of what an order filled (the order row's "Filled with value", orders.OrderRecord.getCommission). */
    static final int FILLED_VALUE = 10086;

    /** The text of an order's row: its symbol, and side, quantity, type, price, time in force and status; the value of its fills. */
    static void addRowText(Wire.Msg r, Market.Order o) {
        Market.Contract c = o.contract;
        r.add(TRADE_ID, c.symbol);
        r.add(DESCRIPTION, o.side + " " + Market.fmt(o.quantity).replaceAll("\\.0+$", "") + " " + o.type + (o.limit != null ? " @ " + Market.price(c, o.limit) : "")
                + " " + (o.tif != null ? o.tif : "DAY") + ": " + o.status);
        r.add(STATUS_COLOR, "Filled".equals(o.status) ? "00AA00" : o.isWorking() ? "0066CC" : "AA0000");
        String order = o.side + " " + Market.fmt(o.quantity).replaceAll("\\.0+$", "") + " " + c.symbol + " " + o.type
                + (o.limit != null ? " @ " + Market.price(c, o.limit) : "");
        r.add(ORDER_DESCRIPTION, order);
        r.add(ORDER_RECORD_DESCRIPTION, order);
        r.add(ORDER_DESCRIPTION_WITH_CONTRACT, order);
        r.add(FILLED_VALUE, o.filled > 0 ? Market.fmt(o.filled * o.avgPrice * Market.multiplier(c)) : "");
    }

    /** One price condition of an order's payload: its contract (conid_ex), operator (value_op) and price. */
    private static final java.util.regex.Pattern PRICE_CONDITION = java.util.regex.Pattern.compile(
            "\\{\"c\":\"LAST\"[^{}]*\"param\":\\{([^{}]*)\\}");

    /**
     * Whether the order's conditions hold now: each price condition (LAST) of its list compares
     * its contract's last price with its price by its operator (>= or <=); all of them must hold.
     */
    static boolean conditionsMet(Market market, Market.Order o) {
        if (o.conditions == null) {
            return true;
        }
        java.util.regex.Matcher m = PRICE_CONDITION.matcher(o.conditions);
        while (m.find()) {
            String param = m.group(1);
            java.util.regex.Matcher conid = java.util.regex.Pattern.compile("\"conid_ex\":\"(\\d+)").matcher(param);
            java.util.regex.Matcher price = java.util.regex.Pattern.compile("\"price\":([-0-9.Ee]+)").matcher(param);
            if (!price.find()) {
                return false;
            }
            Market.Contract c = conid.find() ? market.contracts.getOrDefault(Integer.parseInt(conid.group(1)), o.contract) : o.contract;
            double limit = Double.parseDouble(price.group(1));
            if (param.contains("\"value_op\":\"<=\"") ? c.last > limit : c.last < limit) {
                return false;
            }
        }
        return true;
    }

    /** The security types of the close-all form (its codes) as the market names them. */
    private static final java.util.Map<String, String> SEC_TYPES = java.util.Map.of("stock", "STK", "option", "OPT",
            "futures", "FUT", "futures_option", "FOP", "warrant", "WAR", "bond", "BOND", "crypto", "CRYPTO");

    /** Whether closing all positions of a security type (ALL or none: every one) and side filter (LONG, SHORT, SHORT_LONG) closes this one. */
    static boolean closes(Market.Contract c, double position, String secType, String filter) {
        boolean type = secType == null || secType.isEmpty() || "ALL".equalsIgnoreCase(secType)
                || secType.equalsIgnoreCase(c.secType) || c.secType.equals(SEC_TYPES.get(secType.toLowerCase(java.util.Locale.ROOT)));
        return type && ("LONG".equalsIgnoreCase(filter) ? position > 0 : "SHORT".equalsIgnoreCase(filter) ? position < 0 : true);
    }
}
