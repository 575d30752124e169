/*
 * Stand-in for the trading back end (not the real service): the portfolio stream and the starting
 * book of each account. A portfolio request ("P", "PF", "PX" with CODE S, or another request
 * of the open stream) is answered with one snapshot frame of the positions of the account that the
 * subscription names (the session then serves that account, Accounts.follow), valued with
 * the stand-in's prices (Market), each with its unrealized P&L from its average price; afterwards
 * the positions whose values changed are sent again as update frames. A new account starts with
 * a small book of positions derived from its id: a few stocks and a call, expiring within a week, on the first of them. The option exercise stream (PX) lists the option positions.
 * The counters request (RC, SUB_TYPE S) is answered with the account's counts: working orders (o),
 * executions (t), option positions (i) and those in the money (m); a count of none is left out. A stream that asks for the
 * partition tree, where the server grants the partitioned portfolio, first gets the tree frame (CODE Z)
 * of its account: a section for the account and a read-only subsection (of the account's id) with its positions;
 * its rows then also carry their symbol where the partitioned rows read it (SOURCE_TAG).
 * The totals stream (PT) is a stream of its own: its subscription names the account and, in its
 * FILTER, the codes of the totals it wants; each is answered by one summary partition of the account
 * that holds those of the codes that the stand-in computes from the account (net liquidation, cash,
 * daily and unrealized P&L, excess liquidity and buying power at its 25% margin), sent again
 * when they change.
 */
package backend;

