package app.studies;

import control.PriceRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.contracts.ComboContract;

import history.TimeSeriesManager;

/**
 * The data of one chart: the rows the server sent, split into the price series, the volume series
 * and one series for every study value, plus the annotations of the chart. Subclasses parse the
 * server message; this class keeps and arranges what was parsed.
 */
public abstract class TimeSeriesBase {

    /** Debug switch: ask for at least 1500 bars. */
    public static boolean FORCE_MIN_BARS = false;
    /** Lets charts without a period show twice as many bars. */
    public static boolean doubleBarsEnabled = false;

    private static final List<String> PRICE_TYPES = java.util.Arrays.asList(ValueRow.TIME, ValueRow.OPEN, ValueRow.HIGH, ValueRow.LOW, ValueRow.CLOSE, ValueRow.VOLUME);

    /**
     * The study lines of a chart: one series for every value type that is not a price, the time or
     * the volume.
     */
    public static class StudyInfo {
        private final List<TradePageCounterItem> m_lines;

        public StudyInfo(List<TradePageCounterItem> lines) {
            m_lines = lines;
        }

        public List<TradePageCounterItem> getLines() {
            return m_lines;
        }
    }

    /**
     * One annotation of the chart: a marker shape and colour at a time.
     */
    public static class Annotation {
        public final String shape;
        public final String color;
        public final long time;

        public Annotation(String shape, String color, long time) {
            this.shape = shape;
            this.color = color;
            this.time = time;
        }

        @Override
        public String toString() {
            return shape + "/" + color + "@" + time;
        }
    }

    private final List<ValueRow> m_rows = new ArrayList<>();
    private final List<Annotation> m_annotations = new ArrayList<>();
    private List m_studiesData = new ArrayList();
    private TradePageCounterItem m_series;
    private TradePageCounterItem m_secondarySeries;
    private StudyInfo m_studyInfo;
    private SeriesOptions m_options;
    private int m_ticks;
    private int m_studiesCount;
    private long m_count;
    private int m_barCount;
    private long m_barLength;
    private double m_sessionRatio = 1;
    private String m_chartType;
    private PriceRule m_priceRule;
    private boolean m_panEnabled = true;
    private boolean m_requesting;
    private String m_error;
    private String m_liveNotice;
    private String m_exchangeTimeZone;
    private String m_chartTitle;
    private String m_chartSubtitle;

    public TimeSeriesBase() {
    }

    /**
     * A copy with the same rows, annotations and settings.
     */
    public TimeSeriesBase(TimeSeriesBase other) {
        m_rows.addAll(other.m_rows);
        m_annotations.addAll(other.m_annotations);
        m_studiesData = other.m_studiesData;
        m_options = other.m_options;
        m_ticks = other.m_ticks;
        m_studiesCount = other.m_studiesCount;
        m_count = other.m_count;
        m_barCount = other.m_barCount;
        m_barLength = other.m_barLength;
        m_sessionRatio = other.m_sessionRatio;
        m_chartType = other.m_chartType;
        m_priceRule = other.m_priceRule;
        m_panEnabled = other.m_panEnabled;
        m_error = other.m_error;
        m_liveNotice = other.m_liveNotice;
        m_exchangeTimeZone = other.m_exchangeTimeZone;
        m_chartTitle = other.m_chartTitle;
        m_chartSubtitle = other.m_chartSubtitle;
        rebuild();
    }

    public abstract ChartData getKey();

    public abstract TimeSeriesManager.RequestStatus getStatus();

    /**
     * Sets what the message announced before its rows are added.
     *
     * @param ticks        number of rows announced
     * @param studiesCount number of annotations announced
     * @param count        total number of points the server has
     * @param maxPoints    bars the chart shows
     * @param barLength    length of one bar in seconds
     * @param sessionRatio share of the trading day the bars cover
     * @param chartType    bar size or period of the chart
     * @param priceRule    the price rule of the series' values (null when the message has none)
     */
    public void init(int ticks, int studiesCount, long count, int maxPoints, SeriesOptions options, long barLength, double sessionRatio,
                     String chartType, PriceRule priceRule, List studiesData, List priceDataTypes, List priceDataValues) {
        m_ticks = ticks;
        m_studiesCount = studiesCount;
        m_count = count;
        m_barCount = maxPoints;
        m_options = options;
        m_barLength = barLength;
        m_sessionRatio = sessionRatio;
        m_chartType = chartType;
        m_priceRule = priceRule;
        m_studiesData = studiesData != null ? studiesData : new ArrayList();
    }

