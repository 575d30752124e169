package app.studies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import control.PriceRule;

import studies.AccountRelatedDataListener;

/**
 * A chart series: its rows in time order, the multiplier of its scaled prices and the price rule
 * that formats them, and the mode it is drawn in when it has one of its own.
 */
public class TradePageCounterItem {
    private final List<ValueRow> m_rows = new ArrayList<>();
    private final String m_name;
    private final String m_valueType;
    private final AccountRelatedDataListener m_accountListener = new AccountRelatedDataListener();
    private long m_multiplier = 1;
    private PriceRule m_priceRule;
    private SeriesMode m_seriesMode;

    /**
     * @param valueType the data type code of the value this series shows ("%c" for prices, "%v"
     *                  for volume, a study code for a study line)
     */
    public TradePageCounterItem(String name, String valueType) {
        m_name = name;
        m_valueType = valueType;
    }

    public String getName() {
        return m_name;
    }

    public String getValueType() {
        return m_valueType;
    }

    public synchronized void addRow(ValueRow row) {
        m_rows.add(row);
    }

    public synchronized void clear() {
        m_rows.clear();
    }

    public synchronized int size() {
        return m_rows.size();
    }

    public synchronized ValueRow tick(int index) {
        return m_rows.get(index);
    }

    public synchronized List<ValueRow> getRows() {
        return Collections.unmodifiableList(new ArrayList<>(m_rows));
    }

    /**
     * The series value of the row: for price series the close, for other series their own type.
     */
    public long valueOf(ValueRow row) {
        return ValueRow.CLOSE.equals(m_valueType) ? row.value() : row.get(m_valueType);
    }

    public synchronized long getStartTime() {
        return m_rows.isEmpty() ? Long.MAX_VALUE : m_rows.get(0).time();
    }

    public synchronized long getEndTime() {
        return m_rows.isEmpty() ? Long.MIN_VALUE : m_rows.get(m_rows.size() - 1).time();
    }

    /**
     * The highest value of the series as a price (scaled value / multiplier); 0 when empty.
     */
    public synchronized double getMaxValue() {
        long max = Long.MIN_VALUE;
        for (ValueRow row : m_rows) {
            long high = ValueRow.CLOSE.equals(m_valueType) ? row.high() : valueOf(row);
            if (high != Long.MAX_VALUE) {
                max = Math.max(max, high);
            }
        }
        return max == Long.MIN_VALUE ? 0 : max / (double) m_multiplier;
    }

    /**
     * Widens the range to the series values between the two times.
     */
    public synchronized void includeRange(ValueRange range, long fromTime, long toTime) {
        boolean bars = ValueRow.CLOSE.equals(m_valueType);
        for (ValueRow row : m_rows) {
            long time = row.time();
            if (time != Long.MAX_VALUE && (time < fromTime || time > toTime)) {
                continue;
            }
            if (bars) {
                range.include(row.low(), row.high());
            } else {
                long value = valueOf(row);
                range.include(value, value);
            }
        }
    }

    public long getMultiplier() {
        return m_multiplier;
    }

    public void setMultiplier(long multiplier) {
        m_multiplier = multiplier > 0 ? multiplier : 1;
    }

    public PriceRule getPriceRule() {
        return m_priceRule;
    }

    public void setPriceRule(PriceRule priceRule) {
        m_priceRule = priceRule;
    }

    public SeriesMode getSeriesMode() {
        return m_seriesMode;
    }

    public void setSeriesMode(SeriesMode seriesMode) {
        m_seriesMode = seriesMode;
    }

    /**
     * Tells whether parts of the series are still on their way.
     */
    public AccountRelatedDataListener getAccountListener() {
        return m_accountListener;
    }

    @Override
    public String toString() {
        return "TradePageCounterItem[" + m_name + " " + m_valueType + " size=" + size() + "]";
    }
}
