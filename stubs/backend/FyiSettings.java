/*
 * Stand-in for the trading back end (not the real service): the settings of the FYI service.
 * The kinds of notices that Fyi.java sends (fills of the account, moves since the close), each
 * on until the user turns it off; a saved list of settings ("set_configuration_list", items with
 * config_type and config_enabled) is kept per user and decides which notices are sent.
 */
package backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FyiSettings {

    static final Pattern ITEM = Pattern.compile("\"config_type\"\\s*:\\s*\"(\\w+)\"[^}]*?\"config_enabled\"\\s*:\\s*(true|false)"
            + "|\"config_enabled\"\\s*:\\s*(true|false)[^}]*?\"config_type\"\\s*:\\s*\"(\\w+)\"");
    /** The kinds of notices: code, name, description. */
    static final String[][] KINDS = {
            {"FL", "Order fills", "A notice for each fill of the account's orders"},
            {"PM", "Price moves", "A notice for each contract's move since the previous close"}};

    /** What each user turned off or on, by kind code. */
    final Map<String, Map<String, Boolean>> settings = new ConcurrentHashMap<>();

    boolean enabled(String user, String code) {
        return settings.getOrDefault(user, Map.of()).getOrDefault(code, true);
    }

    /** The kinds with the user's settings, as the reply's "configurations". */
    String configurations(String user) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] k : KINDS) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"config_type\":\"").append(k[0]).append("\",\"name\":\"").append(k[1])
                    .append("\",\"description\":\"").append(k[2]).append("\",\"editable\":true,\"config_enabled\":")
                    .append(enabled(user, k[0])).append('}');
        }
        return sb.append(']').toString();
    }

    /** Keeps the settings of the request's items; the count of kept items. */
    int save(String user, String json) {
        Map<String, Boolean> mine = settings.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        Matcher m = ITEM.matcher(json);
        int n = 0;
        while (m.find()) {
            String code = m.group(1) != null ? m.group(1) : m.group(4);
            mine.put(code, Boolean.parseBoolean(m.group(2) != null ? m.group(2) : m.group(3)));
            n++;
        }
        return n;
    }
}