    public void addRow(ValueRow row) {
        m_rows.add(row);
    }

    /**
     * All rows are in: sorts them by time and builds the series.
     */
    public void completeRows() {
        Collections.sort(m_rows, (a, b) -> Long.compare(a.time(), b.time()));
        rebuild();
    }

    /**
     * Builds the price, volume and study series from the rows.
     */
    public final void rebuild() {
        String name = m_options != null ? m_options.getName() : null;
        TradePageCounterItem series = new TradePageCounterItem(name, ValueRow.CLOSE);
        series.setPriceRule(m_priceRule);
        TradePageCounterItem volume = new TradePageCounterItem(name, ValueRow.VOLUME);
        Map<String, TradePageCounterItem> studies = new LinkedHashMap<>();
        int first = m_barCount > 0 ? Math.max(0, m_rows.size() - m_barCount) : 0;
        for (int i = first; i < m_rows.size(); i++) {
            ValueRow row = m_rows.get(i);
            series.addRow(row);
            if (row.has(ValueRow.VOLUME)) {
                volume.addRow(row);
            }
        }
        for (int i = first; i < m_rows.size(); i++) {
            ValueRow row = m_rows.get(i);
            for (String type : typesOf(row)) {
                TradePageCounterItem line = studies.get(type);
                if (line == null) {
                    line = new TradePageCounterItem(type, type);
                    studies.put(type, line);
                }
                if (row.has(type)) {
                    line.addRow(row);
                }
            }
        }
        ChartData key = getKey();
        long multiplier = key != null ? key.getMultiplier() : 1;
        series.setMultiplier(multiplier);
        series.setSeriesMode(m_options != null ? m_options.getSeriesMode() : null);
        for (TradePageCounterItem line : studies.values()) {
            line.setMultiplier(multiplier);
        }
        series.getAccountListener().setPendingCount(m_ticks - m_rows.size());
        m_series = series;
        m_secondarySeries = volume;
        m_studyInfo = studies.isEmpty() ? null : new StudyInfo(new ArrayList<>(studies.values()));
    }

    private static List<String> typesOf(ValueRow row) {
        List<String> types = new ArrayList<>();
        for (String candidate : row.types()) {
            if (!PRICE_TYPES.contains(candidate)) {
                types.add(candidate);
            }
        }
        return types;
    }

    public void addAnnotation(String shape, String color, long time) {
        m_annotations.add(new Annotation(shape, color, time));
    }

    public List<Annotation> getAnnotations() {
        return m_annotations;
    }

    public int getTicks() {
        return m_ticks;
    }

    public List getStudiesData() {
        return m_studiesData;
    }

    public SeriesOptions getOptions() {
        return m_options;
    }

    /**
     * Appends the rows of a tick message that are newer than the last row, and rebuilds.
     */
    public void addTick(TimeSeriesBase tick) {
        long last = m_rows.isEmpty() ? Long.MIN_VALUE : m_rows.get(m_rows.size() - 1).time();
        for (ValueRow row : tick.m_rows) {
            if (row.time() > last) {
                m_rows.add(row);
            } else if (row.time() == last && !m_rows.isEmpty()) {
                m_rows.set(m_rows.size() - 1, row);
            }
        }
        m_annotations.addAll(tick.m_annotations);
        rebuild();
    }

    /**
     * Puts the older rows of a pan before the rows held.
     */
    public void mergePan(TimeSeriesBase pan, Object direction) {
        long first = m_rows.isEmpty() ? Long.MAX_VALUE : m_rows.get(0).time();
        List<ValueRow> older = new ArrayList<>();
        for (ValueRow row : pan.m_rows) {
            if (row.time() < first) {
                older.add(row);
            }
        }
        m_rows.addAll(0, older);
        if (m_barCount > 0) {
            m_barCount += older.size();
        }
        m_annotations.addAll(pan.m_annotations);
        rebuild();
    }

    /**
     * Shows at most the given number of bars, counted back from the last one.
     */
    public void initRange(int barCount, ValueRow firstBar) {
        m_barCount = barCount;
        rebuild();
    }

