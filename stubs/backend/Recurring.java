/*
 * Stand-in for the trading back end (not the real service): recurring investments, on the HTTP side.
 * The page that the SSO reply of the action RECURR_INV leads to (/webapp/RECURR_INV?TOKEN=..., with the
 * conId that the app sends along, if any) signs on with the web token (Sso) and holds a form: the
 * contract (that conId, else a symbol of the market typed), an amount in the contract's currency and a
 * frequency picked; a posted form creates the investment for the account signed on and the page lists
 * the account's investments. The app's list (.../tws.proxy/recinv/recurringInvestment?custacctnumber=
 * A,B, signed on with the X-XYZAB / X-USERID headers) gives, for each account asked that the user signed
 * on holds, the account (eligible) with its investments: id, conid, amount, currency, CASH, frequency,
 * start (the day created), next run (the first after today at the frequency) and active.
 */
package backend;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class Recurring {

    /** The frequencies offered, with the months (or, negative, the days) between runs. */
    static final Map<String, Integer> FREQUENCIES = new java.util.LinkedHashMap<>(Map.of("DAILY", -1, "WEEKLY", -7, "BIWEEKLY", -14));

    static {
        FREQUENCIES.put("MONTHLY", 1);
        FREQUENCIES.put("QUARTERLY", 3);
    }

    final StandInServer server;
    /** The investments of each account: {id, user, conid, amount, frequency, start day}. */
    final Map<String, List<String[]>> byAccount = new ConcurrentHashMap<>();
    final AtomicInteger ids = new AtomicInteger();

    Recurring(StandInServer server) {
        this.server = server;
    }

    /** The reply to the page or the list request: {status, content type, body}. */
    String[] answer(String path, Map<String, String> headers, List<String[]> params) {
        String[] who = server.sso.signedOn(headers, params);
        if (who == null) {
            return new String[] {"401", "text/plain", "not signed on"};
        }
        if (path.endsWith("/recinv/recurringInvestment")) {
            StringBuilder json = new StringBuilder("[");
            String asked = Sso.param(params, "custacctnumber");
            for (String acct : (asked != null ? asked : "").split(",")) {
                if (!acct.equals(who[1])) {
                    continue; // an account the user signed on does not hold
                }
                json.append(json.length() > 1 ? "," : "").append("{\"custAcctNumber\":\"").append(acct).append("\",\"user\":\"")
                        .append(Http.jsonEsc(who[0])).append("\",\"isAcctEligible\":true,\"recurringInvestments\":[");
                String sep = "";
                for (String[] inv : investmentsOf(acct)) {
                    LocalDate start = LocalDate.parse(inv[5]);
                    json.append(sep).append(String.format(Locale.ROOT, "{\"recurringInvestmentId\":%s,\"conid\":%s,\"amount\":%s,\"currency\":\"%s\","
                            + "\"purchaseMethod\":\"CASH\",\"isAutoConvertFX\":false,\"frequency\":\"%s\",\"startDate\":%d,\"endDate\":null,"
                            + "\"deleteDate\":null,\"nextMaturityDate\":%d,\"isActive\":true,\"custAcctNumber\":\"%s\"}", inv[0], inv[2], inv[3],
                            server.market.contract(Integer.parseInt(inv[2])).currency, inv[4], millis(start), millis(nextRun(start, inv[4])), acct));
                    sep = ",";
                }
                json.append("]}");
            }
            StandInServer.log("recurring investments of " + who[0] + ": " + json);
            return new String[] {"200", "application/json; charset=utf-8", json.append(']').toString()};
        }
        String conid = Sso.param(params, "conId");
        String symbol = Sso.param(params, "symbol");
        String amount = Sso.param(params, "amount");
        String frequency = Sso.param(params, "frequency");
        List<Market.Contract> found = conid != null ? List.of(server.market.contract(Integer.parseInt(conid)))
                : server.market.search(symbol).stream().filter(c -> c.symbol.equalsIgnoreCase(symbol)).toList();
        String note = "";
        if (amount != null && frequency != null) {
            if (found.isEmpty() || !amount.matches("[0-9]+(\\.[0-9]{1,2})?") || Double.parseDouble(amount) <= 0 || !FREQUENCIES.containsKey(frequency)) {
                note = "Not created: give a symbol of the market, an amount above zero and a frequency.";
            } else {
                String[] inv = {Integer.toString(ids.incrementAndGet()), who[0], Integer.toString(found.get(0).conid), amount, frequency,
                        LocalDate.now(ZoneOffset.UTC).toString()};
                investmentsOf(who[1]).add(inv);
                note = "Created: " + amount + " " + found.get(0).currency + " of " + found.get(0).symbol + ", " + frequency.toLowerCase(Locale.ROOT) + ".";
                StandInServer.log("recurring investment of " + who[0] + " (" + who[1] + "): " + String.join(" ", inv));
            }
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Recurring investment</title></head><body>"
                + "<h1>Recurring investment</h1><p>signed on as ").append(Http.esc(who[0])).append(" (account ").append(who[1]).append(")</p><p>")
                .append(Http.esc(note)).append("</p><form method=\"post\">");
        page.append(conid != null ? "<p>" + Http.esc(found.get(0).symbol) + "</p>" : "<label>Symbol <input name=\"symbol\"></label>")
                .append("<label>Amount <input name=\"amount\" inputmode=\"decimal\"></label><label>Frequency <select name=\"frequency\">");
        FREQUENCIES.keySet().forEach(f -> page.append("<option>").append(f).append("</option>"));
        page.append("</select></label><button>Create</button></form><ul>");
        for (String[] inv : investmentsOf(who[1])) {
            page.append("<li>").append(Http.esc(server.market.contract(Integer.parseInt(inv[2])).symbol)).append(' ').append(inv[3]).append(' ')
                    .append(inv[4]).append("</li>");
        }
        return new String[] {"200", "text/html; charset=utf-8", page.append("</ul></body></html>").toString()};
    }

    List<String[]> investmentsOf(String account) {
        return byAccount.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>());
    }

    /** The first run after today of an investment started on the day at the frequency. */
    static LocalDate nextRun(LocalDate start, String frequency) {
        int step = FREQUENCIES.get(frequency);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate next = start;
        for (int n = 1; !next.isAfter(today); n++) {
            next = step < 0 ? start.plusDays((long) -step * n) : start.plusMonths((long) step * n);
        }
        return next;
    }

    static long millis(LocalDate day) {
        return day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
