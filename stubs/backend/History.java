/*
 * Stand-in for the trading back end (not the real service): price history for charts. A
 * time-series request ("w") is answered with bars of the contract, computed from the stand-in's
 * market: the bars walk back from the contract's current price (a walk seeded from the conid),
 * one bar per bar length, in the columns that the request's subscription key names. The chart a
 * session asked for last is then streamed: each second its last bar moves with the contract's price
 * (a new bar once the bar's time is over), sent as an update numbered in order under the chart's
 * server id; a request without a contract ends the stream. The bars last sent for each conid are kept.
 */
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

final class History {

    static final int REQ_ID = 10502;        // the chart's request id, echoed as VALUE
    static final int CONTRACT_ID = 10111;
    static final int PERIOD = 10433;
    static final int SUBSCRIPTION_KEY = 10602;
    static final int MAX_POINTS = 10337;
    static final int VALUE = 10680;
    static final int PAN_KEY = 10425;
    static final int PAN_VERSION = 10426;    // an update's number in its stream
    static final int BARS = 10054;
    static final int BAR_LENGTH = 10053;
    static final int DATA = 10136;
    static final int PRICE_PARSING_RULE = 10460;
    static final int PRICE_FORMAT_OVERRIDE = 10458;
    static final int SUCCESS = 10604;
    static final int WS_NAME = 10693;
    /** Market-data field of a record: what charts the contract offers (JSON). */
    static final int CHART_CONFIG = 9377;

    /** Bars sent when the request names no count. */
    static final int DEFAULT_BARS = 60;

    /** One bar: prices in hundredths, volume, start time in ms. */
    static final class Bar {
        final long open, high, low, close, volume, time;

        Bar(long open, long high, long low, long close, long volume, long time) {
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            this.volume = volume;
            this.time = time;
        }
    }

    /** A session's streamed chart: its server id, contract, bar length, columns and bars as last sent. */
    static final class Live {
        final String serverId;
        final Market.Contract contract;
        final long barSec;
        final List<String> cols;
        final int count;
        List<Bar> bars;
        long volume;
        long version;

        Live(String serverId, Market.Contract contract, long barSec, List<String> cols, List<Bar> bars) {
            this.serverId = serverId;
            this.contract = contract;
            this.barSec = barSec;
            this.cols = cols;
            this.count = bars.size();
            this.bars = bars;
            synchronized (contract) {
                this.volume = contract.volume;
            }
        }
    }

    final Market market;
    final Map<Integer, List<Bar>> sent = new ConcurrentHashMap<>();
    long serverIds;

    History(Market market) {
        this.market = market;
    }

    /**
     * The chart offer of a contract, sent with its quote: the last price as the price type, the
     * periods and bar sizes that the stand-in answers (bars for forex and stocks alike).
     */
    static String chartConfig(Market.Contract c) {
        String sizes = "[\"5min\",\"1h\",\"2h\",\"1d\"]";
        return "{\"priceTypes\":{\"*\":\"" + ("CASH".equals(c.secType) ? "m" : "l") + "\"},"
                + "\"periods\":{\"*\":" + sizes + "},\"barSizes\":{\"*\":" + sizes + "},"
                + "\"barChartSizes\":{\"*\":" + sizes + "},\"rthOnly\":false}";
    }

    /** The reply to a time-series request. */
    Wire.Msg answer(Session s, Wire.Msg m) {
        Wire.Msg r = s.reply(m, "w");
        r.add(VALUE, m.get(REQ_ID));
        int conid = StandInServer.conidOf(m.get(CONTRACT_ID));
        Market.Contract c = conid > 0 ? market.contract(conid) : null;
        if (c == null) {
            s.chart = null;
            r.add(SUCCESS, "0");
            r.add(WS_NAME, "No history for " + m.get(CONTRACT_ID) + ".");
            return r;
        }
        int count = m.get(MAX_POINTS) != null ? Math.min(Integer.parseInt(m.get(MAX_POINTS)), 500) : DEFAULT_BARS;
        if (count <= 0) {
            count = DEFAULT_BARS;
        }
        long barSec = barSeconds(m.get(PERIOD));
        List<Bar> bars = bars(c, count, barSec);
        sent.put(conid, bars);
        String serverId;
        synchronized (this) {
            serverId = "ts" + (++serverIds);
        }
        r.add(PAN_KEY, serverId);
        s.chart = bars.isEmpty() ? null : new Live(serverId, c, barSec, columns(m.get(SUBSCRIPTION_KEY)), bars);
        r.add(BARS, Integer.toString(bars.size()));
        r.add(BAR_LENGTH, Long.toString(barSec));
        if (m.get(PERIOD) != null) {
            r.add(PERIOD, m.get(PERIOD));
        }
        r.add(PRICE_PARSING_RULE, "1");
        r.add(PRICE_FORMAT_OVERRIDE, "2");
        r.add(DATA, rows(bars, columns(m.get(SUBSCRIPTION_KEY))));
        return r;
    }

