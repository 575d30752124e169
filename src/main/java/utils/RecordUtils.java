package utils;

import app.logging.StringUtils;
import control.Record;

public abstract class RecordUtils {
    /**
     * The contract as one line: its first description (else the symbol) and, when there is one,
     * its second description, as in "AAPL JAN 19 '24 150 Call". Empty for no record.
     */
    public static String formatRecord(Record record) {
        if (record == null) {
            return "";
        }
        String first = record.contractDescription1();
        if (StringUtils.isEmpty(first)) {
            first = StringUtils.notNull(record.symbol());
        }
        String second = record.contractDescription2();
        return StringUtils.isEmpty(second) ? first : first + " " + second;
    }
}
