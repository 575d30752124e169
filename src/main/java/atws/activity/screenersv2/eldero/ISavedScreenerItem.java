/*
 * Describes an item in the saved screeners list: each item gives a string id and an item type, and
 * the type enum has one constant with numeric id 0.
 */
package atws.activity.screenersv2.eldero;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ISavedScreenerItem {

    enum ItemType {
        SAVED_SCREENER(0);

        /**
         * Built once from values(), so every getEntries call returns this same list.
         */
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

    ItemType getItemType();

    String getId();
}
