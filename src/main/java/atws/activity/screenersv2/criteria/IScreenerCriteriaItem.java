package atws.activity.screenersv2.criteria;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IScreenerCriteriaItem {

    enum ItemType {
        /**
         * Ids run 0 to 4 in declaration order; a new constant needs the next unused id to stay
         * distinct.
         */
        CRITERIA_TOGGLE(0),
        FILTER_PANEL(1),
        FACTOR_SORT_PANEL(2),
        COMPANY_COUNT(3),
        DIVIDER(4);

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
