/*
 * Stand-in for the trading back end (not the real service): the exchanges of a quote's best bid
 * and offer (BBO). A contract is quoted on each exchange of its market where contracts of its
 * security type and currency are listed, its own first; each exchange has a letter code, the first
 * letter of its name that no exchange listed before it took. A quote carries its BBO key (its
 * listing exchange), the codes of the exchanges at its bid and at its ask (all of them: the
 * stand-in's one price is quoted on each) and the code of the exchange of its last trade (which
 * turns with its volume). The BBO exchanges request ("BE", a KEY: an exchange, a symbol or a
 * contract's conid@exchange) is answered with the code (CODE) and name (NAME) of each exchange that
 * quotes the key's contracts.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Exchanges {

    static final int BBO_EXCHANGE = 9041;
    static final int BID_EXCHANGES = 702;
    static final int ASK_EXCHANGES = 703;
    static final int LAST_EXCHANGE = 10721;

    private Exchanges() {
    }

    /** The exchanges that quote the contract, its listing exchange first (called holding the market). */
    static List<String> venues(Market market, Market.Contract c) {
        Set<String> venues = new LinkedHashSet<>(List.of(c.exchange));
        for (Market.Contract o : market.contracts.values()) {
            if (o.secType.equals(c.secType) && o.currency.equals(c.currency)) {
                venues.add(o.exchange);
            }
        }
        return new ArrayList<>(venues);
    }

    /** Each exchange of the market with its letter code. */
    static Map<String, String> codes(Market market) {
        Map<String, String> codes = new LinkedHashMap<>();
        for (Market.Contract c : market.contracts.values()) {
            for (int i = 0; !codes.containsKey(c.exchange) && i < c.exchange.length(); i++) {
                String letter = c.exchange.substring(i, i + 1);
                if (Character.isLetter(letter.charAt(0)) && !codes.containsValue(letter)) {
                    codes.put(c.exchange, letter);
                }
            }
        }
        return codes;
    }

    /** Adds the bid, ask and last exchanges to a quote, and to a full one its BBO key (called holding the market). */
    static void describe(Wire.Msg r, Market market, Market.Contract c, boolean full) {
        Map<String, String> codes = codes(market);
        List<String> venues = venues(market, c);
        StringBuilder all = new StringBuilder();
        for (String v : venues) {
            all.append(codes.get(v));
        }
        if (full) {
            r.add(BBO_EXCHANGE, c.exchange);
        }
        r.add(BID_EXCHANGES, all.toString());
        r.add(ASK_EXCHANGES, all.toString());
        r.add(LAST_EXCHANGE, codes.get(venues.get((int) (c.volume / 100 % venues.size()))));
    }

    static Wire.Msg answer(Session s, Wire.Msg m) {
        Wire.Msg r = s.reply(m, "BE");
        String key = String.valueOf(m.get(StandInServer.T.KEY));
        Market market = s.server.market;
        synchronized (market) {
            Set<String> venues = new LinkedHashSet<>();
            for (Market.Contract c : market.contracts.values()) {
                if (key.equals(c.exchange) || key.equals(c.symbol) || key.startsWith(c.conid + "@")) {
                    venues.addAll(venues(market, c));
                }
            }
            Map<String, String> codes = codes(market);
            for (String v : venues) {
                r.add(StandInServer.T.CODE, codes.get(v));
                r.add(StandInServer.T.NAME, v);
            }
        }
        return r;
    }
}
