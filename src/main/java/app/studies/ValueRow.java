package app.studies;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a time series: its values by data type code, as the server names them ("%t" time in
 * ms, "%o" open, "%h" high, "%l" low, "%c" close, "%v" volume, study codes...). A missing value is
 * Long.MAX_VALUE. Prices are scaled integers: the series multiplier gives the decimals.
 */
public class ValueRow {
    public static final String TIME = "%t";
    public static final String OPEN = "%o";
    public static final String HIGH = "%h";
    public static final String LOW = "%l";
    public static final String CLOSE = "%c";
    public static final String VOLUME = "%v";

    private final Map<String, Long> m_values = new LinkedHashMap<>();

    public void put(String type, long value) {
        m_values.put(type, value);
    }

    /**
     * The value of that type, Long.MAX_VALUE when the row has none.
     */
    public long get(String type) {
        Long value = m_values.get(type);
        return value == null ? Long.MAX_VALUE : value;
    }

    /**
     * The data types the row has values of.
     */
    public java.util.Set<String> types() {
        return java.util.Collections.unmodifiableSet(m_values.keySet());
    }

    public boolean has(String type) {
        return get(type) != Long.MAX_VALUE;
    }

    public long time() {
        return get(TIME);
    }

    /** The time of the row as requests write it (milliseconds), or null when the row has none. */
    public String getTime() {
        long time = time();
        return time != Long.MAX_VALUE ? String.valueOf(time) : null;
    }

    public long open() {
        return get(OPEN);
    }

    public long high() {
        return has(HIGH) ? get(HIGH) : value();
    }

    public long low() {
        return has(LOW) ? get(LOW) : value();
    }

    public long close() {
        return get(CLOSE);
    }

    public long volume() {
        return get(VOLUME);
    }

    /**
     * Whether the row has all four prices of a bar.
     */
    public boolean hasBarData() {
        return has(OPEN) && has(HIGH) && has(LOW) && has(CLOSE);
    }

    /**
     * The row's main value: the close, else its first value that is not the time.
     */
    public long value() {
        if (has(CLOSE)) {
            return get(CLOSE);
        }
        for (Map.Entry<String, Long> entry : m_values.entrySet()) {
            if (!TIME.equals(entry.getKey()) && entry.getValue() != Long.MAX_VALUE) {
                return entry.getValue();
            }
        }
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return m_values.toString();
    }
}
