/*
 * Stand-in for the trading back end (not the real service): the bonds of one issuer, the United
 * States Treasury (symbol UST). Its notes mature on the 15th of November two, five and ten years
 * ahead, each priced when listed from its coupon and a flat yield, then walking as any other
 * contract. A search for the issuer's symbol or a word of its name finds the issuer with one bond
 * section (its conid as the section's type id); the bond filters request ("BF") is answered with
 * the maturity years of its bonds, and the contracts request ("h", the issuer's conid as its
 * account) with the bonds of the chosen years, each record naming its bond in the company name, as
 * the client keys a picked contract by the section, that name and the exchange.
 */
package backend;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Bonds {

    static final String SYMBOL = "UST";
    static final String ISSUER = "UNITED STATES TREASURY";
    static final int ISSUER_CONID = 0x40000000;
    static final String EXCHANGE = "SMART";
    static final int[] YEARS = {2, 5, 10};
    static final double[] COUPONS = {3.875, 4.125, 4.375};
    static final double YIELD = 0.042;
    static final int TYPE_GROUP_ID = 10665, GROUP_NAME = 10233, FULL_COMPANY_NAME = 10226, PAYLOAD = 10431, JSON_DATA = 10278;
    static final String CF = ":CF:";
    static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("MM/dd/yy", Locale.ROOT);

    private Bonds() {
    }

    /** The issuer's bonds, nearest maturity first, listed at the first call. */
    static List<Market.Contract> bonds(Market market) {
        List<Market.Contract> bonds = new ArrayList<>();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < YEARS.length; i++) {
            LocalDate maturity = LocalDate.of(today.getYear() + YEARS[i], 11, 15);
            int conid = ISSUER_CONID + maturity.getYear();
            synchronized (market) {
                Market.Contract c = market.contracts.get(conid);
                if (c == null) {
                    // the coupons' and the face's present value at the flat yield
                    double price = 100 / Math.pow(1 + YIELD, YEARS[i]);
                    for (int y = 1; y <= YEARS[i]; y++) {
                        price += COUPONS[i] / Math.pow(1 + YIELD, y);
                    }
                    c = new Market.Contract(conid, SYMBOL, SYMBOL + " " + COUPONS[i] + " " + maturity.format(SHOWN_DATE), "BOND", EXCHANGE, "USD",
                            Math.round(price * 100) / 100.0);
                    market.contracts.put(conid, c);
                }
                bonds.add(c);
            }
        }
        return bonds;
    }

    /** Whether the search text names the issuer: its symbol or a word of its name starts with it. */
    static boolean matches(String text) {
        String q = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
        return !q.isEmpty() && (SYMBOL.startsWith(q) || (" " + ISSUER).contains(" " + q));
    }

    /** The search result's entry of the issuer: one bond section on the exchanges of its bonds. */
    static void onSearch(Session s, Wire.Msg r, String text) {
        if (!matches(text)) {
            return;
        }
        bonds(s.server.market);
        r.add(StandInServer.T.COMPANY_NAME, ISSUER);
        r.add(StandInServer.T.SYMBOL, SYMBOL);
        r.add(StandInServer.T.TICKER, SYMBOL);
        r.add(StandInServer.T.SUBTITLE, ISSUER);
        r.add(StandInServer.T.COUNT, Integer.toString(ISSUER_CONID));
        r.add(StandInServer.T.DISPLAY_NAME, EXCHANGE);
        r.add(StandInServer.T.CONID, Integer.toString(ISSUER_CONID));
        r.add(StandInServer.T.SEC_TYPES, "BOND");
        r.add(StandInServer.T.EXCHANGE, EXCHANGE);
        r.add(StandInServer.T.CURRENCY, "USD");
        Sections.add(r, new Market.Contract(ISSUER_CONID, SYMBOL, ISSUER, "BOND", EXCHANGE, "USD", 0));
    }

    /** "BF": the filters of the issuer's bonds, their maturity years. */
    static Wire.Msg filters(Session s, Wire.Msg m) {
        Wire.Msg r = s.reply(m, "BF");
        if (StandInServer.conidOf(m.get(StandInServer.T.KEY)) != ISSUER_CONID) {
            r.add(StandInServer.T.ERROR_TEXT, "No bonds of " + m.get(StandInServer.T.KEY) + ".");
            return r;
        }
        StringBuilder years = new StringBuilder();
        for (Market.Contract c : bonds(s.server.market)) {
            String year = Integer.toString(c.conid - ISSUER_CONID);
            years.append(years.length() == 0 ? "" : ",").append("{\"value\":\"").append(year).append("\",\"text\":\"").append(year).append("\"}");
        }
        r.add(JSON_DATA, "{\"has_non_tradable\":false,\"filters\":[{\"column_id\":\"maturity\",\"display_text\":\"Maturity\",\"filtering_values\":["
                + years + "]}]}");
        return r;
    }

    /** "h": the issuer's bonds, only those of the maturity years that the request's filter picks. */
    static Wire.Msg contracts(Session s, Wire.Msg m) {
        Wire.Msg r = s.reply(m, "h");
        if (StandInServer.conidOf(m.get(StandInServer.T.ACCOUNT)) != ISSUER_CONID) {
            r.add(StandInServer.T.TEXT, "No contracts for " + m.get(StandInServer.T.ACCOUNT) + ".");
            return r;
        }
        List<String> years = new ArrayList<>();
        Matcher picked = Pattern.compile("\"selected_value\":\"(\\d+)\"").matcher(String.valueOf(m.get(PAYLOAD)));
        while (picked.find()) {
            years.add(picked.group(1));
        }
        r.add(TYPE_GROUP_ID, Integer.toString(ISSUER_CONID));
        r.add(GROUP_NAME, ISSUER);
        for (Market.Contract c : bonds(s.server.market)) {
            if (!years.isEmpty() && !years.contains(Integer.toString(c.conid - ISSUER_CONID))) {
                continue;
            }
            r.add(Sections.TYPE_ID, Integer.toString(c.conid));
            r.add(StandInServer.T.CONID, Integer.toString(c.conid));
            r.add(StandInServer.T.SEC_TYPE, c.secType);
            r.add(StandInServer.T.SYMBOL, c.symbol);
            r.add(StandInServer.T.DESCRIPTION, c.name);
            r.add(FULL_COMPANY_NAME, c.name);
            r.add(StandInServer.T.LISTING_EXCHANGE, c.exchange);
        }
        return r;
    }

    /** The bond that a picked contract's key names (issuer ":CF:" bond name "@" exchange); 0 for any other key. */
    static int conid(Market market, String spec) {
        int cf = spec == null ? -1 : spec.indexOf(CF);
        if (cf < 0 || StandInServer.conidOf(spec) != ISSUER_CONID) {
            return 0;
        }
        int at = spec.lastIndexOf('@');
        String name = spec.substring(cf + CF.length(), at > cf ? at : spec.length());
        for (Market.Contract c : bonds(market)) {
            if (c.name.equals(name)) {
                return c.conid;
            }
        }
        return 0;
    }
}
