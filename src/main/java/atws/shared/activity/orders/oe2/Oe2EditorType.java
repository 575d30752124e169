/*
 * Lists the kinds of order-entry editor, and exposes them as a Kotlin EnumEntries list built once
 * from values().
 */
package atws.shared.activity.orders.oe2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Oe2EditorType {
    ORDER_TYPE, LIMIT_PRICE, AMOUNT, QUANTITY, TIF, ACCOUNT, STOP_PRICE, ORDER_STATUS_DETAILS, OUTSIDE_RTH, MARKET_HOURS;

    private static final EnumEntries<Oe2EditorType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Oe2EditorType> getEntries() {
        return $ENTRIES;
    }
}
