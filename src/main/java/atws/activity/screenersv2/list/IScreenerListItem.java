package atws.activity.screenersv2.list;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IScreenerListItem {

    enum ItemType {
        /**
         * Ids are explicit, 0 and 1, so getId() does not depend on where constants are declared.
         */
        SCREENER_ROW(0),
        GFIS_ROW(1);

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
