package atws.activity.screenersv2.predefinedtab;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IScreenerCriteriaPillItem {

    enum ItemType {
        /**
         * Ids are fixed, 0 and 1; keep each distinct when adding a pill type.
         */
        ADD_CRITERIA(0),
        CRITERIA(1);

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
