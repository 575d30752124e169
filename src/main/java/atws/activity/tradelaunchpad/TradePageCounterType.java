/*
 * Lists the four counter kinds ORDERS, TRADES, ITM_OPTIONS and RECURRING. The entries list is
 * built once from values() and shared by every getEntries call.
 */
package atws.activity.tradelaunchpad;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum TradePageCounterType {
    @NotNull
    ORDERS,
    @NotNull
    TRADES,
    @NotNull
    ITM_OPTIONS,
    @NotNull
    RECURRING;

    @NotNull
    private static final EnumEntries<TradePageCounterType> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<TradePageCounterType> getEntries() {
        return ENTRIES;
    }
}
