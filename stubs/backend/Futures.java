/*
 * Stand-in for the trading back end (not the real service): a futures family on the stand-in's
 * index, its level ten times SPY's price. Its contracts (symbol SIX, on CME) expire on the third
 * Friday of the next quarterly months; each is priced when listed from the index level and the
 * carry to its expiry, then walks as any other contract. The family is listed in the market by a
 * search for its symbol. A future's full quote carries its raw code (FUT), which makes the details
 * offer its spreads; the spreads request ("FS": the future's conid and exchange) is answered with
 * the calendar spreads from that future to each later one of its family (sell it, buy the later),
 * each under its combo key (Combos) with both legs' expiries and names.
 */
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Futures {

    static final String SYMBOL = "SIX";
    static final String EXCHANGE = "CME";
    static final int MONTHS = 4;
    static final double CARRY = 0.04;
    static final int RAW_CODE = 10490;
    static final int JSON_DATA = 10278;
    static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("MMM d ''yy", Locale.ROOT);

    private Futures() {
    }

    /** The family's contracts, nearest first, listed at the first call. */
    static List<Market.Contract> family(Market market) {
        Market.Contract index = Options.underlying(market, "SPY");
        List<Market.Contract> family = new ArrayList<>();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate month = today.withDayOfMonth(1);
        while (family.size() < MONTHS) {
            LocalDate expiry = month.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY));
            if (month.getMonthValue() % 3 == 0 && expiry.isAfter(today)) {
                int conid = 0x30000000 + expiry.getYear() * 100 + expiry.getMonthValue();
                synchronized (market) {
                    Market.Contract c = market.contracts.get(conid);
                    if (c == null) {
                        double level = 10 * index.last * (1 + CARRY * ChronoUnit.DAYS.between(today, expiry) / 365.0);
                        c = new Market.Contract(conid, SYMBOL, SYMBOL + " " + expiry.format(SHOWN_DATE).toUpperCase(Locale.ROOT), "FUT", EXCHANGE, "USD",
                                Math.round(level * 4) / 4.0);
                        market.contracts.put(conid, c);
                    }
                    family.add(c);
                }
            }
            month = month.plusMonths(1);
        }
        return family;
    }

    /** Lists the family when the search names its symbol. */
    static void onSearch(Market market, String text) {
        if (text != null && SYMBOL.equalsIgnoreCase(text.trim())) {
            family(market);
        }
    }

    /** The full quote of a future carries its raw code. */
    static void describe(Wire.Msg r, Market.Contract c) {
        if ("FUT".equals(c.secType)) {
            r.add(RAW_CODE, c.secType);
        }
    }

    /** "FS": the calendar spreads from the future to each later one of its family. */
    static Wire.Msg spreads(Session s, Wire.Msg m) {
        Wire.Msg r = s.reply(m, "FS");
        Market.Contract near = s.server.market.contract(StandInServer.conidOf(m.get(StandInServer.T.CONID)));
        if (near == null || !"FUT".equals(near.secType)) {
            r.add(StandInServer.T.ERROR_TEXT, "the stand-in has spreads of its futures only");
            return r;
        }
        String exchange = m.get(StandInServer.T.EXCHANGE) != null ? m.get(StandInServer.T.EXCHANGE) : near.exchange;
        StringBuilder list = new StringBuilder();
        for (Market.Contract far : family(s.server.market)) {
            if (far.conid <= near.conid) {
                continue;
            }
            list.append(list.length() == 0 ? "" : ",").append("{\"key\":\"").append(near.conid).append('@').append(exchange).append(';')
                    .append(near.symbol).append(';').append(near.currency).append(';').append(near.conid).append('@').append(exchange)
                    .append("/-1,").append(far.conid).append('@').append(exchange).append("/+1\",\"leftDate\":").append(epochMillis(near))
                    .append(",\"rightDate\":").append(epochMillis(far)).append(",\"leftDesc\":\"").append(near.name)
                    .append("\",\"rightDesc\":\"").append(far.name).append("\"}");
        }
        r.add(JSON_DATA, "[" + list + "]");
        StandInServer.log("futures spreads of " + near.name + ": [" + list + "]");
        return r;
    }

    /** The future's expiry (the third Friday of its month), as epoch milliseconds at noon UTC. */
    static long epochMillis(Market.Contract future) {
        int yyyymm = future.conid - 0x30000000;
        LocalDate expiry = LocalDate.of(yyyymm / 100, yyyymm % 100, 1).with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY));
        return expiry.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
