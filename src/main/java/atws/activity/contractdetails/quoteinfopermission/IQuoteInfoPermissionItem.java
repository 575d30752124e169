/*
 * Item in a quote information permission list, identified by a string id and one of three item
 * types. Each type carries a fixed integer id from 0 to 2, and getEntries exposes the types as
 * Kotlin enum entries built from values().
 */
package atws.activity.contractdetails.quoteinfopermission;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface IQuoteInfoPermissionItem {

    public enum ItemType {
        QUOTE_INFO_PERMISSION(0),
        REQUEST_TRADING_PERMISSIONS_BUTTON(1),
        CONTRACT_CLARIFICATION(2);

        private static final EnumEntries<ItemType> $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int ID;

        ItemType(int id) {
            ID = id;
        }

        public static EnumEntries<ItemType> getEntries() {
            return $ENTRIES;
        }

        public final int getId() {
            return ID;
        }
    }

    ItemType getItemType();
    String getId();
}
