package app.studies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.contracts.ComboContract;

import history.TimeSeriesPan;
import history.TimeSeriesRequest;

/**
 * The key of a chart request: the contract, the price source, the time period or the bar size, the
 * mode the series is drawn in, the extra data fields and studies asked for, the trading hours and
 * the pan direction. Two requests with equal keys share their data.
 */
public class ChartData {
    private final ComboContract m_contract;
    private final String m_source;
    private final String m_timePeriod;
    private final String m_barSize;
    private final SeriesMode m_seriesMode;
    private final String[] m_fieldIds;
    private final String[] m_topics;
    private final List m_studiesConfig;
    private final Boolean m_rthOnly;
    private final boolean m_featureEnabled;
    private final TimeSeriesPan m_pan;
    private final String m_dataSpec;
    private int m_multiplier = 1;
    private int m_totalBars;

    /**
     * @param source       price source of the series (bid, ask, mid...), null for the default
     * @param timePeriod   the span of time shown, null when a bar size is given
     * @param barSize      the length of one bar, null when a period is given
     * @param fieldIds     extra data fields asked for with every bar (volume...)
     * @param topics       the extra values (studies) asked for
     * @param studiesConfig the studies asked for with the series, null for none
     * @param rthOnly      true for regular trading hours only
     * @param featureEnabled whether the contract's chart features are on
     */
    public ChartData(ComboContract contract, String source, String timePeriod, String barSize, SeriesMode seriesMode,
                     String[] fieldIds, String[] topics, List studiesConfig, Boolean rthOnly, boolean featureEnabled, TimeSeriesPan pan) {
        m_contract = contract;
        m_source = source;
        m_timePeriod = timePeriod;
        m_barSize = barSize;
        m_seriesMode = seriesMode;
        m_fieldIds = fieldIds;
        m_topics = topics;
        m_studiesConfig = studiesConfig;
        m_rthOnly = rthOnly;
        m_featureEnabled = featureEnabled;
        m_pan = pan != null ? pan : TimeSeriesPan.NONE;
        m_dataSpec = null;
    }

    /**
     * A plain history request: the data types spelled out ("%c/%t"), the period, and bars or a
     * line.
     */
    public ChartData(ComboContract contract, String dataSpec, String timePeriod, Boolean showBars) {
        m_contract = contract;
        m_source = null;
        m_timePeriod = timePeriod;
        m_barSize = null;
        m_seriesMode = Boolean.TRUE.equals(showBars) ? SeriesMode.BAR : SeriesMode.LINE;
        m_fieldIds = null;
        m_topics = null;
        m_studiesConfig = null;
        m_rthOnly = Boolean.FALSE;
        m_featureEnabled = false;
        m_pan = TimeSeriesPan.NONE;
        m_dataSpec = dataSpec;
    }

    /**
     * The same request for another bar size, period and pan.
     */
    public ChartData withPeriods(String barSize, String timePeriod, TimeSeriesPan pan) {
        ChartData copy = new ChartData(m_contract, m_source, timePeriod, barSize, m_seriesMode, m_fieldIds, m_topics, m_studiesConfig, m_rthOnly, m_featureEnabled, pan);
        copy.m_multiplier = m_multiplier;
        return copy;
    }

    /**
     * The same request drawn in another mode, for another period and source, with other fields.
     */
    public ChartData withSeriesMode(SeriesMode seriesMode, String timePeriod, String source, String[] fieldIds) {
        ChartData copy = new ChartData(m_contract, source, timePeriod, timePeriod != null ? null : m_barSize, seriesMode, fieldIds, m_topics, m_studiesConfig, m_rthOnly, m_featureEnabled, TimeSeriesPan.NONE);
        copy.m_multiplier = m_multiplier;
        return copy;
    }

    public ComboContract getContract() {
        return m_contract;
    }

    public ComboContract getConidEx() {
        return m_contract;
    }

    public String getSource() {
        return m_source;
    }

    public boolean isSourceShown() {
        return m_source != null;
    }

    public String getTimePeriod() {
        return m_timePeriod;
    }

    public String timePeriod() {
        return m_timePeriod;
    }

    public String getPeriod() {
        return m_timePeriod;
    }

    public String getBarSize() {
        return m_barSize;
    }

    public String barSize() {
        return m_barSize;
    }

    public String getSubPeriod() {
        return m_barSize;
    }

    /**
     * Bar size or period: what the chart's title names.
     */
    public String getChartType() {
        return m_barSize != null ? m_barSize : m_timePeriod;
    }

    public SeriesMode getSeriesMode() {
        return m_seriesMode;
    }

    public SeriesMode getMode() {
        return m_seriesMode;
    }

