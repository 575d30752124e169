/*
 * Declares one payload kind, MARKET_DATA, for condition cell changes, with its constants cached as
 * Kotlin EnumEntries.
 */
package atws.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConditionCellChangePayloadType {
    MARKET_DATA;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ConditionCellChangePayloadType> getEntries() {
        return $ENTRIES;
    }
}
