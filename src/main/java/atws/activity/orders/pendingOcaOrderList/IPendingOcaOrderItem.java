package atws.activity.orders.pendingOcaOrderList;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IPendingOcaOrderItem {

    ItemType getItemType();

    String getId();

    /**
     * Row kinds in the pending OCA order list, each with a fixed int id: OCA_ORDER 0, HEADER 1,
     * FOOTER 2.
     */
    enum ItemType {
        OCA_ORDER(0),
        HEADER(1),
        FOOTER(2);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public static EnumEntries<ItemType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return this.id;
        }
    }
}
