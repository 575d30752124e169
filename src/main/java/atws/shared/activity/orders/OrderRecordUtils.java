package atws.shared.activity.orders;

import app.logging.StringUtils;

import control.Control;
import control.Record;

/**
 * The records an order works on: a record kept apart under a name (a position, order or leg key)
 * is derived from the contract's own record.
 */
public final class OrderRecordUtils {

    private OrderRecordUtils() {
    }

    /** The record is kept apart under a name, not the contract's own record. */
    public static boolean isDerived(Record record) {
        return record != null && StringUtils.isNotEmpty(record.keySuffix);
    }

    /** The contract's own record when the records hold one already; null otherwise. */
    public static Record findBaseRecord(Record record, Control records) {
        return records.findRecord(record.getKey());
    }
}
