package atws.contract.info;

import app.logging.StringUtils;

import java.util.List;

/**
 * Lookups in the scanner parameter lists, and the wire form of a scanner's filters.
 */
public final class ScannerLookup {

    private ScannerLookup() {
    }

    /** The index of the entry with the code as its name, -1 when there is none. */
    public static int findIndex(List values, String code) {
        for (int i = 0; i < values.size(); i++) {
            if (StringUtils.areEqual(((NamedValue) values.get(i)).getName(), code)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the saved scanner with the name on the instrument, -1 when there is none. */
    public static int findScannerIndex(List<ScannerHeader> scanners, String name, String instrument) {
        for (int i = 0; i < scanners.size(); i++) {
            ScannerHeader scanner = scanners.get(i);
            if (StringUtils.areEqual(scanner.getContent().getName(), name)
                    && (instrument == null || StringUtils.areEqual(scanner.getSettings().getName(), instrument))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the filters that have a value as "name=value" entries separated by ';', the form that
     * FilterListParser reads back.
     */
    public static StringBuffer writeTo(List filters, StringBuffer buffer) {
        if (filters != null) {
            for (Object item : filters) {
                NamedValue filter = (NamedValue) item;
                if (StringUtils.isNotEmpty(filter.getValue())) {
                    if (buffer.length() > 0) {
                        buffer.append(FilterListParser.SEPARATOR);
                    }
                    buffer.append(filter.getName()).append(FilterListParser.ASSIGN).append(filter.getValue());
                }
            }
        }
        return buffer;
    }
}
