/*
 * Contract for items in the unlimited trades list: each item reports its ItemType and a string id,
 * and each ItemType carries a fixed int id, from 0 for TRADE to 3 for FOOTER.
 */
package atws.activity.trades.unlimited;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IUnlimitedTradeItem {
    ItemType getItemType();
    String getId();

    enum ItemType {
        TRADE(0),
        DATE_HEADER(1),
        ACCOUNT_HEADER(2),
        FOOTER(3);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public static EnumEntries<ItemType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return id;
        }
    }
}
