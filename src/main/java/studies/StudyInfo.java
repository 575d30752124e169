package studies;

import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.StringVector;

/**
 * How the chart of a contract is asked for, per market data qualifier: the price the series is
 * built from, the periods and bar sizes offered, the sizes a bar chart can show and the volume
 * fields. Qualifiers listed as bid/ask are drawn as a line of the two prices. Every map may hold a
 * "*" entry that serves qualifiers without one of their own.
 */
public class StudyInfo {

    public final Map<String, String> priceTypes;
    public final Map<String, StringVector> periods;
    public final Map<String, StringVector> barSizes;
    public final Map<String, StringVector> barChartSizes;
    public final Map<String, StringVector> volumeFields;
    public final Set<String> bidAskQualifiers;
    public final Set<String> priceTypesWithExtras;
    public final StringVector extraFields;
    public final boolean rthOnly;

    public StudyInfo(Map<String, String> priceTypes, Map<String, StringVector> periods, Map<String, StringVector> barSizes,
                     Map<String, StringVector> barChartSizes, Map<String, StringVector> volumeFields, Set<String> bidAskQualifiers,
                     Set<String> priceTypesWithExtras, StringVector extraFields, boolean rthOnly) {
        this.priceTypes = priceTypes;
        this.periods = periods;
        this.barSizes = barSizes;
        this.barChartSizes = barChartSizes;
        this.volumeFields = volumeFields;
        this.bidAskQualifiers = bidAskQualifiers;
        this.priceTypesWithExtras = priceTypesWithExtras;
        this.extraFields = extraFields != null ? extraFields : new StringVector();
        this.rthOnly = rthOnly;
    }

    private static <T> T lookup(Map<String, T> map, String qualifier) {
        if (map == null) {
            return null;
        }
        T value = qualifier != null ? map.get(qualifier) : null;
        return value != null ? value : map.get("*");
    }

    private static StringVector list(Map<String, StringVector> map, String qualifier) {
        StringVector list = lookup(map, qualifier);
        return list != null ? list : new StringVector();
    }

    public boolean isBidAskLine(String mdQualifier) {
        return bidAskQualifiers != null && mdQualifier != null && bidAskQualifiers.contains(mdQualifier);
    }

    public boolean supportsRthOnly() {
        return rthOnly;
    }

    public String getPriceType(String mdQualifier) {
        return lookup(priceTypes, mdQualifier);
    }

    public boolean hasExtras(String priceType) {
        return priceTypesWithExtras != null && priceType != null && priceTypesWithExtras.contains(priceType);
    }

    public List<String> getAllowedPeriods(String mdQualifier) {
        return list(periods, mdQualifier);
    }

    public List<String> getAllowedBarSizes(String mdQualifier) {
        return list(barSizes, mdQualifier);
    }

    public List<String> getBarChartSizes(String mdQualifier) {
        return list(barChartSizes, mdQualifier);
    }

    public boolean supportsBarChart(String mdQualifier, String period) {
        return getBarChartSizes(mdQualifier).contains(period);
    }

    public StringVector getVolumeFields(String mdQualifier) {
        return list(volumeFields, mdQualifier);
    }

    public StringVector getExtraFields() {
        return extraFields;
    }
}
