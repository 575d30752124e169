/*
 * Gives each special row of the order type drop-down a fixed id and a display string, and finds
 * the row type back from a shown string. The display strings are read from token labels, TIF
 * display names and the empty selector item when the enum is initialised.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import orders.OrderTypeToken;
import orders.TimeInForce;

/**
 * To decide which type of drop down row we are in on the order type selection screen
 */

enum DropDownRowType {

    NORMAL(0, ""),
    IBOT_KEY(1, OrderTypeToken.IBOT.getLabel()),
    TIF_ORTH(2, TimeInForce.ORTH.getDisplayName()),
    EDIT_PRESET(3, OrderTypeToken.EDIT_PRESET.getLabel()),
    DECISION_MAKER(4, DropDownSelectorBase.EMPTY_ITEM.getName()),
    MIDPRICE(5, OrderTypeToken.MIDPRICE.getLabel()),
    TIF_USE_ALGO(6, TimeInForce.USE_ALGO.getDisplayName()),
    ORDER_TYPE_IBALGO(7, OrderTypeToken.FAKE_BASIC_ALGO_SWITCH.getLabel());

    DropDownRowType(int id, String displayName) {
        m_id = id;
        m_displayString = displayName;
    }

    /**
     * The first match in declaration order wins; a string that matches no constant gives NORMAL.
     */
    public static DropDownRowType getByDisplayName(String value) {
        for (DropDownRowType rt : DropDownRowType.values()) {
            if (StringUtils.areEqual(rt.displayString(), value)) {
                return rt;
            }
        }
        return NORMAL;
    }

    public String displayString() {
        return m_displayString;
    }

    public int id() {
        return m_id;
    }

    private final int m_id;
    private final String m_displayString;
}
