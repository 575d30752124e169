/*
 * Declares what an item in a contract selector list must provide: its ItemType, whose int id is 0
 * for the one constant SELECTABLE_CONTRACT, and a string id.
 */
package atws.activity.contractselector;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IContractSelectorItem {

    enum ItemType {
        SELECTABLE_CONTRACT(0);

        /**
         * Built once from values(), so every getEntries() call returns this same list of
         * constants.
         */
        private static final EnumEntries<ItemType> $ENTRIES = EnumEntriesKt.enumEntries(values());

        /**
         * Id of the item type
         */
        private final int id;

        ItemType(int id) {
            this.id = id;
        }

        public static EnumEntries<ItemType> getEntries() {
            return $ENTRIES;
        }

        /**
         * Getter for the {@link #id} field
         */
        public final int getId() {
            return id;
        }
    }

    ItemType getItemType();

    String getId();
}
