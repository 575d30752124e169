package atws.activity.orders.orderconditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IConditionItem {
    ConditionItemType getItemType();
    /**
     * Items are not selectable unless an implementation overrides this.
     */
    default boolean isSelectable() {
        return false;
    }
    String getId();

    /**
     * Each item type has a fixed int id, from 0 for HEADER to 14 for FOOTER, in declaration order;
     * each id is used once.
     */
    public enum ConditionItemType {
        
        HEADER(0),
        GFIS_AD(1),
        MODIFICATION_DISCLAIMER(2),
        ALLOW_EXT_HOURS(3),
        INFO_BANNER(4),
        AVAILABLE_CONDITION_ITEM(5),
        AND_OR(6),
        
        CONDITION_CELL_PRICE(7),
        CONDITION_CELL_TOOL_WITH_LABEL(8),
        CONDITION_CELL_INSTRUMENT_TRADED(9),
        CONDITION_CELL_USER_METRICS(10),
        CONDITION_CELL_DATE_TIME(11),
        GROUP_VERTICAL_EDGE(12),
        PLACEHOLDER(13),
        FOOTER(14);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;

        ConditionItemType(int id) {
            this.id = id;
        }

        public static EnumEntries<ConditionItemType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return this.id;
        }
    }
}
