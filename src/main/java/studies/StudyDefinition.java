package studies;

import java.util.List;
import java.util.Map;

import utils.StringVector;

/**
 * The study a converter chart draws for a currency symbol and the bar sizes it offers. The maps may
 * hold a "*" entry that serves symbols without one of their own.
 */
public class StudyDefinition {

    public final boolean supported;
    public final Map<String, String> studyNames;
    public final Map<String, StringVector> barSizes;

    public StudyDefinition(boolean supported, Map<String, String> studyNames, Map<String, StringVector> barSizes) {
        this.supported = supported;
        this.studyNames = studyNames;
        this.barSizes = barSizes;
    }

    private static <T> T lookup(Map<String, T> map, String symbol) {
        if (map == null) {
            return null;
        }
        T value = symbol != null ? map.get(symbol) : null;
        return value != null ? value : map.get("*");
    }

    public boolean isSupported() {
        return supported;
    }

    public String getStudyName(String symbol) {
        return lookup(studyNames, symbol);
    }

    public List getBarSizes(String symbol) {
        StringVector list = lookup(barSizes, symbol);
        return list != null ? list : new StringVector();
    }
}