    public SeriesMode getChartMode() {
        return m_seriesMode;
    }

    public SeriesMode chartType() {
        return m_seriesMode;
    }

    public String[] fieldIds() {
        return m_fieldIds;
    }

    public String[] getTopics() {
        return m_topics;
    }

    public String[] getExtraValues() {
        return m_topics;
    }

    /**
     * The extra values (alert values) asked for with the series.
     */
    public String[] getAlertValues() {
        return m_topics;
    }

    /**
     * The studies asked for, null when none.
     */
    public List<String> getStudyNames() {
        return m_studiesConfig == null || m_studiesConfig.isEmpty() ? null : new ArrayList<String>(m_studiesConfig);
    }

    public List<String> getStudiesConfig() {
        return m_studiesConfig;
    }

    /**
     * Extra parameters of the request; none are asked for.
     */
    public String getParams() {
        return null;
    }

    /**
     * Outside regular trading hours too.
     */
    public Boolean outsideRth() {
        return !Boolean.TRUE.equals(m_rthOnly);
    }

    public boolean isEnabled() {
        return m_featureEnabled;
    }

    public TimeSeriesPan getPan() {
        return m_pan;
    }

    public TimeSeriesPan getPanState() {
        return m_pan;
    }

    public TimeSeriesPan getTimeSeriesPan() {
        return m_pan;
    }

    public TimeSeriesPan getRequestType() {
        return m_pan;
    }

    /**
     * The bar size in minutes ("5m" gives 5, "1h" 60); 0 without a bar size in minutes or hours.
     */
    public int getMinutes() {
        if (m_barSize == null || m_barSize.length() < 2) {
            return 0;
        }
        char unit = Character.toLowerCase(m_barSize.charAt(m_barSize.length() - 1));
        try {
            int count = Integer.parseInt(m_barSize.substring(0, m_barSize.length() - 1).trim());
            return unit == 'm' ? count : unit == 'h' ? count * 60 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getMultiplier() {
        return m_multiplier;
    }

    public void setMultiplier(int multiplier) {
        m_multiplier = multiplier > 0 ? multiplier : 1;
    }

    public void setTotalBars(int totalBars) {
        m_totalBars = totalBars;
    }

    /**
     * The most bars the chart shows; 0 lets the screen decide.
     */
    public int getMaxBars() {
        return m_totalBars;
    }

    /**
     * What the server is subscribed to: the data types of every row and the extra values.
     */
    public String getSubscriptionKey() {
        if (m_dataSpec != null) {
            return "#" + m_dataSpec + "#a";
        }
        String key = m_source != null ? m_source : "";
        return TimeSeriesRequest.buildSubscriptionKey(key, SeriesMode.usesBarSize(m_seriesMode), m_fieldIds, m_topics);
    }

    public String getKeyId() {
        return m_contract + "/" + getChartType() + "/" + m_seriesMode;
    }

    /**
     * The chart's comparison contract; charts here compare with none.
     */
    public ComboContract getCompareKey() {
        return null;
    }

    /**
     * The settings this key stands for, handed to the chart toolbar.
     */
    public ChartData getChartSettings() {
        return this;
    }

    public String getDisplayName() {
        return String.valueOf(m_contract);
    }

    public String getTitle() {
        String type = getChartType();
        return type != null ? getDisplayName() + " " + type : getDisplayName();
    }

    public String getDescription() {
        return getTitle();
    }

    public String describe() {
        return getKeyId() + " source=" + m_source + " fields=" + Arrays.toString(m_fieldIds) + " topics=" + Arrays.toString(m_topics) + " pan=" + m_pan;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChartData)) {
            return false;
        }
        ChartData other = (ChartData) o;
        return m_featureEnabled == other.m_featureEnabled
                && Objects.equals(m_contract, other.m_contract)
                && Objects.equals(m_source, other.m_source)
                && Objects.equals(m_timePeriod, other.m_timePeriod)
                && Objects.equals(m_barSize, other.m_barSize)
                && m_seriesMode == other.m_seriesMode
                && Arrays.equals(m_fieldIds, other.m_fieldIds)
                && Arrays.equals(m_topics, other.m_topics)
                && Objects.equals(m_studiesConfig, other.m_studiesConfig)
                && Objects.equals(m_rthOnly, other.m_rthOnly)
                && Objects.equals(m_dataSpec, other.m_dataSpec)
                && m_pan == other.m_pan;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_contract, m_source, m_timePeriod, m_barSize, m_seriesMode, Arrays.hashCode(m_fieldIds), Arrays.hashCode(m_topics), m_studiesConfig, m_rthOnly, m_pan);
    }

    @Override
    public String toString() {
        return "ChartData[" + getKeyId() + "]";
    }
}
