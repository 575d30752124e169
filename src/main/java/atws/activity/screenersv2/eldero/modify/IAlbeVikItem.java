package atws.activity.screenersv2.eldero.modify;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IAlbeVikItem {

    enum ItemType {
        /**
         * Ids run 0 to 6 in declaration order; a new item type needs the next unused id to stay
         * distinct.
         */
        SELECTOR_ITEM(0),
        ADD_CRITERIA_PANEL(1),
        CRITERIA_SECTION_TITLE(2),
        SCREENER_NAME_EDITOR(3),
        PLAIN_SELECTOR_ITEM(4),
        FILTER_TOGGLE_ITEM(5),
        THEME_NEW_LABEL(6);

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