    /**
     * Nothing to arrange before painting beyond the series kept up to date by every change.
     */
    public void prepare() {
        if (m_series == null) {
            rebuild();
        }
    }

    public TradePageCounterItem getSeries() {
        prepare();
        return m_series;
    }

    /**
     * The lowest price of the price series, NaN while it has no rows.
     */
    public double getMinPrice() {
        TradePageCounterItem series = m_series;
        if (series == null) {
            return Double.NaN;
        }
        ValueRange range = new ValueRange();
        series.includeRange(range, Long.MIN_VALUE, Long.MAX_VALUE);
        return range.isEmpty() ? Double.NaN : range.getMin() / (double) series.getMultiplier();
    }

    /**
     * The highest price of the price series, NaN while it has no rows.
     */
    public double getMaxPrice() {
        TradePageCounterItem series = m_series;
        if (series == null) {
            return Double.NaN;
        }
        ValueRange range = new ValueRange();
        series.includeRange(range, Long.MIN_VALUE, Long.MAX_VALUE);
        return range.isEmpty() ? Double.NaN : range.getMax() / (double) series.getMultiplier();
    }

    public TradePageCounterItem getSecondarySeries() {
        prepare();
        return m_secondarySeries;
    }

    /**
     * The volume series, which the Impact chart draws under its line.
     */
    public TradePageCounterItem getImpactData() {
        return getSecondarySeries();
    }

    public StudyInfo getStudyInfo() {
        prepare();
        return m_studyInfo;
    }

    /**
     * The price series, which carries the multiplier and price rule of the contract.
     */
    public TradePageCounterItem getContractInfo() {
        return getSeries();
    }

    public ComboContract getContract() {
        ChartData key = getKey();
        return key != null ? key.getConidEx() : null;
    }

    public ChartData getRequestSettings() {
        return getKey();
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return getStatus();
    }

    public int getDataSize() {
        return getSeries().size();
    }

    public int getBarCount() {
        return m_barCount > 0 ? Math.min(m_barCount, m_rows.size()) : m_rows.size();
    }

    public void setBarCount(int barCount) {
        m_barCount = barCount;
    }

    public long getCount() {
        return m_count;
    }

    public long getBarLength() {
        return m_barLength;
    }

    public double getSessionRatio() {
        return m_sessionRatio;
    }

    public String getChartType() {
        return m_chartType;
    }

    /**
     * The time of the first bar shown.
     */
    public Date getStartPoint() {
        TradePageCounterItem series = getSeries();
        return new Date(series.size() == 0 ? 0 : series.getStartTime());
    }

    /** The first bar shown; a bar of no values while there are none. */
    public ValueRow getFirstBar() {
        return m_rows.isEmpty() ? new ValueRow() : m_rows.get(0);
    }

    /**
     * The time that the row offsets of the message count from: midnight of the current day.
     */
    public Date getTimeOrigin() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public void disablePan() {
        m_panEnabled = false;
    }

    public boolean isPanAllowed() {
        return m_panEnabled;
    }

    public boolean isRequesting() {
        return m_requesting;
    }

    public void setRequesting(boolean requesting) {
        m_requesting = requesting;
    }

    public void setError(String error) {
        m_error = error;
    }

    public String getError() {
        return m_error;
    }

    public void setLiveNotice(String liveNotice) {
        m_liveNotice = liveNotice;
    }

    /**
     * The time zone of the contract's exchange (an id such as "America/New_York"), for showing the
     * bar times in exchange time.
     */
    public void setExchangeTimeZone(String timeZone) {
        m_exchangeTimeZone = timeZone;
    }

    public String getExchangeTimeZone() {
        return m_exchangeTimeZone;
    }

    /**
     * The text a chart shows about its data: the error when there is one, else the live notice.
     */
    public String getStatusText() {
        return m_error != null ? m_error : m_liveNotice;
    }

    public void setChartTitle(String chartTitle) {
        m_chartTitle = chartTitle;
    }

    public String getChartTitle() {
        return m_chartTitle;
    }

    public void setChartSubtitle(String chartSubtitle) {
        m_chartSubtitle = chartSubtitle;
    }

    public String getChartSubtitle() {
        return m_chartSubtitle;
    }

    @Override
    public String toString() {
        return " rows=" + m_rows.size() + " bars=" + m_barCount + " annotations=" + m_annotations.size();
    }
}
