/*
 * Holds a data-mode label and three shared instances, REALTIME, DELAYED and MIXED, and fromLabel
 * turns a label back into one of them.
 */
package atws.contract.info;

import app.logging.StringUtils;

public class DataMode {
    public final String label;

    public static final DataMode REALTIME = new DataMode("realtime");
    public static final DataMode DELAYED = new DataMode("delayed");
    public static final DataMode MIXED = new DataMode("mixed");

    public DataMode(String label) {
        this.label = label;
    }

    public static DataMode fromLabel(String dataMode) {
        if (StringUtils.safeEquals(dataMode, REALTIME.label)) {
            return REALTIME;
        } else if (StringUtils.safeEquals(dataMode, DELAYED.label)) {
            return DELAYED;
        }
        // Any label that matches neither REALTIME nor DELAYED falls back to MIXED, so the result
        // is never null.
        return MIXED;
    }
}
