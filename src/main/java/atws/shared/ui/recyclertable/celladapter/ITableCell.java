/*
 * Contract for a table cell that reports its view type. Each ItemType carries an int id from 0 to
 * 7 that equals its declaration order, and getEntries returns one list of all types built once
 * from values().
 */
package atws.shared.ui.recyclertable.celladapter;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ITableCell {
    ItemType getItemType();

    enum ItemType {
        DEFAULT(0),
        SYMBOL_EXCHANGE(1),
        HEADER(2),
        IMAGE(3),
        PLACEHOLDER(4),
        DEFAULT_WITH_TICKER(5),
        HEADER_PLACEHOLDER(6),
        RANK(7);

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
}
