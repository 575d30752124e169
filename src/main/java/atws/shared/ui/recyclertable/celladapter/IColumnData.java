/*
 * Contract for a table column: its type, name and index, with the id defaulting to the name. Type
 * lists the column kinds and exposes them as a Kotlin entries list.
 */
package atws.shared.ui.recyclertable.celladapter;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IColumnData {
    Type getType();

    String getName();

    int getIndex();

    /**
     * The column's id, which is its name.
     */
    default String getId() {
        return getName();
    }

    enum Type {
        DYNAMIC,
        RANK,
        PLACEHOLDER;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Type> getEntries() {
            return $ENTRIES;
        }
    }
}
