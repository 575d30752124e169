/*
 * Stand-in for the trading back end (not the real service): the web apps' descriptor files that the
 * client downloads after login (a "JP" whose JSON has T "DL" and lists the files it holds, each with
 * its version). The stand-in knows webapps.json: the web apps whose pages it serves itself (Http, under
 * /webapp/<type>), without SSO but the hot news of a contract's details (lasthot), the carbon
 * offsets web app and the second flavour's web app (impact_dashboard, with its pages such as the
 * legal documents' disclosure below it), which sign on (Sso). A file is sent (JD) only when the client's version differs from the
 * stand-in's (the hash of its content); the other files named are answered by name and version alone.
 * The home web app's data (a "JP" to the web app type HOME): its handshake is acknowledged; the
 * session account's positions ("get_top_positions": each with its last price and market value, the
 * largest first) and the account's values ("get_accounts": cash and net liquidation) are computed from
 * the market, and go to the page (T "BT", P {action, data}); any other action is refused.
 * qd_sections.json lists the contract details sections it serves (SECTIONS, each a page of a web app
 * it serves), and a contract's quote names those of its security type as hot (HOT_SECTIONS); its tabs list
 * the widgets of the newer details screen's web sections (WIDGETS), and a contract's quote names the
 * widgets of each web section that its security type has (SECTIONS_BY_TAB: section code to a comma list);
 * columns.json lists the security types of the contracts that the market quotes and, for them, a column of each
 * market data field that its quotes carry (MARKET_DATA: its FIX tag, which is also the client's flag for it), the
 * first two numbered for the screener's tables; with -Dstandin.columns also the screener's instrument column
 * (Screeners.columns).
 * The markets web app's data (a "JP" to TWSWIDGETS): its handshake is acknowledged; the market's top movers
 * ("get_top_market_movers": stocks by the size of their change since the close), its stocks by traded volume
 * ("get_top_trade_volume") and its US options by traded volume ("get_top_us_options") are ranked from the
 * market and go to the page (T "BT", P {action, data {contracts}}); any other action (IPOs, crypto: the market
 * has none) is refused.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebApps {

    /** The web app types (melneno.RestWebAppName's code names) whose pages the stand-in serves. */
    static final List<String> TYPES = List.of("home", "fundamentals", "gt_forecasttrader", "gt_explore", "carbon_offset", "lasthot", "impact_dashboard");
    /** The web apps whose pages sign on through the SSO service (Sso): the contract details' hot news, the carbon offsets, the second flavour's web app. */
    static final List<String> SSO_TYPES = List.of("lasthot", "carbon_offset", "impact_dashboard");

    private static final Pattern FILE = Pattern.compile("\\{\"FN\":\"([^\"]+)\"(?:,\"FV\":\"([^\"]*)\")?\\}");

    private WebApps() {
    }

    static void download(Session s, Wire.Msg m, String json) {
        StringBuilder files = new StringBuilder();
        Matcher f = FILE.matcher(json);
        while (f.find()) {
            String name = f.group(1);
            String content = "webapps.json".equals(name) ? webapps(s.server.getPort()) : "qd_sections.json".equals(name) ? qdSections()
                    : "columns.json".equals(name) ? columns(s.server.market) : null;
            String version = content != null ? Integer.toHexString(content.hashCode()) : f.group(2);
            files.append(files.length() == 0 ? "" : ",").append("{\"FN\":\"").append(name).append("\",\"FV\":\"")
                    .append(version != null ? version : "").append('"');
            if (content != null && !version.equals(f.group(2))) {
                files.append(",\"JD\":\"").append(content.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            files.append('}');
        }
        StandInServer.log("web app descriptors: " + files);
        Wire.Msg r = s.reply(m, "JP");
        r.add(StandInServer.T.JSON_PAYLOAD, "{\"T\":\"DL\",\"P\":{\"FL\":[" + files + "]}}");
        s.send(r);
    }

    static void home(Session s, Wire.Msg m) {
        String json = m.get(StandInServer.T.DATA) != null ? m.get(StandInServer.T.DATA) : "{}";
        if ("HS".equals(s.jsonValue(json, "T"))) {
            s.send(Options.page(s, m, "{\"T\":\"HS\",\"P\":{}}"));
            return;
        }
        String action = s.jsonValue(json, "action");
        StringBuilder data = new StringBuilder();
        synchronized (s.server.market) {
            Market.Account a = s.server.market.account(s.account);
            if ("get_top_positions".equals(action)) {
                List<Map.Entry<Integer, double[]>> held = new ArrayList<>(a.positions.entrySet());
                held.sort(Comparator.comparingDouble(e -> -Math.abs(e.getValue()[0] * s.server.market.contract(e.getKey()).last)));
                for (Map.Entry<Integer, double[]> e : held) {
                    Market.Contract c = s.server.market.contract(e.getKey());
                    data.append(data.length() == 0 ? "" : ",").append("{\"conid\":").append(c.conid).append(",\"symbol\":\"").append(c.symbol)
                            .append("\",\"position\":\"").append(Market.fmt(e.getValue()[0])).append("\",\"last\":\"").append(Market.fmt(c.last))
                            .append("\",\"marketValue\":\"").append(Market.fmt(e.getValue()[0] * c.last)).append("\"}");
                }
                data.insert(0, "{\"acctId\":\"" + a.id + "\",\"positions\":[").append("]}");
            } else if ("get_accounts".equals(action)) {
                data.append("{\"accounts\":[{\"acctId\":\"").append(a.id).append("\",\"currency\":\"").append(a.currency)
                        .append("\",\"cash\":\"").append(Market.fmt(a.cash)).append("\",\"netLiquidation\":\"")
                        .append(Market.fmt(s.server.market.netLiquidation(a))).append("\"}]}");
            } else {
                s.refuse(m, "the stand-in's home page serves no action " + action);
                return;
            }
        }
        StandInServer.log("home page " + action + ": " + data);
        s.send(Options.page(s, m, "{\"T\":\"BT\",\"P\":{\"action\":\"" + action + "\",\"data\":" + data + "}}"));
    }

    static void markets(Session s, Wire.Msg m) {
        String json = m.get(StandInServer.T.DATA) != null ? m.get(StandInServer.T.DATA) : "{}";
        if ("HS".equals(s.jsonValue(json, "T"))) {
            s.send(Options.page(s, m, "{\"T\":\"HS\",\"P\":{}}"));
            return;
        }
        String action = s.jsonValue(json, "action");
        boolean movers = "get_top_market_movers".equals(action);
        String secType = movers || "get_top_trade_volume".equals(action) ? "STK" : "get_top_us_options".equals(action) ? "OPT" : null;
        if (secType == null) {
            s.refuse(m, "the stand-in's markets page serves no action " + action);
            return;
        }
        StringBuilder data = new StringBuilder();
        synchronized (s.server.market) {
            List<Market.Contract> ranked = new ArrayList<>();
            for (Market.Contract c : s.server.market.contracts.values()) {
                if (secType.equals(c.secType) && c.legs == null && "USD".equals(c.currency)) {
                    ranked.add(c);
                }
            }
            ranked.sort(Comparator.comparingDouble(c -> movers ? -Math.abs(c.last / c.close - 1) : -c.volume));
            for (Market.Contract c : ranked) {
                data.append(data.length() == 0 ? "" : ",").append("{\"conid\":").append(c.conid).append(",\"symbol\":\"").append(c.symbol)
                        .append("\",\"name\":\"").append(c.name).append("\",\"last\":\"").append(Market.price(c, c.last))
                        .append("\",\"change\":\"").append(Market.price(c, c.last - c.close)).append("\",\"changePercent\":\"")
                        .append(String.format(java.util.Locale.ROOT, "%.2f", (c.last / c.close - 1) * 100)).append("\",\"volume\":\"").append(c.volume).append("\"}");
            }
        }
        StandInServer.log("markets page " + action + ": " + data);
        s.send(Options.page(s, m, "{\"T\":\"BT\",\"P\":{\"action\":\"" + action + "\",\"data\":{\"contracts\":[" + data + "]}}}"));
    }

    /** The contract details sections (qd_sections.json: tag, web app type, name, page and "more" page) and the security types they cover. */
    static final String[][] SECTIONS = {{"fundamentals", "fundamentals", "Fundamentals", "summary", "more", "STK"}};

    /** Record field of the sections a contract's details show first (their tags, ";" between them). */
    static final int HOT_SECTIONS = 9336;

    /** The tags of the sections served for the contract's security type; null for none. */
    static String hotSections(Market.Contract c) {
        StringBuilder tags = new StringBuilder();
        for (String[] section : SECTIONS) {
            if (section[5].equals(c.secType)) {
                tags.append(tags.length() == 0 ? "" : ";").append(section[0]);
            }
        }
        return tags.length() > 0 ? tags.toString() : null;
    }

    /** The widgets of the newer details screen's web sections: section code, widget tag, caption, security type. */
    static final String[][] WIDGETS = {{"fundamentals_main", "key_ratios", "Key ratios", "STK"},
            {"fundamentals_main", "analyst_ratings", "Analyst ratings", "STK"}, {"fundamentals_main", "dividends", "Dividends", "STK"}};

    /** Record field of the web sections' widgets for the contract (JSON: section code to a comma list of widget tags). */
    static final int SECTIONS_BY_TAB = 9337;

    /** The widgets of each web section that the contract's security type has; null for none. */
    static String sectionsByTab(Market.Contract c) {
        java.util.Map<String, StringBuilder> tabs = new java.util.LinkedHashMap<>();
        for (String[] w : WIDGETS) {
            if (w[3].equals(c.secType)) {
                StringBuilder ids = tabs.computeIfAbsent(w[0], k -> new StringBuilder());
                ids.append(ids.length() == 0 ? "" : ",").append(w[1]);
            }
        }
        StringBuilder json = new StringBuilder();
        tabs.forEach((tab, ids) -> json.append(json.length() == 0 ? "{" : ",").append('"').append(tab).append("\":\"").append(ids).append('"'));
        return tabs.isEmpty() ? null : json.append('}').toString();
    }

    /** The market data columns of columns.json: id, name, the quotes' field (Session.quote). */
    static final Object[][] MARKET_DATA = {{"LAST", "Last", StandInServer.T.LAST}, {"CHANGE_PCT", "Change %", StandInServer.T.CHANGE_PCT},
            {"CHANGE", "Change", StandInServer.T.CHANGE}, {"BID", "Bid", StandInServer.T.BID}, {"ASK", "Ask", StandInServer.T.ASK},
            {"BID_SIZE", "Bid Size", StandInServer.T.BID_SIZE}, {"ASK_SIZE", "Ask Size", StandInServer.T.ASK_SIZE}, {"HIGH", "High", StandInServer.T.HIGH},
            {"LOW", "Low", StandInServer.T.LOW}, {"CLOSE", "Close", StandInServer.T.CLOSE}, {"VOLUME", "Volume", StandInServer.T.VOLUME}};

    static String columns(Market market) {
        Set<String> types = new TreeSet<>();
        synchronized (market) {
            market.contracts.values().forEach(c -> types.add('"' + c.secType + '"'));
        }
        StringBuilder json = new StringBuilder("{\"sec_types\":[").append(String.join(",", types)).append("],\"columns\":[");
        if (Boolean.getBoolean("standin.columns")) {
            json.append(Screeners.columns()).append(',');
        }
        for (int i = 0; i < MARKET_DATA.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(MARKET_DATA[i][0]).append('"').append(i < 2 ? ",\"num\":" + (i + 1) + ",\"hmds_id\":" + (i + 1) : "")
                    .append(",\"name\":\"").append(MARKET_DATA[i][1]).append("\",\"fields\":[{\"fix_tag\":").append(MARKET_DATA[i][2])
                    .append(",\"mkt_data_flag\":").append(MARKET_DATA[i][2]).append("}]}");
        }
        return json.append("]}").toString();
    }

    private static String qdSections() {
        StringBuilder list = new StringBuilder();
        for (String[] section : SECTIONS) {
            list.append(list.length() == 0 ? "" : ",").append("{\"tag\":\"").append(section[0]).append("\",\"type\":\"").append(section[1])
                    .append("\",\"name\":\"").append(section[2]).append("\",\"url\":\"").append(section[3]).append("\",\"more_url\":\"")
                    .append(section[4]).append("\"}");
        }
        java.util.Map<String, StringBuilder> tabs = new java.util.LinkedHashMap<>();
        for (String[] w : WIDGETS) {
            StringBuilder widgets = tabs.computeIfAbsent(w[0], k -> new StringBuilder());
            widgets.append(widgets.length() == 0 ? "" : ",").append("{\"caption\":\"").append(w[2]).append("\",\"tag\":\"").append(w[1]).append("\"}");
        }
        StringBuilder tabList = new StringBuilder();
        tabs.forEach((tab, widgets) -> tabList.append(tabList.length() == 0 ? "" : ",").append("{\"id\":\"").append(tab)
                .append("\",\"widgets\":[").append(widgets).append("]}"));
        return "{\"qd_sections\":[" + list + "],\"tabs\":[" + tabList + "]}";
    }

    private static String webapps(int port) {
        StringBuilder list = new StringBuilder();
        for (String type : TYPES) {
            list.append(list.length() == 0 ? "" : ",").append("{\"type\":\"").append(type).append("\",\"url\":\"http://127.0.0.1:")
                    .append(port).append("/webapp/").append(type).append("\",\"sso\":").append(SSO_TYPES.contains(type)).append('}');
        }
        return "{\"webapps\":[" + list + "]}";
    }
}
