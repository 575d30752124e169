/*
 * Stand-in for the trading back end (not the real service): the fields of an execution as the
 * client's trade records read them ("j" list rows, "k" details of one execution), computed from
 * the stand-in's fills (Market.Execution).
 */
package backend;

import static backend.StandInServer.T;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class Trades {

    static final int EXECUTION_ID = 10190;
    static final int ACCOUNT_ID = 10013;
    /** The row's title (the client reads the contract's symbol under this name). */
    static final int COMMISSION_CURRENCY = 10088;
    static final int DESCRIPTION = 10143;
    /** B or S: the trade's action. */
    static final int LIQUIDITY_FLAG = 10307;
    static final int MARKET_CODE = 10331;
    /** The quantity and price columns of the client's rows read these. */
    static final int NOTES = 10363;
    static final int BOOK_ID = 10060;
    static final int CREATED_TIME = 10123;
    /** The exchange of the fill, as the details screen reads it. */
    static final int SECONDARY_CODE = 10539;
    static final int QUANTITY = 10481;
    static final int AVERAGE_PRICE = 10051;
    static final int NET_AMOUNT = 10359;
    static final int COMMISSION_AMOUNT = 10087;
    /** The contract of the trade (conid@exchange), as the details screen reads it. */
    static final int CONTRACT_DESCRIPTION = 10873;
    static final int TRADE_CURRENCY = 10127;

    private Trades() {
    }

    /** The execution's trade fields; its id comes first (the client splits the records on it). */
    static void append(Wire.Msg r, Market.Execution e) {
        Market.Contract c = e.order.contract;
        String time = gmt(e.time);
        r.add(EXECUTION_ID, e.id);
        r.add(ACCOUNT_ID, e.order.account);
        r.add(COMMISSION_CURRENCY, c.symbol);
        r.add(DESCRIPTION, c.name);
        r.add(LIQUIDITY_FLAG, e.order.side.substring(0, 1));
        r.add(MARKET_CODE, c.secType);
        r.add(NOTES, Market.fmt(e.quantity));
        r.add(BOOK_ID, Market.price(c, e.price));
        r.add(QUANTITY, Market.fmt(e.quantity));
        r.add(AVERAGE_PRICE, Market.price(c, e.price));
        r.add(NET_AMOUNT, Market.fmt(e.quantity * e.price * Market.multiplier(c) * ("BUY".equals(e.order.side) ? -1 : 1)));
        r.add(COMMISSION_AMOUNT, Market.fmt(Market.commission(e.quantity)));
        r.add(CONTRACT_DESCRIPTION, c.conid + "@" + c.exchange);
        r.add(TRADE_CURRENCY, c.currency);
        r.add(CREATED_TIME, time);
        r.add(SECONDARY_CODE, c.exchange);
    }

    /** "k": the fields of one execution of the session's account. */
    static void onDetails(Session s, Wire.Msg m) {
        Wire.Msg r = s.reply(m, "k");
        String id = m.get(EXECUTION_ID);
        synchronized (s.server.market) {
            for (Market.Execution e : s.server.market.executions) {
                if (e.id.equals(id) && e.order.account.equals(s.account)) {
                    append(r, e);
                    s.send(r);
                    return;
                }
            }
        }
        r.add(T.ERROR_TEXT, "no execution " + id);
        s.send(r);
    }

    /** The client's date-time form: yyyyMMdd-HH:mm:ss in GMT. */
    static String gmt(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}
