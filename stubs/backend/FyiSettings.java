/*
 * Stand-in for the trading back end (not the real service): the settings of the FYI service.
 * The kinds of notices that Fyi.java sends (fills of the account, moves since the close), each
 * on until the user turns it off; a saved list of settings ("set_configuration_list", items with
 * config_type and config_enabled) is kept per user and decides which notices are sent.
 * The devices that notices go to ("delivery_prefs"): the devices holding a key of the user at the
 * key service (KeyService.java), each named from its uid, with the push address of the endpoint it
 * last reported, and on until the user turns it off or removes it ("set_delivery_prefs", items with
 * device_name and enabled; with replace_all, the devices left out are removed).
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

    static final Pattern DEVICE = Pattern.compile("\"device_name\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"enabled\"\\s*:\\s*(true|false)");

    /** What each user turned off or on, by kind code. */
    final Map<String, Map<String, Boolean>> settings = new ConcurrentHashMap<>();
    /** Each user's devices by name: "off" when turned off, "removed" when taken off the list. */
    final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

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

    static String deviceName(String uid) {
        return "Device " + uid.substring(0, Math.min(8, uid.length()));
    }

    /** The state of the user's device of that name: on, off or removed. */
    String device(String user, String name) {
        return devices.getOrDefault(user, Map.of()).getOrDefault(name, "on");
    }

    /** The user's devices, as the reply's "delivery_prefs". */
    String deliveryPrefs(String user, KeyService keys) {
        StringBuilder sb = new StringBuilder("[");
        for (String uid : keys.keys.getOrDefault(user, Map.of()).keySet()) {
            String name = deviceName(uid);
            String endpoint = keys.endpoints.getOrDefault(uid, "");
            if (!"removed".equals(device(user, name))) {
                sb.append(sb.length() > 1 ? "," : "").append("{\"device_name\":\"").append(name).append("\",\"enabled\":")
                        .append("on".equals(device(user, name))).append(",\"registration_id\":\"")
                        .append(endpoint.isEmpty() ? "" : "gcm://sdsa@" + endpoint).append("\"}");
            }
        }
        return sb.append(']').toString();
    }

    /** Keeps the devices of the request's items on or off; with replace_all, the user's others are removed. */
    void saveDeliveryPrefs(String user, String json, KeyService keys) {
        Map<String, String> mine = devices.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        java.util.Set<String> listed = new java.util.HashSet<>();
        Matcher m = DEVICE.matcher(json);
        while (m.find()) {
            listed.add(m.group(1));
            mine.put(m.group(1), Boolean.parseBoolean(m.group(2)) ? "on" : "off");
        }
        if (json.matches("(?s).*\"replace_all\"\\s*:\\s*true.*")) {
            for (String uid : keys.keys.getOrDefault(user, Map.of()).keySet()) {
                if (!listed.contains(deviceName(uid))) {
                    mine.put(deviceName(uid), "removed");
                }
            }
        }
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
