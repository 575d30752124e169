/*
 * Stand-in for the trading back end (not the real service): the account's currencies. The base
 * currency's balance is the account's cash; each other currency's balance is kept here per account.
 * The currency pairs are cash contracts of the stand-in's market, their rates its walking prices.
 * "CP" sub type S subscribes the cash balances (sent as "CP" without request id, again after each
 * conversion), U ends it; "FX" answers B (base currency and the account's currencies), C (the pairs
 * of the asked currencies), E (exchange status: 0 open when the currency has a pair, else 1) and R
 * (the rates of the asked pairs), P (the preview of closing the asked currencies into the base currency)
 * and S (closes the previewed ones, a conversion each). An order ("d") for a pair converts at once at the pair's bid or
 * ask: its size is in the pair's base currency, a sell gives that amount for the quote currency.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class Currencies {

    static final int CURRENCY = 10126;
    static final int BASE_CURRENCY = 10055;
    static final int QUOTE_CURRENCY = 10747;
    static final int EXCHANGE_RATE = 10746;
    static final int BALANCE = 10745;
    static final int FLAGS = 10217;
    static final int STATUS_CODE = 10588;
    static final int CONID = 10099;
    static final int SUB_TYPE = 10600;
    static final int CURRENCY_PAIR = 10128;
    static final int PREVIEW_DATA = 10452;
    /** Currency2 flags: base (hidden from the list of balances to close), tradable, convertible, enabled. */
    static final long BASE = 1 | 1 << 4;
    static final long TRADABLE = 1 << 1 | 1 << 2 | 1 << 5;

    /** The pairs added to the market beside its EUR.USD: conid, symbol, price. */
    static final Object[][] PAIRS = {
            {12087797, "GBP.USD", 1.2650},
            {15016059, "USD.JPY", 151.20},
            {15016062, "USD.CHF", 0.8850},
            {15016068, "USD.CAD", 1.3600},
    };

    static final double SEED_EUR = 2500.00;

    /** The other currencies' balances of each account. */
    private static final Map<Market.Account, Map<String, Double>> BALANCES = new WeakHashMap<>();
    /** The currencies of each session's last close preview (FX P), which FX S closes. */
    private static final Map<Session, List<String>> PREVIEWED = java.util.Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<Session> SUBSCRIBED = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new WeakHashMap<>()));

    private Currencies() {
    }

    /** True when the "CP" message is a cash balances subscription (S or U), which it then serves. */
    static boolean cashPositions(Session s, Wire.Msg m) {
        String sub = m.get(SUB_TYPE);
        if ("U".equals(sub)) {
            SUBSCRIBED.remove(s);
            return true;
        }
        if (!"S".equals(sub)) {
            return false;
        }
        SUBSCRIBED.add(s);
        synchronized (s.server.market) {
            s.send(balances(s));
        }
        return true;
    }

    static Wire.Msg balances(Session s) {
        Market.Account a = s.server.market.account(s.account);
        Wire.Msg r = new Wire.Msg("CP");
        r.add(CURRENCY, a.currency).add(BALANCE, Market.fmt(a.cash)).add(FLAGS, BASE | TRADABLE);
        for (Map.Entry<String, Double> e : others(a).entrySet()) {
            r.add(CURRENCY, e.getKey()).add(BALANCE, Market.fmt(e.getValue())).add(FLAGS, TRADABLE);
        }
        return r;
    }

    /** "FX" by sub type. */
    static Wire.Msg answer(Session s, Wire.Msg m) {
        Market market = s.server.market;
        Market.Account a = market.account(s.account);
        String sub = m.get(SUB_TYPE);
        Wire.Msg r = s.reply(m, "FX");
        synchronized (market) {
            fx(s, market, a, sub, m, r);
        }
        return r;
    }

    private static void fx(Session s, Market market, Market.Account a, String sub, Wire.Msg m, Wire.Msg r) {
        if ("B".equals(sub)) {
            r.add(BASE_CURRENCY, a.currency);
            r.add(CURRENCY, a.currency);
            for (String c : others(a).keySet()) {
                r.add(CURRENCY, c);
            }
        } else if ("C".equals(sub)) {
            List<String> asked = m.all(CURRENCY);
            for (Market.Contract c : pairs(market)) {
                String[] cc = c.symbol.split("\\.");
                if (asked.contains(cc[0]) || asked.contains(cc[1])) {
                    r.add(CONID, c.conid).add(CURRENCY, cc[0]).add(QUOTE_CURRENCY, cc[1]).add(EXCHANGE_RATE, Market.price(c, c.last));
                }
            }
        } else if ("E".equals(sub)) {
            String currency = m.get(CURRENCY);
            boolean paired = false;
            for (Market.Contract c : pairs(market)) {
                paired |= c.symbol.contains(String.valueOf(currency));
            }
            r.add(STATUS_CODE, paired ? 0 : 1);
        } else if ("R".equals(sub)) {
            for (String id : m.all(CONID)) {
                Market.Contract c = market.contract(StandInServer.conidOf(id));
                if (c != null && "CASH".equals(c.secType)) {
                    r.add(CONID, id).add(EXCHANGE_RATE, Market.price(c, c.last));
                }
            }
        } else if ("P".equals(sub)) {
            closePreview(s, market, a, m, r);
        } else if ("S".equals(sub)) {
            closeSubmit(s, market, a, r);
        } else {
            r.add(StandInServer.T.ERROR_TEXT, "the stand-in does not serve FX " + sub);
        }
    }

    /**
     * True when the order ("d") is for a currency pair, which it then converts: the account's
     * balances change at once and the subscribed sessions hear them.
     */
    static boolean submit(Session s, Wire.Msg m) {
        Market market = s.server.market;
        Market.Contract c = market.contract(StandInServer.conidOf(m.get(StandInServer.T.CONIDEX)));
        if (c == null || !"CASH".equals(c.secType)) {
            return false;
        }
        Wire.Msg r = s.reply(m, "d");
        Double qty = s.number(m.get(StandInServer.T.SIZE));
        if (qty == null || qty <= 0) {
            r.add(StandInServer.T.ERROR_TEXT, "the conversion has no amount");
            s.send(r);
            return true;
        }
        String side = s.sideOf(m);
        Market.Order o = convert(s, c, side, qty, m.get(StandInServer.T.TIF));
        s.appendOrder(r, o);
        s.send(r);
        return true;
    }

    /** Converts at once at the pair's bid or ask; the subscribed sessions of the account hear the balances. */
    private static Market.Order convert(Session s, Market.Contract c, String side, double qty, String tif) {
        Market market = s.server.market;
        String[] cc = c.symbol.split("\\.");
        Market.Order o;
        synchronized (market) {
            Market.Account a = market.account(s.account);
            double cash = a.cash;
            double[] held = a.positions.get(c.conid);
            held = held != null ? held.clone() : null;
            // The book keeps the order and its fill; the conversion moves cash, not a position.
            o = market.place(s.account, c, side, qty, "MKT", null, tif, null);
            a.cash = cash;
            if (held == null) {
                a.positions.remove(c.conid);
            } else {
                a.positions.put(c.conid, held);
            }
            double sign = "SELL".equals(side) ? -1 : 1;
            change(a, cc[0], sign * o.filled);
            change(a, cc[1], -sign * o.filled * o.avgPrice);
        }
        StandInServer.log("conversion " + side + " " + Market.fmt(qty) + " " + c.symbol + " at " + Market.price(c, o.avgPrice));
        synchronized (market) {
            for (Session each : new ArrayList<>(SUBSCRIBED)) {
                if (s.account.equals(each.account)) {
                    each.send(balances(each));
                }
            }
        }
        return o;
    }

    /**
     * The legs that close the balances of the currencies into the base currency: the pair, the side, the
     * size in the pair's base currency, the amount closed and the amount it gives. A currency without a
     * balance or a pair with the base currency has none.
     */
    private static List<Object[]> closingLegs(Market market, Market.Account a, List<String> currencies) {
        List<Object[]> legs = new ArrayList<>();
        for (String cur : currencies) {
            Double balance = others(a).get(cur);
            if (balance == null || balance == 0) {
                continue;
            }
            for (Market.Contract c : pairs(market)) {
                if (c.symbol.equals(cur + "." + a.currency)) {
                    String side = balance > 0 ? "SELL" : "BUY";
                    double px = balance > 0 ? c.bid() : c.ask();
                    legs.add(new Object[] {c, side, Math.abs(balance), balance, balance * px});
                } else if (c.symbol.equals(a.currency + "." + cur)) {
                    String side = balance > 0 ? "BUY" : "SELL";
                    double px = balance > 0 ? c.ask() : c.bid();
                    legs.add(new Object[] {c, side, Math.abs(balance) / px, balance, balance / px});
                }
            }
        }
        return legs;
    }

    /** FX P: the preview of closing the asked currencies (comma separated); the session keeps them for FX S. */
    private static void closePreview(Session s, Market market, Market.Account a, Wire.Msg m, Wire.Msg r) {
        List<String> asked = new ArrayList<>(List.of(String.valueOf(m.get(CURRENCY)).split(",")));
        List<Object[]> legs = closingLegs(market, a, asked);
        if (legs.isEmpty()) {
            r.add(StandInServer.T.ERROR_TEXT, "no balance of " + asked + " to close");
            return;
        }
        PREVIEWED.put(s, asked);
        StringBuilder contracts = new StringBuilder();
        double total = 0;
        for (Object[] leg : legs) {
            String[] cc = ((Market.Contract) leg[0]).symbol.split("\\.");
            String from = cc[0].equals(a.currency) ? cc[1] : cc[0];
            contracts.append(contracts.length() > 0 ? "," : "").append("{\"amount_from\":\"").append(Market.fmt((Double) leg[3]))
                    .append("\",\"amount_to\":\"").append(Market.fmt((Double) leg[4])).append("\",\"currency_from\":\"").append(from)
                    .append("\",\"currency_to\":\"").append(a.currency).append("\"}");
            total += (Double) leg[4];
        }
        r.add(SUB_TYPE, "P").add(StandInServer.T.ACCOUNT, s.account).add(CURRENCY_PAIR, asked.get(0) + ";" + a.currency);
        r.add(PREVIEW_DATA, "{\"account_contracts\":[{\"contracts\":[" + contracts + "]}],\"commissions\":[{\"currency\":\"" + a.currency
                + "\",\"value\":\"0.00\"}],\"total\":[{\"currency\":\"" + a.currency + "\",\"value\":\"" + Market.fmt(total)
                + "\"}],\"order_type\":\"MKT\",\"routing\":\"IDEALPRO\"}");
    }

    /** FX S: places the conversions of the session's last preview. */
    private static void closeSubmit(Session s, Market market, Market.Account a, Wire.Msg r) {
        List<String> asked = PREVIEWED.remove(s);
        List<Object[]> legs = asked != null ? closingLegs(market, a, asked) : List.of();
        if (legs.isEmpty()) {
            r.add(StandInServer.T.ERROR_TEXT, "nothing previewed to close");
            return;
        }
        for (Object[] leg : legs) {
            convert(s, (Market.Contract) leg[0], (String) leg[1], (Double) leg[2], "DAY");
        }
        r.add(SUB_TYPE, "S");
    }

    private static void change(Market.Account a, String currency, double by) {
        if (a.currency.equals(currency)) {
            a.cash += by;
        } else {
            others(a).merge(currency, by, Double::sum);
        }
    }

    /** The account's other currencies; a new account starts with the EUR balance of SEED_EUR. */
    private static Map<String, Double> others(Market.Account a) {
        return BALANCES.computeIfAbsent(a, k -> new LinkedHashMap<>(Map.of("EUR", SEED_EUR)));
    }

    /** The market's cash contracts, the PAIRS added once. */
    static List<Market.Contract> pairs(Market market) {
        List<Market.Contract> r = new ArrayList<>();
        synchronized (market) {
            for (Object[] p : PAIRS) {
                market.contracts.computeIfAbsent((Integer) p[0], id -> new Market.Contract(id, (String) p[1],
                        p[1] + " CASH", "CASH", "IDEALPRO", ((String) p[1]).substring(4), (Double) p[2]));
            }
            for (Market.Contract c : market.contracts.values()) {
                if ("CASH".equals(c.secType)) {
                    r.add(c);
                }
            }
        }
        return r;
    }
}
