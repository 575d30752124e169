package atws.activity.screenersv2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IScreenerPagerItem {

    enum ItemType {
        /**
         * Ids are fixed per constant and equal the declaration order; reordering constants leaves
         * getId() values unchanged.
         */
        SAVED_SELVETRO(0),
        SCREENER_LIST(1);

        /**
         * Built once from values(), so getEntries() returns the same list on every call.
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

    String getName();
}
