/*
 * Stand-in for the trading back end (not the real service): the FYI (notifications) service.
 * Requests come as message "FY" with a JSON body (jsonData); the reply carries JSON the same way.
 * The notifications of a user are computed from the stand-in's market at each request: one notice
 * for each fill of the user's account (its execution id and time), and one for each listed
 * contract with its move from the previous close, as first seen when the user first asked.
 * Settings are those of FyiSettings.java, which decide the kinds sent, and the devices they go to;
 * a subscription started for given message ids (a notice opened) marks them read for the user;
 * other requests are acknowledged.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Fyi {

    static final int JSON_DATA = 10281;
    static final Pattern SUBTYPE = Pattern.compile("\"subtype\"\\s*:\\s*\"([a-z_]+)\"");
    static final Pattern MESSAGE_IDS = Pattern.compile("\"message_ids\"\\s*:\\s*\\[([^\\]]*)\\]");
    static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

    /** One notification of a user. */
    static final class Notice {
        final String id;
        final String title;
        final String content;
        final long date;

        Notice(String id, String title, String content, long date) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.date = date;
        }
    }

    final Market market;
    final FyiSettings settings = new FyiSettings();
    /** The move notices of each user, made when the user first asked. */
    final Map<String, List<Notice>> moves = new ConcurrentHashMap<>();
    /** The notices last sent to each user. */
    final Map<String, List<Notice>> notices = new ConcurrentHashMap<>();
    /** The ids of the notices each user has read. */
    final Map<String, Set<String>> read = new ConcurrentHashMap<>();

    Fyi(Market market) {
        this.market = market;
    }

    Wire.Msg answer(Session s, Wire.Msg m) {
        String json = m.get(JSON_DATA);
        Matcher sub = SUBTYPE.matcher(json == null ? "" : json);
        String subtype = sub.find() ? sub.group(1) : "";
        String body;
        switch (subtype) {
            case "start_subscription":
                Matcher ids = MESSAGE_IDS.matcher(json);
                if (ids.find()) {
                    Matcher id = QUOTED.matcher(ids.group(1));
                    while (id.find()) {
                        read.computeIfAbsent(s.user, u -> ConcurrentHashMap.newKeySet()).add(id.group(1));
                    }
                }
                // falls through: the reply lists the notices
            case "get_more_notifications":
                body = "{\"code\":0,\"more\":false,\"notifications\":" + list(noticesOf(s.user, s.account), read.getOrDefault(s.user, Set.of())) + "}";
                break;
            case "meta_configuration":
            case "user_configuration":
                body = "{\"code\":0,\"configurations\":" + settings.configurations(s.user) + "}";
                break;
            case "set_configuration_list":
                settings.save(s.user, json);
                body = "{\"code\":0}";
                break;
            case "delivery_prefs":
                body = "{\"code\":0,\"delivery_prefs\":" + settings.deliveryPrefs(s.user, s.server.keyService) + "}";
                break;
            case "set_delivery_prefs":
                settings.saveDeliveryPrefs(s.user, json, s.server.keyService);
                body = "{\"code\":0}";
                break;
            default:
                body = "{\"code\":0}";
        }
        Wire.Msg r = s.reply(m, "FY");
        r.add(JSON_DATA, body);
        return r;
    }

    /** The user's notices, newest first: the fills of the account, then the moves since the close. */
    List<Notice> noticesOf(String user, String account) {
        List<Notice> list = new ArrayList<>();
        synchronized (market) {
            for (int i = market.executions.size() - 1; i >= 0; i--) {
                Market.Execution e = market.executions.get(i);
                if (e.order.account.equals(account) && settings.enabled(user, "FL")) {
                    list.add(new Notice("fill-" + e.id, "Order filled: " + e.order.side + " " + Market.fmt(e.quantity) + " " + e.order.contract.symbol,
                            e.order.side + " " + Market.fmt(e.quantity) + " " + e.order.contract.symbol + " @ "
                                    + Market.price(e.order.contract, e.price) + ", order " + e.order.id + ".", e.time));
                }
            }
        }
        list.addAll(!settings.enabled(user, "PM") ? List.of() : moves.computeIfAbsent(user, u -> {
            List<Notice> made = new ArrayList<>();
            long now = System.currentTimeMillis();
            synchronized (market) {
                for (Market.Contract c : market.contracts.values()) {
                    synchronized (c) {
                        if (c.close > 0) {
                            double pct = (c.last - c.close) / c.close * 100;
                            made.add(new Notice("move-" + c.conid + "-" + now, String.format(Locale.US, "%s moved %+.2f%%", c.symbol, pct),
                                    String.format(Locale.US, "%s (%s) trades at %s, previous close %s.", c.symbol, c.name,
                                            Market.price(c, c.last), Market.price(c, c.close)), now));
                        }
                    }
                }
            }
            return made;
        }));
        notices.put(user, list);
        return list;
    }

    /** The titles of the user's notices, newest first. */
    List<String> titles(String user) {
        List<String> t = new ArrayList<>();
        for (Notice n : notices.getOrDefault(user, new ArrayList<>())) {
            t.add(n.title);
        }
        return t;
    }

    static String list(List<Notice> list, Set<String> read) {
        StringBuilder sb = new StringBuilder("[");
        for (Notice n : list) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"id\":\"").append(n.id).append("\",\"read\":").append(read.contains(n.id)).append(",\"title\":\"")
                    .append(n.title).append("\",\"content\":\"").append(n.content).append("\",\"date\":").append(n.date)
                    .append(",\"html\":false}");
        }
        return sb.append(']').toString();
    }
}
