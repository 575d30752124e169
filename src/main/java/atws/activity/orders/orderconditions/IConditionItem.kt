/*
 * Describes one row of the order conditions list: its kind and a string id, which
 * ConditionItemDiffCallback compares to match rows between updates.
 */
package atws.activity.orders.orderconditions

interface IConditionItem {
    val itemType: ConditionItemType

    /**
     * Rows are not selectable unless an implementation overrides this.
     */
    val isSelectable: Boolean
        get() = false

    val id: String

    /** Whether the item is a condition cell (one of the CONDITION_CELL_* row types). */
    val isConditionCell: Boolean
        get() = itemType.name.startsWith("CONDITION_CELL")

    /**
     * isConditionCell matches on the name prefix CONDITION_CELL, so a new cell kind must keep that
     * prefix and other kinds must not start with it.
     */
    enum class ConditionItemType(val id: Int) {

        HEADER(0),
        GFIS_AD(1),
        MODIFICATION_DISCLAIMER(2),
        ALLOW_EXT_HOURS(3),
        INFO_BANNER(4),
        AVAILABLE_CONDITION_ITEM(5),
        AND_OR(6),

        CONDITION_CELL_PRICE(7),
        CONDITION_CELL_TOOL_WITH_LABEL(8),
        CONDITION_CELL_INSTRUMENT_TRADED(9),
        CONDITION_CELL_USER_METRICS(10),
        CONDITION_CELL_DATE_TIME(11),
        GROUP_VERTICAL_EDGE(12),
        PLACEHOLDER(13),
        FOOTER(14);
    }
}
