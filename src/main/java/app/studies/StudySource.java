package app.studies;

import java.util.HashMap;
import java.util.Map;

import app.logging.StringUtils;
import utils.PipeVector;

/**
 * The chart periods offered per security type. The text holds entries separated by ";", each
 * "secType:period|period|..."; an entry without a security type applies to every type. A source
 * without an entry for a type asks its parent (the account-wide source), and the last fallback is
 * the list the caller passes, written the way PipeVector writes itself ("1d|1w|...|").
 */
public class StudySource {

    public final StudySource parent;
    public final String text;
    public final Map<String, String> periodsByType = new HashMap<>();
    public String defaultPeriods;

    public StudySource(StudySource parent, String text) {
        this.parent = parent;
        this.text = text;
        if (text != null) {
            for (String entry : text.split(";")) {
                entry = entry.trim();
                if (entry.isEmpty()) {
                    continue;
                }
                int colon = entry.indexOf(':');
                if (colon < 0) {
                    defaultPeriods = entry;
                } else {
                    periodsByType.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
                }
            }
        }
    }

    public String resolve(String secType, PipeVector defaults) {
        String periods = secType != null ? periodsByType.get(secType) : null;
        if (StringUtils.isEmpty(periods)) {
            periods = defaultPeriods;
        }
        if (StringUtils.isEmpty(periods)) {
            if (parent != null) {
                return parent.resolve(secType, defaults);
            }
            return defaults != null ? defaults.toString() : null;
        }
        return periods;
    }

    @Override
    public String toString() {
        return "StudySource[" + text + "]";
    }
}
