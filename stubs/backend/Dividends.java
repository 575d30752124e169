/*
 * Stand-in for the trading back end (not the real service): dividends. A stock of the stand-in's
 * market pays a quarterly cash dividend, a quarter of its yearly yield on its closing price; the
 * quote of such a stock carries the last amount and the frequency, and the dividends request
 * ("DV", the contract's CONID) is answered with the last four payments, dated back from today
 * (payment on the 15th, record date a week and declaration four weeks before), as a JSON array in
 * JSON_DATA. A contract that pays none gets an empty array.
 */
package backend;

import java.time.LocalDate;
import java.util.Map;

final class Dividends {

    static final int JSON_DATA = 10278;
    static final int DIVIDEND_AMOUNT = 9015;
    static final int DIVIDEND_FREQUENCY = 9017;
    static final int PAYMENTS = 4;

    /** The yearly dividend yield of the stocks that pay one. */
    static final Map<String, Double> YIELDS = Map.of("AAPL", 0.005, "MSFT", 0.0075, "SPY", 0.013);

    private Dividends() {
    }

    static Wire.Msg answer(Session s, Wire.Msg m) {
        Wire.Msg r = s.reply(m, "DV");
        String conid = m.get(StandInServer.T.CONID);
        Market.Contract c = conid != null ? s.server.market.contract(Integer.parseInt(conid.split("@")[0])) : null;
        r.add(JSON_DATA, json(c));
        return r;
    }

    /** The quarterly amount a share of the contract pays, or null when it pays none. */
    static String amount(Market.Contract c) {
        Double yield = c != null && "STK".equals(c.secType) ? YIELDS.get(c.symbol) : null;
        return yield != null ? Market.fmt(c.close * yield / 4) : null;
    }

    /** Adds the last amount and the frequency to a stock's quote. */
    static void describe(Wire.Msg r, Market.Contract c) {
        String amount = amount(c);
        if (amount != null) {
            r.add(DIVIDEND_AMOUNT, amount);
            r.add(DIVIDEND_FREQUENCY, "Quarterly");
        }
    }

    static String json(Market.Contract c) {
        String amount = amount(c);
        StringBuilder json = new StringBuilder("[");
        LocalDate paid = LocalDate.now().withDayOfMonth(15);
        for (int i = 0; amount != null && i < PAYMENTS; i++, paid = paid.minusMonths(3)) {
            json.append(i == 0 ? "" : ",").append("{\"type\":\"CASH\",\"amount\":\"").append(amount)
                    .append("\",\"paymentDate\":\"").append(paid)
                    .append("\",\"recordDate\":\"").append(paid.minusWeeks(1))
                    .append("\",\"declarationDate\":\"").append(paid.minusWeeks(4)).append("\"}");
        }
        return json.append("]").toString();
    }
}
