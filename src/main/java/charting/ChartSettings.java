package charting;

import java.util.List;
import java.util.Map;

import history.TimePeriods;
import utils.StringVector;

/**
 * What the web chart may ask for, per security type: the bar sizes and time periods, the default
 * period, the periods a bar chart can show and the data fields of a request. Every map may hold a
 * "*" entry that serves types without one of their own.
 */
public class ChartSettings {

    /** The data fields a chart request names. */
    public static class FieldConfig {
        public final String[] fieldIds;

        public FieldConfig(String[] fieldIds) {
            this.fieldIds = fieldIds;
        }

        public String[] fieldIds() {
            return fieldIds;
        }
    }

    public final Map<String, StringVector> barSizes;
    public final Map<String, StringVector> timePeriods;
    public final Map<String, String> defaultPeriods;
    public final Map<String, StringVector> barChartPeriods;
    public final Map<String, FieldConfig> fieldConfigs;
    public final boolean outsideRth;

    public ChartSettings(Map<String, StringVector> barSizes, Map<String, StringVector> timePeriods, Map<String, String> defaultPeriods,
                         Map<String, StringVector> barChartPeriods, Map<String, FieldConfig> fieldConfigs, boolean outsideRth) {
        this.barSizes = barSizes;
        this.timePeriods = timePeriods;
        this.defaultPeriods = defaultPeriods;
        this.barChartPeriods = barChartPeriods;
        this.fieldConfigs = fieldConfigs;
        this.outsideRth = outsideRth;
    }

    private static <T> T lookup(Map<String, T> map, String secType) {
        if (map == null) {
            return null;
        }
        T value = secType != null ? map.get(secType) : null;
        return value != null ? value : map.get("*");
    }

    private static StringVector list(Map<String, StringVector> map, String secType) {
        StringVector list = lookup(map, secType);
        return list != null ? list : new StringVector();
    }

    public List<String> allowedBarSizes(String secType) {
        return list(barSizes, secType);
    }

    public List<String> allowedTimePeriods(String secType) {
        return list(timePeriods, secType);
    }

    public boolean supportsTimePeriods(String secType) {
        return !allowedTimePeriods(secType).isEmpty();
    }

    /**
     * The configured default, else the last allowed period.
     */
    public String defaultPeriod(String secType) {
        String period = lookup(defaultPeriods, secType);
        if (period == null) {
            List<String> periods = allowedTimePeriods(secType);
            period = periods.isEmpty() ? null : periods.get(periods.size() - 1);
        }
        return period;
    }

    /**
     * A period of one trading day or less.
     */
    public boolean isIntraDay(String period) {
        long seconds = period != null ? TimePeriods.parsePeriodOrZero(period) : 0;
        return seconds > 0 && seconds <= TimePeriods.parsePeriodOrZero("1d");
    }

    public boolean isBarChartAllowed(String secType, String period) {
        return list(barChartPeriods, secType).contains(period);
    }

    public FieldConfig fieldConfig(String secType) {
        FieldConfig config = lookup(fieldConfigs, secType);
        return config != null ? config : new FieldConfig(null);
    }

    public boolean isOutsideRth() {
        return outsideRth;
    }
}
