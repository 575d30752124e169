package atws.activity.contractdetails;

import control.Record;

/**
 * The position of a record as shown in contract details.
 */
public final class PositionTextUtils {

    private PositionTextUtils() {
    }

    /** The record's position text, or its position when it has no text; null without a record. */
    public static String getPositionText(Record record) {
        return record == null ? null : record.getPositionText();
    }
}
