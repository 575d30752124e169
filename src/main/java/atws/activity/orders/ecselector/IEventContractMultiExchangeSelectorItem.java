package atws.activity.orders.ecselector;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * A row in the event contract multi-exchange selector list; getId identifies the row and
 * getItemType gives its kind.
 */
public interface IEventContractMultiExchangeSelectorItem {

    ItemType getItemType();

    String getId();

    /**
     * Each row kind has a fixed int id: EXCHANGE is 0 and FOOTER is 1.
     */
    enum ItemType {
        EXCHANGE(0),
        FOOTER(1);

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
