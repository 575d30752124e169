/*
 * Contract for items in a manageable list: each reports an id string and a type. Each type carries
 * a fixed int id from 0 to 2, plus a Kotlin entries list built once from values().
 */
package atws.shared.ui.manageitems;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IManageableItem {
    ManageableItemType getType();

    String getId();

    enum ManageableItemType {
        REGULAR(0),
        HEADER(1),
        RESET_TO_DEFAULT(2);

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int id;

        ManageableItemType(int id) {
            this.id = id;
        }

        public static EnumEntries<ManageableItemType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return id;
        }
    }
}
