package atws.activity.screenersv2.list;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import viewport.ViewPortAware;

public interface IScreenerListSubscriptionLogicParams {

    /**
     * Ids 0 to 2 follow declaration order; getItemType tells which of these three sources an
     * implementation was built from.
     */
    enum ItemType {
        FROM_PREDEFINED_METADATA(0),
        FROM_SAVED_SCREENER_DETAILS_RESPONSE(1),
        FROM_THEME_PARAMETERS(2);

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

    ViewPortAware getSubscriptionLogic();

    ScreenerListSubscriptionLogic.FactorsProvider getCallbackParams();
}
