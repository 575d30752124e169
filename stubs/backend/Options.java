/*
 * Stand-in for the trading back end (not the real service): option chains. Requests come as
 * message "OD" (the client's PerfRequest) with a request type: "E" the exchanges and expirations
 * of an underlying, "C" the strikes of one expiration with their call and put contracts. The
 * expirations are the next Fridays from today (the third of a month is the regular, monthly one);
 * the strikes lie around the underlying's current price at a step that suits it. Each option is a
 * contract of the stand-in's market (quotes, details and orders as any other), named by its
 * underlying, expiration, strike and side, priced when first listed by the Black-Scholes formula
 * from the underlying's price; its quote tells the days to its expiration. The classic flavour's chain is a web app: its handshake ("JP" to
 * the web app type COMBO, T "HS" with the underlying under CMB) is acknowledged, and the chain of
 * that underlying goes to the page (T "BT"): the expirations, and the strikes of the first with
 * their calls and puts and the quotes of each. The exercise web app ("JP" to the type EXERCISE): its
 * handshake names the option (CEX), and the page gets the account's position in it (T "BT"); the
 * user's input (data: type exercise or lapse, conidEx, quantity) is carried out on the book (an
 * exercised call buys, a put sells 100 of the underlying a contract at the strike) and its result
 * goes to the page (T "BT"); a quantity above the position is refused with a prompt (T "PR").
 */
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.Objects;

final class Options {

    static final int REQUEST_TYPE = 10510;
    static final int SYMBOL = 10608;
    static final int REQUEST_EXCHANGE = 10507;
    static final int EXPIRATION_ID = 10194;
    static final int JSON_DATA = 10281;
    static final int SUCCESS_FLAG = 10605;
    static final int MESSAGE_TEXT = 10342;
    static final int MULTIPLIER = 10355;
    static final int CONTRACT_DESCRIPTION = 10106;
    static final int EXPIRY = 10198;
    /** The calendar days left to an option's expiration (a quote's MarketDataField 60). */
    static final int DAYS_TO_EXPIRY = 60;
    static final int EXPIRATIONS = 6;
    static final int STRIKES_EACH_SIDE = 7;
    static final double VOLATILITY = 0.30;
    static final int REQUEST_KEY = 10503;
    static final int WEB_APP_NAME = 10689;
    static final DateTimeFormatter ID_DATE = DateTimeFormatter.BASIC_ISO_DATE;
    static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("MMM d ''yy", Locale.ROOT);

    private Options() {
    }

    /** "OD": the reply of the request type, or a refusal that the client shows. */
    static Wire.Msg answer(Session s, Wire.Msg m) {
        Market market = s.server.market;
        String type = String.valueOf(m.get(REQUEST_TYPE));
        Wire.Msg r = s.reply(m, "OD");
        String json = null;
        String error;
        if ("E".equals(type)) {
            Market.Contract under = underlying(market, m.get(SYMBOL));
            String exchange = m.get(REQUEST_EXCHANGE);
            error = under == null ? "no underlying " + m.get(SYMBOL) : null;
            json = under == null ? null : expirations(under, exchange == null || exchange.isEmpty() ? "SMART" : exchange);
        } else if ("C".equals(type)) {
            String[] id = String.valueOf(m.get(EXPIRATION_ID)).split(":");
            Market.Contract under = id.length == 3 ? market.contract(StandInServer.conidOf(id[0])) : null;
            error = under == null ? "no expiration " + m.get(EXPIRATION_ID) : null;
            json = under == null ? null : strikes(market, under, LocalDate.parse(id[1], ID_DATE), id[2]);
        } else {
            error = "the stand-in does not serve option chain request " + type;
        }
        r.add(SUCCESS_FLAG, error == null ? "1" : "0");
        r.add(MESSAGE_TEXT, error);
        r.add(JSON_DATA, json);
        StandInServer.log("option chain " + type + ": " + (error != null ? error : json.length() + " characters"));
        return r;
    }

