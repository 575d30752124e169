/*
 * Stand-in for the trading back end (not the real service): the screener web service of the REST
 * API (HTTP under /tws.proxy/screener/, the address of the session's rest_api link), signed on with
 * the web token of the SSO service (X-XYZAB / X-USERID, Sso). It describes an asset class of each
 * region, the stand-in's stocks there (selector STK.US, STK.EU: the stocks that trade in its currency;
 * the second region's stocks are listed in the market when the service first describes them), each
 * region's locations its major exchanges and under them the exchanges of its stocks, with two
 * criteria, the price and the change since the close, and one predefined category of scanners that
 * order the stocks by their change or price, with its industries and themes items: the sectors with
 * their industries and the theme groups with their themes, those of the market's stocks. A run (run)
 * lists the stocks of the market at that moment of the run's selector and locations whose price and
 * change lie within the run's filters (code ...Above / ...Below) and whose sector or industry, and
 * theme, is one of the filter's (codes industry, theme), ordered by its scanner; a histogram counts them per band
 * of the criterion's values, its chart bounds their lowest and highest. The user's screeners (saved) are kept per user: a POST creates one, a
 * GET lists them or (with id) gives one, a PUT (id) changes it, a DELETE (id) drops it.
 */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Screeners {

    static final String SELECTOR = "STK.US";
    static final String LOCATION = "STK.US.MAJOR";
    /** The criteria: id, filter code (its values: code + Above / Below), market data column number. */
    static final String[][] CRITERIA = {{"Price", "price", "1"}, {"Change %", "changePerc", "2"}};
    /** The filter codes of a sector or industry and of a theme (values separated by commas). */
    static final String INDUSTRY = "industry";
    static final String THEME = "theme";
    /** The regions: code, name, the currency that their stocks trade in. */
    static final String[][] REGIONS = {{"US", "United States", "USD"}, {"EU", "Europe", "EUR"}};
    /** The second region's stocks: conid, symbol, name, exchange, price (EUR). */
    static final Object[][] EUROPE = {{90000001, "SAP", "SAP SE", "IBIS", 180.0}, {90000002, "ASML", "ASML HOLDING NV", "AEB", 650.0}};
    /** The scanners that order the stocks by a column (its number), ascending and descending: a table's column sorts by them. */
    static final String[][] SORTS = {{"1", "LOW_PRICE", "HIGH_PRICE"}, {"2", "TOP_PERC_LOSE", "TOP_PERC_GAIN"}};

    /**
     * The column of the screener's tables that columns.json adds to the market data columns with -Dstandin.columns
     * (WebApps.columns, whose first two, the last price and the change since the close, the tables show too): the
     * instrument.
     */
    static String columns() {
        return "{\"id\":\"INSTRUMENT\",\"num\":0,\"hmds_id\":0,\"name\":\"Instrument\",\"fields\":[{\"fix_tag\":55}]}";
    }

    final StandInServer server;
    /** The saved screeners of each user: id to its JSON (with id, name and hash). */
    public final Map<String, Map<String, String>> saved = new ConcurrentHashMap<>();
    /** The requests received: method and path (after /tws.proxy/screener/) to their count. */
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();

    Screeners(StandInServer server) {
        this.server = server;
    }

    /** The reply {code, JSON} to one request of the service (path after /tws.proxy/screener/). */
    String[] answer(String method, String path, String[] who, List<String[]> params, String body) {
        requests.merge(method + " " + path, 1, Integer::sum);
        if (who == null) {
            return new String[] {"401", "{\"error\":\"not signed on\"}"};
        }
        switch (path) {
            case "predefined":
                return ok(predefined());
            case "metadata":
                return ok(metadata());
            case "run":
                return ok(run(body));
            case "histogram":
                return ok(histogram(body));
            case "saved":
                return saved(method, who[0], Sso.param(params, "id"), body);
            default:
                return new String[] {"404", "{\"error\":\"no screener service " + path + "\"}"};
        }
    }

    private static String[] ok(String json) {
        return new String[] {"200", json};
    }

    String predefined() {
        Map<String, Set<String>> industries = new TreeMap<>();
        Map<String, Set<String>> themes = new TreeMap<>();
        for (Market.Contract c : matches("")) {
            if (c.sector != null) {
                industries.computeIfAbsent(c.sector, s -> new TreeSet<>()).add(c.industry);
                themes.computeIfAbsent(c.sector, s -> new TreeSet<>()).add(c.theme);
            }
        }
        StringBuilder sectors = new StringBuilder();
        StringBuilder groups = new StringBuilder();
        for (String sector : industries.keySet()) {
            sectors.append(sectors.length() == 0 ? "" : ",").append("{\"name\":\"").append(sector).append("\",\"value\":\"").append(sector)
                    .append("\",\"industries\":[").append(named(industries.get(sector))).append("]}");
            groups.append(groups.length() == 0 ? "" : ",").append("{\"group_name\":\"").append(sector).append("\",\"themes\":[")
                    .append(named(themes.get(sector))).append("]}");
        }
        return "{\"categories\":[{\"name\":\"Stocks\",\"scanners\":["
                + scanner("Top % gainers", 2, "TOP_PERC_LOSE", "TOP_PERC_GAIN", false) + ","
                + scanner("Highest price", 1, "LOW_PRICE", "HIGH_PRICE", false) + "],"
                + "\"more_sectors\":" + scanner("Industries", 2, "TOP_PERC_LOSE", "TOP_PERC_GAIN", false) + ","
                + "\"more_themes\":" + scanner("Themes", 2, "TOP_PERC_LOSE", "TOP_PERC_GAIN", false) + "}],"
                + "\"sectors\":[" + sectors + "],\"themes\":[" + groups + "],\"sector_filter_code\":\"" + INDUSTRY + "\",\"theme_filter_code\":\"" + THEME + "\"}";
    }

    /** The names as options whose value is the name. */
    private static String named(Set<String> names) {
        StringBuilder json = new StringBuilder();
        for (String name : names) {
            json.append(json.length() == 0 ? "" : ",").append("{\"name\":\"").append(name).append("\",\"value\":\"").append(name).append("\"}");
        }
        return json.toString();
    }

    private static String scanner(String name, int column, String asc, String desc, boolean useAsc) {
        return "{\"name\":\"" + name + "\",\"selector\":\"" + SELECTOR + "\",\"locations\":[\"" + LOCATION + "\"],\"columns\":[{\"id\":" + column
                + ",\"scanner_asc\":\"" + asc + "\",\"scanner_desc\":\"" + desc + "\",\"use_asc\":" + useAsc + "}],\"display_filters\":[]}";
    }

    String metadata() {
        synchronized (server.market) {
            for (Object[] s : EUROPE) {
                server.market.contracts.computeIfAbsent((Integer) s[0], id -> new Market.Contract(id, (String) s[1], (String) s[2], "STK", (String) s[3], "EUR", (Double) s[4]));
            }
        }
        StringBuilder filters = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        for (String[] c : CRITERIA) {
            filters.append(filters.length() == 0 ? "" : ",").append("{\"id\":\"").append(c[0]).append("\",\"group_name\":\"Price and change\",")
                    .append("\"type\":\"range\",\"code\":\"").append(c[1]).append("Above\",\"code2\":\"").append(c[1])
                    .append("Below\",\"histogram\":\"").append(c[1]).append("\",\"validation\":\"double\",\"columns\":[{\"id\":").append(c[2]).append(sorts(c[2])).append("}]}");
            ids.append(ids.length() == 0 ? "" : ",").append('"').append(c[0]).append('"');
        }
        StringBuilder scanners = new StringBuilder();
        StringBuilder scannerIds = new StringBuilder();
        for (String[] sort : SORTS) {
            for (String scanner : new String[] {sort[1], sort[2]}) {
                scanners.append(scanners.length() == 0 ? "" : ",").append("{\"id\":\"").append(scanner).append("\",\"columns\":[{\"id\":").append(sort[0]).append("}]}");
                scannerIds.append(scannerIds.length() == 0 ? "" : ",").append('"').append(scanner).append('"');
            }
        }
        StringBuilder classes = new StringBuilder();
        for (String[] r : REGIONS) {
            StringBuilder exchanges = new StringBuilder();
            for (String exchange : new java.util.TreeSet<>(matches("{\"selector\":\"STK." + r[0] + "\"}").stream().map(c -> c.exchange).toList())) {
                exchanges.append(exchanges.length() == 0 ? "" : ",").append("{\"id\":\"STK.").append(r[0]).append(".MAJOR.").append(exchange).append("\",\"name\":\"").append(exchange).append("\"}");
            }
            classes.append(classes.length() == 0 ? "" : ",").append("{\"selector\":\"STK.").append(r[0]).append("\",\"asset_class\":\"STK\",\"asset_class_name\":\"Stocks\",\"region\":\"")
                    .append(r[0]).append("\",\"region_name\":\"").append(r[1]).append("\",\"filters\":[").append(ids).append("],\"scanners\":[").append(scannerIds).append("],")
                    .append("\"locations\":[{\"id\":\"STK.").append(r[0]).append(".MAJOR\",\"name\":\"").append(r[0]).append(" major exchanges\",\"locations\":[").append(exchanges)
                    .append("]}],\"has_factors\":false,\"default_scanner\":\"TOP_PERC_GAIN\"}");
        }
        return "{\"scanners\":[" + scanners + "],"
                + "\"filter_groups\":[\"Price and change\"],\"filters\":[" + filters + "],\"asset_classes\":[" + classes + "],"
                + "\"default_columns\":[{\"asset_class\":\"STK\",\"head\":[{\"id\":1}],\"tail\":[{\"id\":2}]}]}";
    }

    /** The scanners that order by the column, as its metadata names them. */
    static String sorts(String column) {
        for (String[] sort : SORTS) {
            if (sort[0].equals(column)) {
                return ",\"scanner_asc\":\"" + sort[1] + "\",\"scanner_desc\":\"" + sort[2] + "\"";
            }
        }
        return "";
    }

    private static final Pattern FILTER = Pattern.compile("\\{\"code\":\"([^\"]+)\",\"value\":\"([^\"]*)\"\\}");

    private static final Pattern LOCATIONS = Pattern.compile("\"locations\":\\[([^\\]]*)\\]");

    /** The stocks (not the ETF) of the request's selector (all without one) in one of its locations (all without any) whose price and change lie within its filters. */
    List<Market.Contract> matches(String body) {
        List<Market.Contract> matches = new ArrayList<>();
        String selector = value(body, "selector");
        Matcher in = LOCATIONS.matcher(body);
        List<String> locations = in.find() ? Pattern.compile("\"([^\"]+)\"").matcher(in.group(1)).results().map(m -> m.group(1)).toList() : List.of();
        synchronized (server.market) {
            for (Market.Contract c : server.market.contracts.values()) {
                String region = java.util.Arrays.stream(REGIONS).filter(r -> r[2].equals(c.currency)).map(r -> r[0]).findFirst().orElse("");
                if ("STK".equals(c.secType) && !c.name.contains(" ETF") && !c.name.startsWith("STAND-IN") && passes(c, body) && (selector == null || selector.equals("STK." + region))
                        && (locations.isEmpty() || locations.stream().anyMatch(("STK." + region + ".MAJOR." + c.exchange)::startsWith))) {
                    matches.add(c);
                }
            }
        }
        return matches;
    }

    static double value(Market.Contract c, String criterion) {
        return "price".equals(criterion) ? c.last : (c.last - c.close) / c.close * 100;
    }

    static boolean passes(Market.Contract c, String body) {
        Matcher f = FILTER.matcher(body);
        while (f.find()) {
            List<String> values = Arrays.asList(f.group(2).split(","));
            if (f.group(1).equals(INDUSTRY) && !values.contains(c.sector) && !values.contains(c.industry)
                    || f.group(1).equals(THEME) && !values.contains(c.theme)) {
                return false;
            }
            for (String[] criterion : CRITERIA) {
                double v = value(c, criterion[1]);
                try {
                    if (f.group(1).equals(criterion[1] + "Above") && v < Double.parseDouble(f.group(2))
                            || f.group(1).equals(criterion[1] + "Below") && v > Double.parseDouble(f.group(2))) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    // a value that is no number limits nothing
                }
            }
        }
        return true;
    }

    String run(String body) {
        List<Market.Contract> matches = matches(body);
        String scanner = String.valueOf(value(body, "scanner"));
        Comparator<Market.Contract> order = Comparator.comparingDouble(c -> value(c, scanner.contains("PRICE") ? "price" : "changePerc"));
        matches.sort(scanner.endsWith("GAIN") || scanner.startsWith("HIGH") ? order.reversed() : order);
        StringBuilder json = new StringBuilder();
        for (Market.Contract c : matches) {
            json.append(json.length() == 0 ? "" : ",").append("{\"conid\":").append(c.conid).append('}');
        }
        StandInServer.log("screener run " + scanner + " " + FILTER.matcher(body).results().map(java.util.regex.MatchResult::group).toList() + ": " + json);
        return "{\"total\":" + matches.size() + ",\"instruments\":[" + json + "]}";
    }

    /** The matches counted in four bands of the criterion's values between their lowest and highest. */
    String histogram(String body) {
        String criterion = value(body, "histogram");
        List<Market.Contract> all = matches(body.replaceAll(",?\\{\"code\":\"" + criterion + "(Above|Below)\",\"value\":\"[^\"]*\"\\}", ""));
        List<Market.Contract> filtered = matches(body);
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        for (Market.Contract c : all) {
            lo = Math.min(lo, value(c, criterion));
            hi = Math.max(hi, value(c, criterion));
        }
        StringBuilder metric = new StringBuilder();
        StringBuilder count = new StringBuilder();
        StringBuilder inFilter = new StringBuilder();
        int bands = all.isEmpty() ? 0 : 4;
        double step = (hi - lo) / 4 == 0 ? 1 : (hi - lo) / 4;
        for (int i = 0; i < bands; i++) {
            double from = lo + i * step;
            int n = 0;
            int m = 0;
            for (Market.Contract c : all) {
                double v = value(c, criterion);
                if (v >= from && (v < from + step || i == bands - 1)) {
                    n++;
                    m += filtered.contains(c) ? 1 : 0;
                }
            }
            String sep = i == 0 ? "" : ",";
            metric.append(sep).append(Market.fmt(from));
            count.append(sep).append(n);
            inFilter.append(sep).append(m);
        }
        long expires = System.currentTimeMillis() / 1000 + 60;
        String bounds = all.isEmpty() ? "" : ",\"chart_start\":" + Market.fmt(lo) + ",\"chart_end\":" + Market.fmt(hi);
        return "{\"total\":" + all.size() + bounds + ",\"expires\":" + expires + ",\"metric\":[" + metric + "],\"count\":[" + count + "],\"filtered\":["
                + inFilter + "],\"filtered_total\":" + filtered.size() + "}";
    }

    private String[] saved(String method, String user, String id, String body) {
        Map<String, String> mine = saved.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        switch (method) {
            case "POST":
            case "PUT": {
                String key = "POST".equals(method) ? "S" + (mine.keySet().stream().mapToInt(k -> Integer.parseInt(k.substring(1))).max().orElse(0) + 1) : id;
                if (key == null || ("PUT".equals(method) && !mine.containsKey(key))) {
                    return new String[] {"404", "{\"error\":\"no screener " + id + "\"}"};
                }
                long hash = body.hashCode() & 0xffffffffL;
                mine.put(key, "{\"id\":\"" + key + "\",\"hash\":" + hash + "," + body.trim().substring(1));
                StandInServer.log("screener " + method + " " + key + " of " + user + ": " + body);
                return ok("{\"id\":\"" + key + "\",\"hash\":" + hash + "}");
            }
            case "DELETE": // idempotent: a screener that is gone already is no error
                mine.remove(String.valueOf(id));
                return ok("{\"hash\":" + (String.valueOf(mine.values()).hashCode() & 0xffffffffL) + "}");
            default:
                if (id != null) {
                    return mine.containsKey(id) ? ok(mine.get(id)) : new String[] {"404", "{\"error\":\"no screener " + id + "\"}"};
                }
                StringBuilder list = new StringBuilder();
                for (String s : mine.values()) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(value(s, "id")).append("\",\"name\":\"")
                            .append(value(s, "name")).append("\",\"hash\":").append(value(s, "hash")).append('}');
                }
                return ok("{\"scanners\":[" + list + "]}");
        }
    }

    static String value(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.eE+]+)").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }
}
