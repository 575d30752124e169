package utils.popup;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * getId must be unique among the items of one list.
 */
public interface IPopupListItem {
    /**
     * Type of the item.
     */
    enum ItemType {
        /**
         * Each type carries its own integer id. Keep the ids distinct when adding types.
         */
        GENERAL(0),
        ICONLESS(1);

        /**
         * Built once, so getEntries always returns the same shared list.
         */
        private static final EnumEntries<ItemType> $ENTRIES = EnumEntriesKt.enumEntries(values());

        ItemType(final int id) {
            this.id = id;
        }

        private final int id;

        public static EnumEntries<ItemType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return id;
        }
    }

    /**
     * Get unique value of the item.
     */
    String getId();

    /**
     * Get type of the item.
     */
    ItemType getItemType();
}
