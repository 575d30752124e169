package atws.contract.info;

import app.logging.StringUtils;

import java.util.List;

/**
 * Reads the filters of a scanner from their wire form: "name=value" entries separated by ';'.
 */
public final class FilterListParser {

    public static final char SEPARATOR = ';';
    public static final char ASSIGN = '=';

    private FilterListParser() {
    }

    /** An entry without '=' is a filter without value; empty entries are skipped. */
    public static void addFilters(List filters, String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        for (String entry : value.split(String.valueOf(SEPARATOR))) {
            if (entry.isEmpty()) {
                continue;
            }
            int assign = entry.indexOf(ASSIGN);
            filters.add(assign < 0 ? new NamedValue(entry) : new NamedValue(entry.substring(0, assign), entry.substring(assign + 1)));
        }
    }
}