    /** "JP" of the chain web app: the handshake's acknowledgement, then the chain of its underlying. */
    static void combo(Session s, Wire.Msg m) {
        String json = m.get(StandInServer.T.DATA) != null ? m.get(StandInServer.T.DATA) : "{}";
        Market.Contract under = "HS".equals(s.jsonValue(json, "T")) ? underlying(s.server.market, s.jsonValue(json, "UCO")) : null;
        if (under == null) {
            s.refuse(m, "the stand-in's chain answers the handshake of an underlying only");
            return;
        }
        String exchange = s.jsonValue(json, "UEX") != null ? s.jsonValue(json, "UEX") : "SMART";
        LocalDate first = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        String strikes = strikes(s.server.market, under, first, exchange);
        StringBuilder quoted = new StringBuilder();
        java.util.regex.Matcher c = java.util.regex.Pattern.compile("\"(call|put)\":\"(\\d+)@[^\"]*\"").matcher(strikes);
        while (c.find()) {
            Market.Contract o = s.server.market.contract(Integer.parseInt(c.group(2)));
            synchronized (o) {
                c.appendReplacement(quoted, "\"" + c.group(1) + "\":{\"conidEx\":\"" + o.conid + "@" + exchange + "\",\"bid\":\""
                        + Market.fmt(o.bid()) + "\",\"ask\":\"" + Market.fmt(o.ask()) + "\"}");
            }
        }
        c.appendTail(quoted);
        s.send(page(s, m, "{\"T\":\"HS\",\"P\":{}}"));
        s.send(page(s, m, "{\"T\":\"BT\",\"P\":{\"symbol\":\"" + under.symbol + "\",\"chain\":" + expirations(under, exchange)
                + ",\"strikes\":" + quoted + "}}"));
    }

    /** "JP" of the exercise web app: the position in the option, or the input carried out on the book. */
    static void exercise(Session s, Wire.Msg m) {
        String json = m.get(StandInServer.T.DATA) != null ? m.get(StandInServer.T.DATA) : "{}";
        boolean handshake = "HS".equals(s.jsonValue(json, "T"));
        Market market = s.server.market;
        Market.Contract option = market.contract(StandInServer.conidOf(s.jsonValue(json, handshake ? "CEX" : "conidEx")));
        if (option == null || !"OPT".equals(option.secType)) {
            s.refuse(m, "the stand-in exercises options only");
            return;
        }
        String[] name = option.name.split(" ");
        double strike = Double.parseDouble(name[name.length - 2]);
        boolean call = "Call".equals(name[name.length - 1]);
        String type = s.jsonValue(json, "type");
        String answer;
        synchronized (market) {
            Market.Account a = market.account(s.account);
            double held = a.positions.containsKey(option.conid) ? a.positions.get(option.conid)[0] : 0;
            Double qty = s.number(s.jsonValue(json, "quantity"));
            if (handshake) {
                s.send(page(s, m, "{\"T\":\"HS\",\"P\":{}}"));
                answer = "{\"T\":\"BT\",\"P\":{\"account\":\"" + a.id + "\",\"conidEx\":\"" + option.conid + "@" + option.exchange
                        + "\",\"description\":\"" + option.name + "\",\"position\":\"" + Market.fmt(held) + "\"}}";
            } else if (qty == null || qty <= 0 || qty > held || !("exercise".equals(type) || "lapse".equals(type))) {
                answer = "{\"T\":\"PR\",\"P\":{\"action\":\"prompt\",\"data\":{\"message\":\"Cannot " + type + " " + Market.fmt(qty == null ? 0 : qty)
                        + " of " + option.name + ": the position is " + Market.fmt(held) + "\"}}}";
            } else {
                a.positions.get(option.conid)[0] = held - qty;
                String trade = "";
                if ("exercise".equals(type)) {
                    Market.Contract under = underlying(market, option.symbol);
                    double shares = (call ? 100 : -100) * qty;
                    double[] stock = a.positions.computeIfAbsent(under.conid, k -> new double[] {0, strike});
                    stock[1] = stock[0] + shares == 0 ? strike : (stock[0] * stock[1] + shares * strike) / (stock[0] + shares);
                    stock[0] += shares;
                    a.cash -= shares * strike;
                    trade = ": " + (call ? "bought " : "sold ") + Market.fmt(Math.abs(shares)) + " " + under.symbol + " at " + Market.fmt(strike);
                }
                answer = "{\"T\":\"BT\",\"P\":{\"result\":\"" + ("exercise".equals(type) ? "Exercised " : "Lapsed ") + Market.fmt(qty) + " " + option.name
                        + trade + "\",\"position\":\"" + Market.fmt(held - qty) + "\"}}";
            }
        }
        StandInServer.log("option exercise " + (handshake ? "handshake" : type) + ": " + answer);
        s.send(page(s, m, answer));
    }

    static Wire.Msg page(Session s, Wire.Msg m, String json) {
        Wire.Msg r = s.reply(m, "JP");
        r.add(StandInServer.T.SUB_TYPE, m.get(StandInServer.T.URL));
        r.add(REQUEST_KEY, m.get(WEB_APP_NAME));
        r.add(StandInServer.T.JSON_PAYLOAD, json);
        return r;
    }