    /**
     * The next update of the session's chart: its last bar closing at the contract's price now, with
     * the volume traded since the last update; a new bar once the last one's time is over. Null when
     * nothing moved.
     */
    Wire.Msg update(Session s) {
        Live l = s.chart;
        if (l == null) {
            return null;
        }
        long close;
        long volume;
        synchronized (l.contract) {
            close = Math.round(l.contract.last * 100);
            volume = l.contract.volume;
        }
        long now = System.currentTimeMillis() / (l.barSec * 1000) * (l.barSec * 1000);
        Bar last = l.bars.get(l.bars.size() - 1);
        long traded = Math.max(0, volume - l.volume);
        List<Bar> bars = new ArrayList<>(l.bars);
        if (now > last.time) {
            bars.add(new Bar(last.close, Math.max(last.close, close), Math.min(last.close, close), close, traded, now));
            if (bars.size() > l.count) {
                bars.remove(0);
            }
        } else if (close != last.close || traded > 0) {
            bars.set(bars.size() - 1, new Bar(last.open, Math.max(last.high, close), Math.min(last.low, close), close, last.volume + traded, last.time));
        } else {
            return null;
        }
        l.bars = bars;
        l.volume = volume;
        sent.put(l.contract.conid, bars);
        Wire.Msg r = new Wire.Msg("w");
        r.add(PAN_KEY, l.serverId);
        r.add(PAN_VERSION, Long.toString(++l.version));
        r.add(DATA, rows(bars.subList(bars.size() - 1, bars.size()), l.cols));
        return r;
    }

    /** The bars, oldest first, the last one closing at the contract's current price. */
    static List<Bar> bars(Market.Contract c, int count, long barSec) {
        Random walk = new Random(c.conid * 17L + count);
        long close;
        synchronized (c) {
            close = Math.round(c.last * 100);
        }
        long now = System.currentTimeMillis() / (barSec * 1000) * (barSec * 1000);
        List<Bar> bars = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long step = Math.max(1, close / 500);
            long open = Math.max(1, close + (long) (walk.nextGaussian() * step));
            long high = Math.max(open, close) + walk.nextInt((int) step + 1);
            long low = Math.max(1, Math.min(open, close) - walk.nextInt((int) step + 1));
            bars.add(0, new Bar(open, high, low, close, 100L * (1 + walk.nextInt(50)), now - i * barSec * 1000));
            close = open;
        }
        return bars;
    }

    /** The columns of a subscription key "#K%b/%v/%t#a...": %b stands for %o, %c, %h, %l. */
    static List<String> columns(String key) {
        List<String> cols = new ArrayList<>();
        if (key == null || key.indexOf('%') < 0) {
            cols.add("%o");
            cols.add("%c");
            cols.add("%h");
            cols.add("%l");
            cols.add("%t");
            return cols;
        }
        int start = key.indexOf('%');
        int end = key.indexOf('#', start);
        for (String col : key.substring(start, end < 0 ? key.length() : end).split("/")) {
            if ("%b".equals(col)) {
                cols.add("%o");
                cols.add("%c");
                cols.add("%h");
                cols.add("%l");
            } else if (!col.isEmpty()) {
                cols.add(col);
            }
        }
        return cols;
    }

    /** "v/v/...;" per bar; times in minutes from the start of the current day. */
    static String rows(List<Bar> bars, List<String> cols) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long origin = day.getTimeInMillis();
        StringBuilder sb = new StringBuilder();
        for (Bar b : bars) {
            for (int i = 0; i < cols.size(); i++) {
                if (i > 0) {
                    sb.append('/');
                }
                sb.append(value(b, cols.get(i), origin));
            }
            sb.append(';');
        }
        return sb.toString();
    }

    static String value(Bar b, String col, long origin) {
        switch (col) {
            case "%o": return Long.toString(b.open);
            case "%c": return Long.toString(b.close);
            case "%h": return Long.toString(b.high);
            case "%l": return Long.toString(b.low);
            case "%v": return Long.toString(b.volume);
            case "%t": return Long.toString(Math.floorDiv(b.time - origin, 60000L));
            default: return "-";
        }
    }

    /** Bar length of a period such as "5min", "2h", "1d", "1w", "1m" (month), in seconds; an hour when not read. */
    static long barSeconds(String period) {
        if (period != null && period.matches("\\d+(min|[hdwmy])")) {
            int unit = period.endsWith("min") ? period.length() - 3 : period.length() - 1;
            long n = Long.parseLong(period.substring(0, unit));
            switch (period.substring(unit)) {
                case "min": return n * 60;
                case "h": return n * 3600;
                case "d": return n * 86400;
                case "w": return n * 7 * 86400;
                case "m": return n * 30 * 86400;
                case "y": return n * 365 * 86400;
                default: break;
            }
        }
        return 3600;
    }
}
