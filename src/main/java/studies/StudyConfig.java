package studies;

import java.util.Map;

import utils.StringVector;

/**
 * The chart settings a contract offers, per time series id: the periods and bar sizes that can be
 * asked for, the default period, the extra values and the price the series is built from. Every
 * map may hold a "*" entry that serves ids without one of their own.
 */
public class StudyConfig {

    public final Map<String, StringVector> periods;
    public final Map<String, StringVector> barSizes;
    public final Map<String, String> defaultPeriods;
    public final Map<String, StringVector> extraValues;
    public final Map<String, String> sourcePrices;
    public final StringVector alertValues;
    public final StringVector studySourcePrices;
    public final boolean sources;

    public StudyConfig(Map<String, StringVector> periods, Map<String, StringVector> barSizes, Map<String, String> defaultPeriods,
                       Map<String, StringVector> extraValues, Map<String, String> sourcePrices, StringVector alertValues,
                       StringVector studySourcePrices, boolean sources) {
        this.periods = periods;
        this.barSizes = barSizes;
        this.defaultPeriods = defaultPeriods;
        this.extraValues = extraValues;
        this.sourcePrices = sourcePrices;
        this.alertValues = alertValues != null ? alertValues : new StringVector();
        this.studySourcePrices = studySourcePrices != null ? studySourcePrices : new StringVector();
        this.sources = sources;
    }

    private static <T> T lookup(Map<String, T> map, String id) {
        if (map == null) {
            return null;
        }
        T value = id != null ? map.get(id) : null;
        return value != null ? value : map.get("*");
    }

    private static StringVector list(Map<String, StringVector> map, String id) {
        StringVector list = lookup(map, id);
        return list != null ? list : new StringVector();
    }

    public StringVector getPeriods(String timeSeriesId) {
        return list(periods, timeSeriesId);
    }

    public boolean isPeriodSupported(String timeSeriesId, String period) {
        return getPeriods(timeSeriesId).contains(period);
    }

    /**
     * The configured default, else the last offered period.
     */
    public String getDefaultPeriod(String timeSeriesId) {
        String period = lookup(defaultPeriods, timeSeriesId);
        if (period == null) {
            StringVector list = getPeriods(timeSeriesId);
            period = list.isEmpty() ? null : list.getString(list.size() - 1);
        }
        return period;
    }

    public StringVector getBarSizes(String timeSeriesId) {
        return list(barSizes, timeSeriesId);
    }

    public boolean hasSources() {
        return sources;
    }

    public StringVector getExtraValues(String timeSeriesId) {
        return list(extraValues, timeSeriesId);
    }

    public boolean hasExtraValues(String timeSeriesId) {
        return !getExtraValues(timeSeriesId).isEmpty();
    }

    public StringVector getAlertValues() {
        return alertValues;
    }

    public String getDefaultSourcePrice(String timeSeriesId) {
        return lookup(sourcePrices, timeSeriesId);
    }

    /**
     * Studies are drawn only on series built from one of the listed prices.
     */
    public boolean supportsStudies(String sourcePrice) {
        return sourcePrice != null && studySourcePrices.contains(sourcePrice);
    }
}