    /** The underlying named by a conid (with or without exchange) or by its symbol. */
    static Market.Contract underlying(Market market, String spec) {
        int conid = StandInServer.conidOf(spec);
        if (conid > 0) {
            return market.contract(conid);
        }
        synchronized (market) {
            for (Market.Contract c : market.contracts.values()) {
                if (c.symbol.equalsIgnoreCase(String.valueOf(spec)) && !"OPT".equals(c.secType)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The next Fridays from today; the nearest is the current one. */
    static String expirations(Market.Contract under, String exchange) {
        LocalDate friday = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        StringBuilder list = new StringBuilder();
        String first = null;
        for (int i = 0; i < EXPIRATIONS; i++, friday = friday.plusWeeks(1)) {
            String id = under.conid + ":" + friday.format(ID_DATE) + ":" + exchange;
            first = first == null ? id : first;
            boolean regular = friday.equals(friday.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY)));
            list.append(i == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"date\":\"")
                    .append(friday.format(SHOWN_DATE).toUpperCase(Locale.ROOT)).append("\",\"regular\":").append(regular)
                    .append(",\"trading_class\":\"").append(under.symbol).append("\"}");
        }
        return "{\"exchanges\":[\"" + exchange + "\"],\"current_exchange\":\"" + exchange + "\",\"expirations\":[" + list
                + "],\"current_expiration\":\"" + first + "\"}";
    }

    /** The strikes around the underlying's price, each with its call and put listed in the market. */
    static String strikes(Market market, Market.Contract under, LocalDate expiry, String exchange) {
        double price;
        synchronized (under) {
            price = under.last;
        }
        double step = price < 25 ? 0.5 : price < 100 ? 1 : price < 250 ? 2.5 : 5;
        double center = Math.round(price / step) * step;
        StringBuilder list = new StringBuilder();
        for (int i = -STRIKES_EACH_SIDE; i <= STRIKES_EACH_SIDE; i++) {
            double strike = center + i * step;
            if (strike <= 0) {
                continue;
            }
            String shown = strike == Math.rint(strike) ? Long.toString((long) strike) : String.format(Locale.ROOT, "%.1f", strike);
            list.append(list.length() == 0 ? "" : ",").append("{\"strike\":\"").append(shown)
                    .append("\",\"call\":\"").append(option(market, under, expiry, strike, shown, true).conid).append('@').append(exchange)
                    .append("\",\"put\":\"").append(option(market, under, expiry, strike, shown, false).conid).append('@').append(exchange)
                    .append("\"}");
        }
        return "{\"currency\":\"" + under.currency + "\",\"contracts\":[" + list + "]}";
    }

    /** The option's contract in the market, listed at its first request. */
    static Market.Contract option(Market market, Market.Contract under, LocalDate expiry, double strike, String shown, boolean call) {
        int conid = 0x40000000 | (Objects.hash(under.conid, expiry, strike, call) & 0x3fffffff);
        synchronized (market) {
            Market.Contract c = market.contracts.get(conid);
            if (c == null) {
                double years = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), expiry)) / 365.0;
                double value = Math.max(0.01, blackScholes(under.last, strike, years, call));
                String name = under.symbol + " " + expiry.format(SHOWN_DATE).toUpperCase(Locale.ROOT) + " " + shown + " " + (call ? "Call" : "Put");
                c = new Market.Contract(conid, under.symbol, name, "OPT", "SMART", under.currency, Math.round(value * 100) / 100.0);
                market.contracts.put(conid, c);
            }
            return c;
        }
    }

    /**
     * The full quote of an option carries its multiplier (the price is per share, a contract holds
     * 100) and its contract description: its name less the underlying (expiration, strike, side).
     */
    static void describe(Wire.Msg r, Market.Contract c) {
        if ("OPT".equals(c.secType)) {
            r.add(MULTIPLIER, "100");
            r.add(CONTRACT_DESCRIPTION, c.name.substring(c.symbol.length() + 1));
            LocalDate expiry = LocalDate.parse(String.join(" ", java.util.Arrays.copyOfRange(c.name.split(" "), 1, 4)),
                    new java.time.format.DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("MMM d ''yy").toFormatter(Locale.ROOT));
            r.add(DAYS_TO_EXPIRY, Long.toString(ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), expiry)));
        }
        // the expiry (the option's date as its name shows it); a contract that doesn't expire says so
        r.add(EXPIRY, "OPT".equals(c.secType) ? String.join(" ", java.util.Arrays.copyOfRange(c.name.split(" "), 1, 4)) : "N/A");
    }

    /** The option's value (no rates, no dividends) at the stand-in's volatility. */
    static double blackScholes(double spot, double strike, double years, boolean call) {
        double sd = VOLATILITY * Math.sqrt(years);
        double d1 = (Math.log(spot / strike) + sd * sd / 2) / sd;
        double d2 = d1 - sd;
        return call ? spot * normal(d1) - strike * normal(d2) : strike * normal(-d2) - spot * normal(-d1);
    }

    /** The standard normal distribution (Abramowitz and Stegun 26.2.17). */
    static double normal(double x) {
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double tail = Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI)
                * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        return x >= 0 ? 1 - tail : tail;
    }
}
