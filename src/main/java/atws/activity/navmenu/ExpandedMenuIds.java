/*
 * Builds a LinksNavMenuLogic whose link-item list holds a fixed set of eleven expanded-menu keys,
 * added in the constructor in the order listed.
 */
package atws.activity.navmenu;

public final class ExpandedMenuIds extends LinksNavMenuLogic {
    public ExpandedMenuIds() {
        getLinkItems().add("BUY_ORDER_EXPANDED");
        getLinkItems().add("SELL_ORDER_EXPANDED");
        getLinkItems().add("BOOK_TRADER_EXPANDED");
        getLinkItems().add("OPTIONS_EXPANDED");
        getLinkItems().add("CONVERT_CURRENCY");
        getLinkItems().add("CLOSE_CURRENCIES_EXPANDED");
        getLinkItems().add("CLOSE_POSITIONS_EXPANDED");
        getLinkItems().add("EVENT_TRADER_EXPANDED");
        getLinkItems().add("RECURRING_INVESTMENTS_EXPANDED_ID");
        getLinkItems().add("TRADE_SETTINGS_EXPANDED");
        getLinkItems().add("DELIVER");
    }
}
