/*
 * Describes columns by a numeric type id, taken from the nested Type enum, where TradePageCounter
 * maps to 0 and Separator to 1. The enum's entry list is built once and the same list is returned
 * by every getEntries call.
 */
package atws.activity.tradelaunchpad;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public interface TradePageCounterColumn {
    int getTypeId();

    enum Type {
        TradePageCounter(0),
        Separator(1);

        @NotNull
        private static final EnumEntries<Type> ENTRIES = EnumEntriesKt.enumEntries(values());

        @NotNull
        public static EnumEntries<Type> getEntries() {
            return ENTRIES;
        }

        private final int id;

        Type(final int id) {
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }
}
