/*
 * Defines one row of a watchlist as an id plus an ItemType, whose fixed numeric id (0 to 4) tells
 * row kinds apart, such as contracts and the add-instrument row.
 */
package atws.shared.activity.quotes.simplified;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * A single item of a simplified watchlist.
 */
public interface ISimplifiedWatchlistItem {
    String getId();
    ItemType getItemType();

    enum ItemType {
        CONTRACT(0),
        GFIS(1),
        CONTRACT_CLARIFICATION(2),
        ADD_INSTRUMENT(3),
        GFIS_WITH_BRAND_LABEL(4);

        /**
         * Built once from values(), so getEntries hands out the same Kotlin EnumEntries list on
         * every call.
         */
        private static final EnumEntries<ItemType> ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<ItemType> getEntries() {
            return ENTRIES;
        }

        private final int id;

        ItemType(int _id) {
            id = _id;
        }

        public final int getId() {
            return id;
        }
    }
}
