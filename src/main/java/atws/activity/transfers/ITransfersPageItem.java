/*
 * Describes items on the transfers page: each reports an ItemType, either a general button (id 0)
 * or a top action (id 1). ActionType lists the twelve deposit, withdrawal, conversion, transfer
 * and history actions; getEntries on both enums returns a cached entries list built from values().
 */
package atws.activity.transfers;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ITransfersPageItem {

    ItemType getItemType();

    enum ItemType {
        GENERAL_BUTTON(0),
        TOP_ACTION(1);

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

    enum ActionType {
        DEPOSIT_FUNDS,
        WITHDRAW_FUNDS,
        DEPOSIT_FUNDS_HSBC,
        DEPOSIT_FUNDS_HSBC_NO_UAR,
        DEPOSIT_CHECK,
        DEPOSIT_CRYPTO,
        CONVERT_CURRENCY,
        CONVERT_CURRENCY_GT,
        INTERNAL_TRANSFER,
        TRANSFER_POSITIONS,
        TRANSFER_CRYPTO,
        TRANSFER_HISTORY;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<ActionType> getEntries() {
            return $ENTRIES;
        }
    }
}
