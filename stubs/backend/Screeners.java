/*
 * Stand-in for the trading back end (not the real service): the screener web service of the REST
 * API (HTTP under /tws.proxy/screener/, the address of the session's rest_api link), signed on with
 * the web token of the SSO service (X-XYZAB / X-USERID, Sso). It describes one asset class, the
 * stand-in's US stocks (selector STK.US), with two criteria, the price and the change since the
 * close, and one predefined category of scanners that order the stocks by their change or price.
 * A run (run) lists the stocks of the market at that moment whose price and change lie within the
 * run's filters (code ...Above / ...Below), ordered by its scanner; a histogram counts them per band
 * of the criterion's values, its chart bounds their lowest and highest. The user's screeners (saved) are kept per user: a POST creates one, a
 * GET lists them or (with id) gives one, a PUT (id) changes it, a DELETE (id) drops it.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Screeners {

    static final String SELECTOR = "STK.US";
    static final String LOCATION = "STK.US.MAJOR";
    /** The criteria: id, filter code (its values: code + Above / Below), market data column number. */
    static final String[][] CRITERIA = {{"Price", "price", "1"}, {"Change %", "changePerc", "2"}};
    /** The scanners that order the stocks by a column (its number), ascending and descending: a table's column sorts by them. */
    static final String[][] SORTS = {{"1", "LOW_PRICE", "HIGH_PRICE"}, {"2", "TOP_PERC_LOSE", "TOP_PERC_GAIN"}};

    /**
     * The columns that the screener's tables show (columns.json, with -Dstandin.columns): the
     * instrument, the last price and the change since the close, each with the market data field
     * that the stand-in's quotes carry.
     */
    static String columns() {
        return "{\"columns\":[{\"id\":\"INSTRUMENT\",\"num\":0,\"hmds_id\":0,\"name\":\"Instrument\",\"fields\":[{\"fix_tag\":55}]},"
                + "{\"id\":\"LAST\",\"num\":1,\"hmds_id\":1,\"name\":\"Last\",\"fields\":[{\"fix_tag\":" + StandInServer.T.LAST + "}]},"
                + "{\"id\":\"CHANGE_PCT\",\"num\":2,\"hmds_id\":2,\"name\":\"Change %\",\"fields\":[{\"fix_tag\":" + StandInServer.T.CHANGE_PCT + "}]}]}";
    }

    final StandInServer server;
    /** The saved screeners of each user: id to its JSON (with id, name and hash). */
    public final Map<String, Map<String, String>> saved = new ConcurrentHashMap<>();

    Screeners(StandInServer server) {
        this.server = server;
    }

    /** The reply {code, JSON} to one request of the service (path after /tws.proxy/screener/). */
    String[] answer(String method, String path, String[] who, List<String[]> params, String body) {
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

    static String predefined() {
        return "{\"categories\":[{\"name\":\"Stocks\",\"scanners\":["
                + scanner("Top % gainers", 2, "TOP_PERC_LOSE", "TOP_PERC_GAIN", false) + ","
                + scanner("Highest price", 1, "LOW_PRICE", "HIGH_PRICE", false) + "]}],"
                + "\"sectors\":[],\"themes\":[],\"sector_filter_code\":\"industry\",\"theme_filter_code\":\"theme\"}";
    }

    private static String scanner(String name, int column, String asc, String desc, boolean useAsc) {
        return "{\"name\":\"" + name + "\",\"selector\":\"" + SELECTOR + "\",\"locations\":[\"" + LOCATION + "\"],\"columns\":[{\"id\":" + column
                + ",\"scanner_asc\":\"" + asc + "\",\"scanner_desc\":\"" + desc + "\",\"use_asc\":" + useAsc + "}],\"display_filters\":[]}";
    }

    static String metadata() {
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
        return "{\"scanners\":[" + scanners + "],"
                + "\"filter_groups\":[\"Price and change\"],\"filters\":[" + filters + "],"
                + "\"asset_classes\":[{\"selector\":\"" + SELECTOR + "\",\"asset_class\":\"STK\",\"asset_class_name\":\"Stocks\",\"region\":\"US\","
                + "\"region_name\":\"United States\",\"filters\":[" + ids + "],\"scanners\":[" + scannerIds + "],"
                + "\"locations\":[{\"id\":\"" + LOCATION + "\",\"name\":\"US major exchanges\"}],\"has_factors\":false,\"default_scanner\":\"TOP_PERC_GAIN\"}],"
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

    /** The stocks (not the ETF) whose price and change lie within the filters of the request. */
    List<Market.Contract> matches(String body) {
        List<Market.Contract> matches = new ArrayList<>();
        synchronized (server.market) {
            for (Market.Contract c : server.market.contracts.values()) {
                if ("STK".equals(c.secType) && !c.name.contains(" ETF") && !c.name.startsWith("STAND-IN") && passes(c, body)) {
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
