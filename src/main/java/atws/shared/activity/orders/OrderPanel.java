package atws.shared.activity.orders;

import control.Record;

/**
 * Checks of the order panels on the data they show.
 */
public final class OrderPanel {

    private OrderPanel() {
    }

    /** The record's data is not live: there is no record, or its data is stale or from a broken feed. */
    public static boolean isRecordStale(Record record) {
        return record == null || record.isStale();
    }
}
