package atws.activity.screenersv2.predefinedtab;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ISelectableScreenerItem {
    enum ItemType {
        /**
         * Explicit ids 0 and 1 stay stable even if constants are reordered.
         */
        REGULAR(0),
        NEW_LABEL(1);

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
