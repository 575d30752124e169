/*
 * Stand-in for the trading back end (not the real service): the market depth of the book trader.
 * Its request ("y") names the account (ITEM_NAME), the contract's conid (PAGE_NUMBER) and exchange
 * (FILTER_TEXT); the answer is the ladder of price levels around the contract's current price in
 * the stand-in's market, one row each (ROW_INDEX first): its price (SUFFIX), the bid size below and
 * at the bid (TEXT), the ask size at and above the ask (LABEL), the ids of the account's working buy
 * (IMAGE) and sell (FONT) orders at that price, each marked a parent order ("/P": the stand-in holds
 * no child orders), the last price's row marked (HIGHLIGHT). The answer's title (TITLE_VALUE) is the
 * book's tool id: the key (or id) of its request. The price
 * cell takes the bid side's colours where its SHADOW names the answer's SECONDARY_VALUE, the ask
 * side's where it names PRIMARY_VALUE: levels below the last price are bid levels, the others ask
 * levels. A request without a conid (the screen leaves) gets an empty answer. The session keeps the
 * last request with a conid open: its answer is sent again under its id whenever it changes.
 */
package backend;

import static backend.StandInServer.T;

import java.util.ArrayList;
import java.util.List;

final class Depth {

    static final int CURRENT_KEY = 10131;
    static final int ITEM_NAME = 10275;
    static final int TITLE_VALUE = 10632;
    static final int PAGE_NUMBER = 10424;
    static final int ORDER_INDEX = 10401;
    static final int ROW_INDEX = 10518;
    static final int PRIMARY_VALUE = 10474;
    static final int SECONDARY_VALUE = 10537;
    static final int SHADOW = 10560;
    /** The two side marks (colour texts as the client parses them). */
    static final String ASK_MARK = "#600000";
    static final String BID_MARK = "#006000";
    static final int HIGHLIGHT = 10248;
    static final int SUFFIX = 10606;
    static final int TEXT = 10620;
    static final int LABEL = 10287;
    static final int IMAGE = 10254;
    static final int FONT = 10218;
    /** Levels above and below the last price. */
    static final int LEVELS = 5;

    private Depth() {
    }

    /** The answer to the book's request; the session keeps the request open (one with a conid) to push changes. */
    static Wire.Msg open(Session s, Wire.Msg m) {
        Wire.Msg r = answer(s, m);
        s.depthRequest = s.number(m.get(PAGE_NUMBER)) != null ? m : null;
        s.toldDepth = r.encode();
        return r;
    }

    /** The open request's answer again, once it changed (the price moved, an order came or went). */
    static void push(Session s) {
        Wire.Msg m = s.depthRequest;
        if (m == null) {
            return;
        }
        Wire.Msg r = answer(s, m);
        String text = r.encode();
        if (!text.equals(s.toldDepth)) {
            s.toldDepth = text;
            s.send(r);
        }
    }

    static Wire.Msg answer(Session s, Wire.Msg m) {
        Wire.Msg r = s.reply(m, m.type());
        if (m.get(CURRENT_KEY) != null) {
            r.add(CURRENT_KEY, m.get(CURRENT_KEY));
        }
        Double conid = s.number(m.get(PAGE_NUMBER));
        if (conid == null) {
            return r;
        }
        Market market = s.server.market;
        String account = m.get(ITEM_NAME) != null ? m.get(ITEM_NAME) : s.account;
        r.add(ORDER_INDEX, "0");
        r.add(TITLE_VALUE, m.get(CURRENT_KEY) != null ? m.get(CURRENT_KEY) : m.get(T.MSG_ID));
        r.add(PRIMARY_VALUE, ASK_MARK);
        r.add(SECONDARY_VALUE, BID_MARK);
        synchronized (market) {
            Market.Contract c = market.contract(conid.intValue());
            double last = c.round(c.last);
            for (int i = 0; i <= 2 * LEVELS; i++) {
                double price = c.round(last + (LEVELS - i) * c.tick());
                r.add(ROW_INDEX, Integer.toString(i));
                r.add(SUFFIX, Market.price(c, price));
                r.add(SHADOW, "#000000/" + (i > LEVELS ? BID_MARK : ASK_MARK));
                long size = 100L * (1 + (Math.abs(i - LEVELS) * 3 + c.volume / 100) % 9);
                if (price <= c.bid() + c.tick() / 2) {
                    r.add(TEXT, Long.toString(size));
                }
                if (price >= c.ask() - c.tick() / 2) {
                    r.add(LABEL, Long.toString(size));
                }
                List<String> buys = new ArrayList<>();
                List<String> sells = new ArrayList<>();
                for (Market.Order o : market.orders.values()) {
                    if (o.account.equals(account) && o.contract == c && o.isWorking() && o.limit != null
                            && Math.abs(o.limit - price) < c.tick() / 2) {
                        ("BUY".equals(o.side) ? buys : sells).add(o.id + "/P");
                    }
                }
                if (!buys.isEmpty()) {
                    r.add(IMAGE, String.join(";", buys));
                }
                if (!sells.isEmpty()) {
                    r.add(FONT, String.join(";", sells));
                }
                if (i == LEVELS) {
                    r.add(HIGHLIGHT, "1");
                }
            }
        }
        return r;
    }
}
