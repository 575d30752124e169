/*
 * Defines the list item contract for nav menu rows, each reporting one Type that selects how it is
 * shown.
 */
package atws.activity.navmenu;

import atws.shared.ui.list.ListItem;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface NavMenuItem extends ListItem {
    Type getType();

    /**
     * Each constant carries a fixed int. The numbers skip 14, 25, 28–31, 36 and 38, so getValue
     * differs from ordinal() from PRODUCTION_THUMBNAIL onward and must not be swapped for it.
     */
    enum Type {
        HEADER(0),
        FOOTER(1),
        BASIC_TWS(2),
        TOP_ACTIONS(3),
        EXPANDABLE(4),
        EXPANDED(5),
        EXPANDED_ACCOUNT(6),
        EXPANDED_TRANSFERS(7),
        EXPANDED_RESEARCH(8),
        EXPANDED_HELP(9),
        SPACING(10),
        DEBIT_CARD(11),
        TWO_FACTOR_TWS(12),
        FRIEND_REFERRAL(13),
        PENDING_TASKS_OPEN_URL(15),
        LOG_OUT(16),
        IMPACT_ACCOUNT_SUMMARY(17),
        BASIC_IMPACT(18),
        TWO_FACTOR_IMPACT(19),
        ADS(20),
        PENDING_TASKS_OPEN_URL_IMPACT(21),
        EXCESS_LIQUIDITY(22),
        COMPLETE_APPLICATION(23),
        EXPANDED_TRADE(24),
        CARBON_OFFSETS(26),
        IMPACT_FRIEND_REFERRAL(27),
        SESSION_PAUSED(32),
        ACCOUNT_MENU_GENERAL_ITEM(33),
        DIVIDER(34),
        ACCOUNT_SELECTOR(35),
        NAV_MENU_DEPRECATION_BANNER(37),
        ACCOUNT_SUMMARY(39),
        ACCOUNT_MENU_COLOR_DOT_ITEM(40),
        ACCOUNT_MENU_PROMINENT_REDIRECT_ITEM(41),
        ACCOUNT_MENU_PROMINENT(42),
        ACCOUNT_MENU_FORECAST_TRADER(43),
        FOOTNOTE(44);

        /**
         * Built once from values() so that getEntries returns the same shared list each time.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int value;


        Type(int i) {
            this.value = i;
        }

        public static EnumEntries<Type> getEntries() {
            return $ENTRIES;
        }

        public final int getValue() {
            return this.value;
        }
    }
}
