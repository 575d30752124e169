/*
 * Stand-in for the trading back end (not the real service): the market scanners. A scanner's
 * filters request ("SM" for stocks, "EM" for ETFs) is answered with the filter groups it offers, as
 * JSON (JSON_PAYLOAD): the scan, whose rule orders the matches, and the price band, which limits
 * them. The instruments request ("SQ", "EQ") names the chosen options by their ids (one SYMBOL
 * field each); its answer is computed from the stand-in's market at that moment: the contracts of
 * the scanner's kind whose last price lies in the chosen bands, ordered by the scan's rule.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Scanners {

    /** The scans: id, text. */
    static final String[][] SCANS = {
            {"TOP_PERC_GAIN", "Top % gainers"},
            {"TOP_PERC_LOSE", "Top % losers"},
            {"MOST_ACTIVE", "Most active"},
            {"HIGH_PRICE", "Highest price"},
    };

    /** The price bands: id, text, low (inclusive), high (exclusive). */
    static final Object[][] BANDS = {
            {"PRICE_UNDER_10", "Under $10", 0.0, 10.0},
            {"PRICE_10_100", "$10 to $100", 10.0, 100.0},
            {"PRICE_100_300", "$100 to $300", 100.0, 300.0},
            {"PRICE_ABOVE_300", "Above $300", 300.0, Double.MAX_VALUE},
    };

    private Scanners() {
    }

    static Wire.Msg answer(Session s, Wire.Msg m) {
        String type = m.type();
        Wire.Msg r = s.reply(m, type);
        r.add(StandInServer.T.JSON_PAYLOAD, type.endsWith("M") ? filters() : instruments(s.server.market, type.startsWith("E"), m.all(StandInServer.T.SYMBOL)));
        return r;
    }

    /**
     * The scanners library: its handshake (T "HS") is acknowledged and the page gets the scans (T "SL",
     * "scanners": id, name); the user's input (data: scanner) gets that scan's stock matches (T "SR",
     * "scanner_result": id, name, contracts), ordered by its rule.
     */
    static void library(Session s, Wire.Msg m) {
        String json = m.get(StandInServer.T.DATA) != null ? m.get(StandInServer.T.DATA) : "{}";
        String id = s.jsonValue(json, "scanner");
        if ("HS".equals(s.jsonValue(json, "T"))) {
            s.send(Options.page(s, m, "{\"T\":\"HS\",\"P\":{}}"));
            StringBuilder list = new StringBuilder();
            for (String[] scan : SCANS) {
                list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(scan[0]).append("\",\"name\":\"").append(scan[1]).append("\"}");
            }
            s.send(Options.page(s, m, "{\"T\":\"SL\",\"P\":{\"action\":\"scanners\",\"data\":{\"scanners\":[" + list + "]}}}"));
            return;
        }
        for (String[] scan : SCANS) {
            if (scan[0].equals(id)) {
                String matches = instruments(s.server.market, false, List.of(id));
                StandInServer.log("scanners library " + id + ": " + matches);
                s.send(Options.page(s, m, "{\"T\":\"SR\",\"P\":{\"action\":\"scanner_result\",\"data\":{\"id\":\"" + id
                        + "\",\"name\":\"" + scan[1] + "\",\"contracts\":" + matches + "}}}"));
                return;
            }
        }
        s.refuse(m, "the stand-in has no scanner " + id);
    }

    static String filters() {
        StringBuilder scans = new StringBuilder();
        for (String[] scan : SCANS) {
            scans.append(scans.length() == 0 ? "" : ",").append(option(scan[0], scan[1]));
        }
        StringBuilder bands = new StringBuilder();
        for (Object[] band : BANDS) {
            bands.append(bands.length() == 0 ? "" : ",").append(option((String) band[0], (String) band[1]));
        }
        return "[{\"name\":\"Scan\",\"multiple\":false,\"options\":[" + scans + "]},"
                + "{\"name\":\"Price\",\"multiple\":true,\"options\":[" + bands + "]}]";
    }

    /** An option: its id is also the code of the filter it sets (the client refreshes a chosen option by its code). */
    static String option(String id, String text) {
        return "{\"id\":\"" + id + "\",\"code\":\"" + id + "\",\"value\":\"" + id + "\",\"displayValue\":\"" + text + "\"}";
    }

    /** The matches of the chosen options, as [{"conid":...}]. */
    static String instruments(Market market, boolean etfs, List<String> chosen) {
        List<Market.Contract> matches = new ArrayList<>();
        String rule = null;
        synchronized (market) {
            for (Market.Contract c : market.contracts.values()) {
                if ("STK".equals(c.secType) && c.name.contains(" ETF") == etfs && inBands(c.last, chosen)) {
                    matches.add(c);
                }
            }
        }
        for (String[] scan : SCANS) {
            if (chosen.contains(scan[0])) {
                rule = scan[0];
            }
        }
        if (rule != null) {
            matches.sort(order(rule));
        }
        StringBuilder json = new StringBuilder("[");
        for (Market.Contract c : matches) {
            json.append(json.length() == 1 ? "" : ",").append("{\"conid\":").append(c.conid).append('}');
        }
        return json.append(']').toString();
    }

    /** No band chosen lets every price through; else the price must lie in one of them. */
    static boolean inBands(double price, List<String> chosen) {
        boolean any = false;
        for (Object[] band : BANDS) {
            if (chosen.contains(band[0])) {
                any = true;
                if (price >= (Double) band[2] && price < (Double) band[3]) {
                    return true;
                }
            }
        }
        return !any;
    }

    static Comparator<Market.Contract> order(String rule) {
        Comparator<Market.Contract> change = Comparator.comparingDouble(c -> (c.last - c.close) / c.close);
        switch (rule) {
            case "TOP_PERC_GAIN":
                return change.reversed();
            case "TOP_PERC_LOSE":
                return change;
            case "MOST_ACTIVE":
                return Comparator.comparingLong((Market.Contract c) -> c.volume).reversed();
            default:
                return Comparator.comparingDouble((Market.Contract c) -> c.last).reversed();
        }
    }
}