import static backend.StandInServer.T;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PortfolioStream {

    // the frame fields as the client reads them (snapshot flag, viewport, list size, row index)
    static final int SNAPSHOT = 10573;
    static final int VIEWPORT_POSITION = 10913;
    static final int LIST_SIZE = 10914;
    static final int POSITION_TAG = 10447;
    static final int POSITION_INDEX = 10443;
    static final int POSITION_QUANTITY = 10726;
    // the position's symbol as the client's row reads it (its local symbol)
    static final int LOCAL_SYMBOL = 10314;
    // the subscription names its account in the field that the client writes as PORTFOLIO_NAME
    static final int PORTFOLIO_NAME = 10439;
    // the position's security type (the client reads it as SOURCE_ACCOUNT)
    static final int SEC_TYPE = 10580;
    static final int ITEM_KEY = 10273;
    // the position's last price and market value in the fields that the client's portfolio cells
    // read for a position (Position.getStatusText, Position.getUnderlying)
    static final int POSITION_LAST = 10590;
    static final int POSITION_MARKET_VALUE = 14;
    static final int ITEM_VALUE = 10276;
    // the position's unrealized P&L in the field that the client's UNRLZ column reads (Position.getSymbolKey)
    static final int UNREALIZED_PNL = 10611;
    // the totals partition as the client reads it (Partition: its id, FILTER, PARTITION_TAG, flags and JSON_DATA summary values)
    static final int FLAGS = 10217;

    // the partition tree frame (CODE Z): a partition per group of rows, as the client's Partition reads it
    static final int PARTITION_PORTFOLIO = 24;
    static final int FILTER = 10207;
    static final int HOLDER_INDEX = 10257;
    static final int PARTITION_TAG = 10430;
    static final int PARENT_ID = 10428;
    static final int PARTITION_NAME = 10357;
    static final int TYPE_ID = 10666;
    static final int JSON_DATA = 10278;
    // a partitioned row's symbol (the client's CymeRexRow.getSymbol reads it)
    static final int SOURCE_TAG = 10582;

    private PortfolioStream() {
    }

    /**
     * The partition tree of the account: a section (row type 1) for the account, which holds the
     * positions (the frame's INDEX names it, so it opens expanded), and under it a subsection (row
     * type 2) with the account's positions, read-only (not closable); the values are the market value
     * of the positions at the stand-in's prices.
     */
    static Wire.Msg partitionTree(Session s, String type, String id, Market.Account a) {
        Market market = s.server.market;
        double value = 0;
        int count = 0;
        synchronized (market) {
            for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
                Market.Contract c = market.contract(e.getKey());
                value += e.getValue()[0] * c.last * ("OPT".equals(c.secType) ? 100 : 1);
                count += e.getValue()[0] != 0 ? 1 : 0;
            }
        }
        String values = "{\"acctid\":\"" + a.id + "\",\"acct\":\"" + a.id + "\",\"mv\":\"" + Market.fmt(value) + "\"}";
        Wire.Msg frame = new Wire.Msg(type);
        frame.add(T.REQUEST_ID, id);
        frame.add(T.CODE, "Z");
        frame.add(HOLDER_INDEX, "1");
        // row, partition id (the subsection's is the account, which its tap opens), parent, name, row type
        String[][] partitions = {{"1", "1", "", a.id, "1"}, {"2", a.id, "1", a.id + " (" + count + ")", "2"}};
        for (String[] p : partitions) {
            frame.add(T.ROW_ID, p[0]);
            frame.add(PARTITION_TAG, p[1]);
            if (!p[2].isEmpty()) {
                frame.add(PARENT_ID, p[2]);
            }
            frame.add(PARTITION_NAME, p[3]);
            frame.add(TYPE_ID, p[4]);
            frame.add(JSON_DATA, values);
        }
        return frame;
    }

    /** The starting book of a new account: two to three listed stocks, bought a little below their price. */
    static void seed(Market market, Market.Account a) {
        List<Market.Contract> stocks = new ArrayList<>();
        for (Market.Contract c : market.contracts.values()) {
            if ("STK".equals(c.secType)) {
                stocks.add(c);
            }
        }
        int h = Math.abs(a.id.hashCode());
        int n = 2 + h % 2;
        for (int i = 0; i < n && i < stocks.size(); i++) {
            Market.Contract c = stocks.get((h + 2 * i + 1) % stocks.size());
            if (a.positions.containsKey(c.conid)) {
                continue;
            }
            double qty = 10 * (1 + (h >> (3 * i)) % 10);
            double cost = c.round(c.close * (0.9 + ((h >> i) % 10) / 100.0));
            a.positions.put(c.conid, new double[] {qty, cost});
            a.cash -= qty * cost;
        }
        if (!stocks.isEmpty()) {
            Market.Contract under = stocks.get((h + 1) % stocks.size());
            LocalDate expiry = LocalDate.now(ZoneOffset.UTC).plusDays(7).with(TemporalAdjusters.previousOrSame(DayOfWeek.FRIDAY)); // within a week
            double step = under.close < 100 ? 1 : 5;
            double strike = Math.round(under.close / step) * step;
            String shown = Long.toString((long) strike);
            Market.Contract call = Options.option(market, under, expiry, strike, shown, true);
            double qty = 1 + h % 5;
            a.positions.put(call.conid, new double[] {qty, call.close});
            a.cash -= qty * 100 * call.close;
        }
    }

    /** Symbol, quantity, security type, conid and average price of each position of the account. */
    static List<String[]> positions(Market market, String account) {
        List<String[]> r = new ArrayList<>();
        synchronized (market) {
            for (Map.Entry<Integer, double[]> e : market.account(account).positions.entrySet()) {
                if (e.getValue()[0] != 0) {
                    Market.Contract c = market.contract(e.getKey());
                    r.add(new String[] {c.symbol, Market.fmt(e.getValue()[0]), c.secType, Integer.toString(c.conid), Market.price(c, e.getValue()[1])});
                }
            }
        }
        return r;
    }

    /** "RC": the counters of the session's account; U ends the subscription (nothing to answer). */
    static void onCounters(Session s, Wire.Msg m) {
        if (!"S".equals(m.get(T.AUTH_SUB_TYPE))) { // the client's SUB_TYPE field
            return;
        }
        Market market = s.server.market;
        int orders = 0;
        int trades = 0;
        int options = 0;
        int inTheMoney = 0;
        synchronized (market) {
            Market.Account a = market.account(s.account);
            for (Market.Order o : market.orders.values()) {
                orders += a.id.equals(o.account) && o.isWorking() ? 1 : 0;
            }
            for (Market.Execution e : market.executions) {
                trades += a.id.equals(e.order.account) ? 1 : 0;
            }
            for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
                Market.Contract c = market.contract(e.getKey());
                if (e.getValue()[0] != 0 && "OPT".equals(c.secType)) {
                    options++;
                    // the option's name ends with its strike and side (Options.option)
                    String[] words = c.name.split(" ");
                    double strike = Double.parseDouble(words[words.length - 2]);
                    double spot = Options.underlying(market, c.symbol).last;
                    inTheMoney += "Call".equals(words[words.length - 1]) ? (spot > strike ? 1 : 0) : (spot < strike ? 1 : 0);
                }
            }
        }
        Wire.Msg r = s.reply(m, "RC");
        String[][] counters = {{"o", "" + orders}, {"t", "" + trades}, {"i", "" + options}, {"m", "" + inTheMoney}, {"e", "1"}};
        for (String[] c : counters) {
            if ("0".equals(c[1])) {
                continue; // a count of none is left out: the client reads a missing count as none
            }
            r.add(ITEM_KEY, c[0]);
            r.add(ITEM_VALUE, c[1]);
        }
        s.send(r);
    }

    /** A request of the stream: U ends it; S opens it; any other asks for the rows again. */
    static void onRequest(Session s, Wire.Msg m) {
        String code = m.get(T.CODE);
        if ("PT".equals(m.type())) {
            onTotals(s, m, code);
            return;
        }
        if ("U".equals(code)) {
            s.portfolioRequest = null;
            s.send(s.reply(m, m.type()));
            return;
        }
        if ("S".equals(code) && !Accounts.follow(s, m.get(PORTFOLIO_NAME))) {
            Wire.Msg r = s.reply(m, m.type());
            r.add(T.ERROR_TEXT, "no such account: " + m.get(PORTFOLIO_NAME));
            s.send(r);
            return;
        }
        if ("S".equals(code) || s.portfolioRequest == null) {
            s.portfolioType = m.type();
            s.portfolioRequest = m.get(T.MSG_ID);
            // the partitioned positions page asks for the partition tree (its filter's group 1,
            // CymeRexLogic.buildSnapshotKey) and gets it where the server grants that page (feature 24)
            String filter = m.get(FILTER);
            byte[] granted = java.util.Base64.getDecoder().decode(s.server.features(s.user).substring(1));
            s.partitionTree = filter != null && filter.startsWith("1,") && new java.math.BigInteger(granted).testBit(PARTITION_PORTFOLIO);
        }
        s.toldRows.clear();
        push(s, true);
    }

    /**
     * "PT": U, or a request that asks for no totals (the client's unsubscribe sends no FILTER), ends
     * the totals stream; S opens it for the account and codes that it names.
     */
    static void onTotals(Session s, Wire.Msg m, String code) {
        if ("U".equals(code) || m.get(FILTER) == null) {
            s.totalsRequest = null;
            s.send(s.reply(m, "PT"));
            return;
        }
        if (!Accounts.follow(s, m.get(PORTFOLIO_NAME))) {
            Wire.Msg r = s.reply(m, "PT");
            r.add(T.ERROR_TEXT, "no such account: " + m.get(PORTFOLIO_NAME));
            s.send(r);
            return;
        }
        s.totalsFilter = m.get(FILTER);
        s.totalsRequest = m.get(T.MSG_ID);
        s.toldTotals = null;
        pushTotals(s);
    }

    /** Sends the totals partition of the open totals stream when its values differ from those last sent. */
    static void pushTotals(Session s) {
        String id = s.totalsRequest;
        if (id == null) {
            return;
        }
        Market market = s.server.market;
        Market.Account a = market.account(s.account);
        StringBuilder json = new StringBuilder("{\"acctid\":\"").append(a.id).append("\",\"ccy\":\"").append(a.currency).append('"');
        synchronized (market) {
            double netLiq = market.netLiquidation(a);
            double excess = netLiq - Math.max(0, netLiq - a.cash) * 0.25; // the margin requirement as the account values give it
            double dailyPnl = 0;
            for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
                Market.Contract c = market.contract(e.getKey());
                dailyPnl += e.getValue()[0] * (c.last - c.close);
            }
            // the FILTER lists the codes after its first item ("1,nl,bp,...")
            String[] codes = s.totalsFilter.split(",");
            for (int i = 1; i < codes.length; i++) {
                Double v = null;
                switch (codes[i]) {
                    case "nl": v = netLiq; break;
                    case "TotalCashValue": v = a.cash; break;
                    case "dpl": v = dailyPnl; break;
                    case "upl": v = market.unrealizedPnl(a); break;
                    case "el": v = excess; break;
                    case "bp": v = market.buyingPower(a); break;
                    default: break; // a code the stand-in keeps nothing for: not sent
                }
                if ("nl".equals(codes[i])) {
                    a.sentNetLiq.add(Market.fmt(v));
                }
                if (v != null) {
                    json.append(",\"").append(codes[i]).append("\":\"").append(Market.fmt(v)).append('"');
                }
            }
        }
        String text = json.append('}').toString();
        if (text.equals(s.toldTotals)) {
            return;
        }
        s.toldTotals = text;
        Wire.Msg frame = new Wire.Msg("PT");
        frame.add(T.REQUEST_ID, id);
        frame.add(T.ROW_ID, a.id);
        frame.add(PARTITION_TAG, a.id);
        frame.add(FLAGS, "1"); // the account's summary partition
        frame.add(JSON_DATA, text);
        s.send(frame);
    }

    /**
     * Sends the rows of the open stream: all of them in a snapshot frame (CODE S), or only those
     * whose values changed since they were last sent, in an update frame (CODE P). PX streams the
     * option positions (with their security type and description); PT is the totals stream (pushTotals).
     */
    static void push(Session s, boolean all) {
        String id = s.portfolioRequest;
        String type = s.portfolioType;
        if (id == null || type == null) {
            return;
        }
        Market market = s.server.market;
        Market.Account a = market.account(s.account);
        Map<String, Wire.Msg> rows = new LinkedHashMap<>();
        synchronized (market) {
            if (!"PT".equals(type)) {
                int index = 0;
                for (Map.Entry<Integer, double[]> e : a.positions.entrySet()) {
                    double[] pos = e.getValue();
                    Market.Contract c = market.contract(e.getKey());
                    boolean option = "OPT".equals(c.secType);
                    if (pos[0] == 0 || ("PX".equals(type) && !option)) {
                        continue;
                    }
                    Wire.Msg r = new Wire.Msg();
                    r.add(T.ROW_ID, Integer.toString(c.conid));
                    r.add(POSITION_TAG, Integer.toString(index));
                    r.add(POSITION_INDEX, Integer.toString(index++));
                    // SMART routing goes unnamed, as the client writes it (its ComboContract strips "@SMART")
                    r.add(T.CONID, c.conid + ("SMART".equals(c.exchange) ? "" : "@" + c.exchange));
                    r.add(T.SYMBOL, c.symbol);
                    r.add(LOCAL_SYMBOL, c.symbol);
                    if (s.partitionTree) {
                        r.add(SOURCE_TAG, c.symbol);
                    }
                    r.add(T.CURRENCY, c.currency);
                    r.add(POSITION_QUANTITY, Market.fmt(pos[0]));
                    r.add(T.POSITION, Market.fmt(pos[0]));
                    r.add(T.AVERAGE_PRICE, Market.price(c, pos[1]));
                    r.add(T.LAST, Market.price(c, c.last));
                    r.add(T.MARKET_VALUE, Market.fmt(pos[0] * c.last * (option ? 100 : 1)));
                    r.add(POSITION_LAST, Market.price(c, c.last));
                    r.add(POSITION_MARKET_VALUE, Market.fmt(pos[0] * c.last * (option ? 100 : 1)));
                    r.add(UNREALIZED_PNL, Market.fmt(pos[0] * (c.last - pos[1]) * (option ? 100 : 1)));
                    if (option) {
                        r.add(SEC_TYPE, c.secType);
                        Options.describe(r, c);
                    }
                    rows.put(Integer.toString(c.conid), r);
                }
            }
        }
        if (all && s.partitionTree) {
            s.send(partitionTree(s, type, id, a));
        }
        Wire.Msg frame = new Wire.Msg(type);
        frame.add(T.REQUEST_ID, id);
        if (all) {
            frame.add(T.CODE, "S");
            frame.add(SNAPSHOT, "1");
            frame.add(VIEWPORT_POSITION, "0");
            frame.add(LIST_SIZE, Integer.toString(rows.size()));
        } else {
            frame.add(T.CODE, "P");
        }
        boolean any = false;
        for (Map.Entry<String, Wire.Msg> e : rows.entrySet()) {
            String text = e.getValue().encode();
            if (all || !text.equals(s.toldRows.get(e.getKey()))) {
                s.toldRows.put(e.getKey(), text);
                frame.tags.addAll(e.getValue().tags);
                frame.values.addAll(e.getValue().values);
                any = true;
            }
        }
        if (all || any) {
            s.send(frame);
        }
    }
}
